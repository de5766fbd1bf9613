/*
 * On the client, makes an entity report itself visible to a viewer when SixEyes.seesInvisible
 * allows it; otherwise vanilla isInvisibleTo runs unchanged.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.SixEyes;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Six Eyes see past invisibility: on the client, {@code isInvisibleTo} reports
 * false when {@link SixEyes#seesInvisible} allows it.
 */
@Mixin(Entity.class)
public abstract class SixEyesSightMixin {

    @Inject(method = "isInvisibleTo", at = @At("HEAD"), cancellable = true)
    private void jjk$sixEyesSeesInvisible(Player viewer, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // The client-side test leaves server logic untouched. Setting the return value cancels the
        // vanilla method and answers false.
        if (self.level().isClientSide() && SixEyes.seesInvisible(self, viewer)) {
            cir.setReturnValue(false);
        }
    }
}
