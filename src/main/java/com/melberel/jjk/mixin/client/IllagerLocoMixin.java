/*
 * After IllagerModel's setupAnim finishes, passes the model's upper-body parts and the render
 * state to Beasts.villagerLike. The Upper wrapper is built once from the model root on the first
 * call and cached on the model, so later frames reuse it.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.anim.Beasts;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.monster.illager.IllagerModel;
import net.minecraft.client.renderer.entity.state.IllagerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Villager-like locomotion for models built on IllagerModel. */
@Mixin(IllagerModel.class)
public abstract class IllagerLocoMixin {

    @Unique
    private Beasts.Upper jjk$upper;

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/IllagerRenderState;)V", at = @At("TAIL"))
    private void jjk$locomotion(IllagerRenderState state, CallbackInfo ci) {
        // The cast through Object reaches root(), which the mixin class itself does not declare.
        if (jjk$upper == null) jjk$upper = Beasts.Upper.of(((Model<?>)(Object)this).root());
        Beasts.villagerLike(jjk$upper, state);
    }
}
