/*
 * Runs at the end of vanilla quadruped setupAnim, so Beasts.fourLegged adjusts the pose vanilla
 * has just set and is not overwritten by it.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.anim.Beasts;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.QuadrupedModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies {@link Beasts#fourLegged} after the vanilla quadruped pose. */
@Mixin(QuadrupedModel.class)
public abstract class QuadrupedLocoMixin {

    /**
     * Built once from the model root on the first setupAnim call and reused for every later frame
     * of this model instance.
     */
    @Unique
    private Beasts.Quad jjk$quad;

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;)V",
            at = @At("TAIL"))
    private void jjk$locomotion(LivingEntityRenderState state, CallbackInfo ci) {
        if (this.jjk$quad == null) {
            this.jjk$quad = Beasts.Quad.of(((Model) (Object) this).root());
        }
        // Passes false for the flag that the wolf hook sets while the wolf sits or shakes.
        Beasts.fourLegged(this.jjk$quad, state, false);
    }
}
