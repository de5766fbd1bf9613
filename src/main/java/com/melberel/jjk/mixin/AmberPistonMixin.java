/*
 * Makes a piston base count as receiving redstone power whenever AmberHeat reports its position as
 * charged, by answering vanilla's neighbor-signal query before it runs.
 */
package com.melberel.jjk.mixin;

import com.melberel.jjk.technique.kashimo.AmberHeat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.piston.PistonBaseBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A piston at a position charged by amber heat counts as powered. */
@Mixin(PistonBaseBlock.class)
public abstract class AmberPistonMixin {

    @Inject(method = "getNeighborSignal", at = @At("HEAD"), cancellable = true)
    private void jjk$amberField(SignalGetter level, BlockPos pos, Direction facing,
                                CallbackInfoReturnable<Boolean> cir) {
        // Only a true answer is forced; an uncharged position falls through to vanilla's scan, so
        // amber heat can add power but never remove it.
        if (AmberHeat.charged(level, pos)) cir.setReturnValue(true);
    }
}
