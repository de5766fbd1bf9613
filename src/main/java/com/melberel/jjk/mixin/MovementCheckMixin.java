package com.melberel.jjk.mixin;

import com.melberel.jjk.util.ServerRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Techniques that move a player fast or keep them airborne would trip vanilla's
 *  movement checks; while {@link ServerRules#movementGrace} holds, those checks are
 *  relaxed for that player only. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class MovementCheckMixin {

    /**
     * Shadowed because shouldCheckPlayerMovement receives no player argument.
     */
    @Shadow public ServerPlayer player;

    /** Unlimited air time for a player under movement grace. */
    @Inject(method = "getMaximumFlyingTicks", at = @At("HEAD"), cancellable = true)
    private void jjk$techniqueAir(Entity entity, CallbackInfoReturnable<Integer> cir) {
        // Only ServerPlayers can hold grace; vehicles and other entities keep the vanilla limit.
        if (entity instanceof ServerPlayer p && ServerRules.movementGrace(p)) {
            // Integer.MAX_VALUE means the floating-ticks counter never reaches the limit while
            // grace holds.
            cir.setReturnValue(Integer.MAX_VALUE);
        }
    }

    /** No movement-speed check for a player under movement grace. */
    @Inject(method = "shouldCheckPlayerMovement", at = @At("HEAD"), cancellable = true)
    private void jjk$techniqueDash(boolean isFallFlying, CallbackInfoReturnable<Boolean> cir) {
        // Returning false skips the check only; when grace ends, the next packets are checked as
        // usual.
        if (ServerRules.movementGrace(this.player)) cir.setReturnValue(false);
    }
}
