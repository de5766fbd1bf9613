/*
 * Hooks the end of weather render-state extraction, so LimitlessClient.umbrella sees the state
 * vanilla has already filled in for the frame and can change it before rendering.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.LimitlessClient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Limitless shelter: lets {@link LimitlessClient#umbrella} adjust the extracted weather render state. */
@Mixin(WeatherEffectRenderer.class)
public abstract class WeatherUmbrellaMixin {

    /**
     * Only the level and the state are passed on; partialTick and the camera position are not used
     * here.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void jjk$infinityUmbrella(ClientLevel level, float partialTick, Vec3 camera,
                                      WeatherRenderState state, CallbackInfo ci) {
        LimitlessClient.umbrella(level, state);
    }
}
