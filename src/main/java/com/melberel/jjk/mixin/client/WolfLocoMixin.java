/*
 * Adds Beasts.fourLegged to the wolf model after vanilla setupAnim. It uses a Beasts.Quad view of
 * the model root that is built lazily and kept per model instance.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.anim.Beasts;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.animal.wolf.WolfModel;
import net.minecraft.client.renderer.entity.state.WolfRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WolfModel.class)
public abstract class WolfLocoMixin {

    @Unique
    private Beasts.Quad jjk$quad;

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/WolfRenderState;)V", at = @At("TAIL"))
    private void jjk$locomotion(WolfRenderState state, CallbackInfo ci) {
        if (this.jjk$quad == null) {
            this.jjk$quad = Beasts.Quad.of(((Model) (Object) this).root());
        }
        // The third argument is true while the wolf sits or while shakeAnim is above zero, meaning
        // its shake animation is running.
        Beasts.fourLegged(this.jjk$quad, state, state.isSitting || state.shakeAnim > 0f);
    }
}
