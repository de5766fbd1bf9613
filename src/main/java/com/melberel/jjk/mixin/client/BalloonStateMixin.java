/*
 * Adds a balloon tint int to every LivingEntityRenderState, which BalloonClient reads and writes
 * through the Tinted interface.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.fx.BalloonClient;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Carries the balloon tint on LivingEntityRenderState; -1 means no tint. */
@Mixin(LivingEntityRenderState.class)
public abstract class BalloonStateMixin implements BalloonClient.Tinted {

    /**
     * Starts at -1, the no-tint value, so a state whose tint was never set reads as untinted.
     */
    @Unique
    private int jjk$balloon = -1;

    @Override public int jjk$balloonTint() { return jjk$balloon; }

    @Override public void jjk$setBalloonTint(int argb) { jjk$balloon = argb; }
}
