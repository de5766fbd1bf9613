/*
 * After an equine model's vanilla setupAnim finishes, applies Beasts' four-legged locomotion to
 * its parts. Running at TAIL means these changes land on top of the poses vanilla just set.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.anim.Beasts;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.animal.equine.AbstractEquineModel;
import net.minecraft.client.renderer.entity.state.EquineRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Four-legged locomotion for models built on AbstractEquineModel. */
@Mixin(AbstractEquineModel.class)
public abstract class EquineLocoMixin {

    /**
     * Built from the model root on the first setupAnim call and reused on later frames of the same
     * model instance.
     */
    @Unique
    private Beasts.Quad jjk$quad;

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/EquineRenderState;)V", at = @At("TAIL"))
    private void jjk$locomotion(EquineRenderState state, CallbackInfo ci) {
        if (jjk$quad == null) jjk$quad = Beasts.Quad.of(((Model<?>)(Object)this).root());
        // The flag is true while any of standAnimation, eatAnimation or feedingAnimation is above
        // zero, that is while the animal rears, eats or is fed.
        Beasts.fourLegged(jjk$quad, state,
                state.standAnimation > 0f || state.eatAnimation > 0f || state.feedingAnimation > 0f);
    }
}
