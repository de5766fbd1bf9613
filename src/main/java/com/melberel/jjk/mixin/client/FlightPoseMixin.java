package com.melberel.jjk.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.melberel.jjk.client.ClientFlight;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Renders the client flight lean and bank as a whole-body rotation around a pivot at the body's
 *  center. */
@Mixin(AvatarRenderer.class)
public abstract class FlightPoseMixin {

    @Inject(method = "setupRotations(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;FF)V", at = @At("TAIL"))
    private void jjk$flightLean(AvatarRenderState state, PoseStack pose, float bodyRot, float scale, CallbackInfo ci) {
        // Either value may be absent; each rotation is applied only when its value is present.
        Float lean = state.getRenderData(ClientFlight.LEAN_KEY);  // pitch
        Float bank = state.getRenderData(ClientFlight.BANK_KEY);  // roll
        if (lean == null && bank == null) return;
        // The pivot scales with the entity, so a scale of 1 turns around 0.9 blocks up.
        float pivot = 0.9f * scale;            // body center
        // Translate, rotate, translate back turns the body around the pivot instead of the feet;
        // the two translations must stay paired.
        pose.translate(0f, pivot, 0f);
        // Roll is applied before pitch, so lean happens in the already banked frame; swapping them
        // changes the pose.
        if (bank != null) pose.rotateDegrees(Axis.ZP, -bank);  // bank: roll around the facing axis
        if (lean != null) pose.rotateDegrees(Axis.XP, -lean);  // lean: pitch forward/back
        pose.translate(0f, -pivot, 0f);
    }
}
