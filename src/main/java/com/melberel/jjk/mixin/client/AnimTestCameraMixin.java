/*
 * Forces LocalPlayer.isControlledCamera() to return true whenever AnimAutoTest.filmingPlayer() is
 * true; otherwise the vanilla method runs unchanged.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.anim.AnimAutoTest;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the animation test is filming the player, LocalPlayer.isControlledCamera() reports true.
 */
@Mixin(LocalPlayer.class)
public abstract class AnimTestCameraMixin {

    @Inject(method = "isControlledCamera()Z", at = @At("HEAD"), cancellable = true)
    private void jjk$animTestCamera(CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value in a cancellable HEAD injection ends the method there, so
        // vanilla's own check is skipped.
        if (AnimAutoTest.filmingPlayer()) cir.setReturnValue(true);
    }
}
