/*
 * Runs after GeckoLib computes an entity's render color and multiplies that color by the tint
 * BalloonClient gives for the entity. An entity with no tint keeps the color GeckoLib returned.
 */
package com.melberel.jjk.mixin.client;

import com.geckolib.renderer.GeoEntityRenderer;
import com.melberel.jjk.client.fx.BalloonClient;

import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Multiplies a GeckoLib entity renderer's color by the entity's balloon tint, when it has one
 * (BalloonClient.tint() returns -1 for none).
 */
@Mixin(GeoEntityRenderer.class)
public abstract class BalloonGeoTintMixin {

    @Inject(method = "getRenderColor(Lnet/minecraft/world/entity/Entity;Ljava/lang/Void;F)I",
            at = @At("RETURN"), cancellable = true)
    private void jjk$balloonTint(Entity animatable, Void relatedObject, float partialTick,
            CallbackInfoReturnable<Integer> cir) {
        int t = BalloonClient.tint(animatable);
        // ARGB.multiply scales each channel against the tint's channel, so a tint alpha below 255
        // also lowers the result's alpha. -1 is opaque white, and multiplying by it would return
        // the color unchanged anyway.
        if (t != -1) cir.setReturnValue(ARGB.multiply(cir.getReturnValueI(), t));
    }
}
