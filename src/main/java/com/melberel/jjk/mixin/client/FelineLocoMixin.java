/*
 * After an adult feline model's vanilla setupAnim finishes, applies Beasts' four-legged locomotion
 * to its parts. Running at TAIL lets it adjust the poses vanilla just set.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.anim.Beasts;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.animal.feline.AdultFelineModel;
import net.minecraft.client.renderer.entity.state.FelineRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Four-legged locomotion for models built on AdultFelineModel. */
@Mixin(AdultFelineModel.class)
public abstract class FelineLocoMixin {

    /**
     * Built from the model root on first use and cached on this model instance for later frames.
     */
    @Unique
    private Beasts.Quad jjk$quad;

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/FelineRenderState;)V", at = @At("TAIL"))
    private void jjk$locomotion(FelineRenderState state, CallbackInfo ci) {
        if (jjk$quad == null) jjk$quad = Beasts.Quad.of(((Model<?>)(Object)this).root());
        // The flag is true when the cat is sitting, crouching or lying down, with lieDownAmount
        // above zero counting even partway.
        Beasts.fourLegged(jjk$quad, state,
                state.isSitting || state.lieDownAmount > 0f || state.isCrouching);
    }
}
