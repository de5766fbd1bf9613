package com.melberel.jjk.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ExperienceOrb;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes experience orbs indestructible and permanent. Damage is refused before vanilla's hurt
 * logic runs, and the age counter is cleared at the start of every tick.
 */
@Mixin(ExperienceOrb.class)
public abstract class XpOrbMixin {

    @Shadow private int age;

    /** Nothing harms the orbs. */
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void jjk$noHarm(ServerLevel level, DamageSource source, float damage,
                             CallbackInfoReturnable<Boolean> cir) {
        // Returning false reports the hit as not taken. Cancelling skips vanilla's damage
        // handling, which would otherwise remove the orb.
        cir.setReturnValue(false);
    }

    /** Orbs never despawn: their age is reset every tick. */
    @Inject(method = "tick", at = @At("HEAD"))
    private void jjk$noDespawn(CallbackInfo ci) {
        // Cleared at the head, so vanilla's tick always starts from zero and the age it counts
        // never reaches the despawn limit.
        this.age = 0;
    }
}
