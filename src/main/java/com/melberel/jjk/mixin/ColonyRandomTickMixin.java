package com.melberel.jjk.mixin;

import com.melberel.jjk.colony.Colony;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** No random ticks in the colony dimension, so nothing there grows or decays. */
@Mixin(ServerLevel.class)
public abstract class ColonyRandomTickMixin {

    /**
     * Rewriting the tick-speed argument at HEAD means the whole chunk tick sees zero, without
     * touching any other part of the chunk tick.
     */
    @ModifyVariable(method = "tickChunk", at = @At("HEAD"), argsOnly = true)
    private int jjk$noColonyRandomTicks(int tickSpeed) {
        // Other dimensions keep the gamerule value untouched.
        return ((ServerLevel) (Object) this).dimension() == Colony.DIMENSION ? 0 : tickSpeed;
    }
}
