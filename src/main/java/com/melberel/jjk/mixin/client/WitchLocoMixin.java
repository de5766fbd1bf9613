/*
 * Applies Beasts.villagerLike, the same routine the villager hook uses, to the witch model after
 * vanilla setupAnim. It works on a Beasts.Upper view of the model root that is built once per
 * model instance.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.anim.Beasts;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.monster.witch.WitchModel;
import net.minecraft.client.renderer.entity.state.WitchRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WitchModel.class)
public abstract class WitchLocoMixin {

    @Unique
    private Beasts.Upper jjk$upper;

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/WitchRenderState;)V", at = @At("TAIL"))
    private void jjk$locomotion(WitchRenderState state, CallbackInfo ci) {
        if (this.jjk$upper == null) {
            // Built lazily from the model's root on the first call; later frames reuse the same
            // view.
            this.jjk$upper = Beasts.Upper.of(((Model) (Object) this).root());
        }
        Beasts.villagerLike(this.jjk$upper, state);
    }
}
