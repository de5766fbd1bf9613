/*
 * Cancels a block's random tick at any position where InfinityHold reports growth paused, so
 * random-tick behaviour freezes there while other ticking continues.
 */
package com.melberel.jjk.mixin;

import com.melberel.jjk.technique.limitless.InfinityHold;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Random ticks (crop growth and the like) are skipped wherever
 *  {@link InfinityHold} pauses growth. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class InfinityStillnessMixin {

    /**
     * Hooking the block state's randomTick covers every block type at once, since random ticks
     * reach blocks through their state.
     */
    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
    private void jjk$infinityStillness(ServerLevel level, BlockPos pos, RandomSource random,
                                       CallbackInfo ci) {
        // The tick is dropped rather than deferred, so the block state stays unchanged.
        if (InfinityHold.pausesGrowth(level, pos)) ci.cancel();
    }
}
