/*
 * Layers Beasts.villagerLike onto the villager model after vanilla setupAnim has posed it. It uses
 * a Beasts.Upper view of the model root that is built once per model instance.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.anim.Beasts;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VillagerModel.class)
public abstract class VillagerLocoMixin {

    @Unique
    private Beasts.Upper jjk$upper;

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/VillagerRenderState;)V", at = @At("TAIL"))
    private void jjk$locomotion(VillagerRenderState state, CallbackInfo ci) {
        // Built lazily from the model's root on the first call; later frames reuse the same view.
        if (this.jjk$upper == null) {
            this.jjk$upper = Beasts.Upper.of(((Model) (Object) this).root());
        }
        Beasts.villagerLike(this.jjk$upper, state);
    }
}
