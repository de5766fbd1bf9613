package com.melberel.jjk.mixin;

import com.melberel.jjk.entity.boss.OuroborosFight;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.dimension.end.EnderDragonFight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the Ouroboros replace the Ender Dragon: no dragon is created while
 *  OuroborosFight says so, and the fight is ticked after vanilla's tick. */
@Mixin(EnderDragonFight.class)
public abstract class EnderDragonFightMixin {

    /**
     * Cancelling with null means vanilla gets no dragon entity, so its code after this call must
     * tolerate a missing dragon.
     */
    @Inject(method = "createNewDragon", at = @At("HEAD"), cancellable = true)
    private void jjk$noDragon(CallbackInfoReturnable<EnderDragon> cir) {
        if (OuroborosFight.replacesDragon()) cir.setReturnValue(null);
    }

    /**
     * Runs at RETURN so the Ouroboros fight sees the state vanilla has already updated this tick.
     */
    @Inject(method = "tick", at = @At("RETURN"))
    private void jjk$tick(CallbackInfo ci) {
        OuroborosFight.tick((EnderDragonFight) (Object) this);
    }
}
