package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.imbue.CursedImbue;
import com.melberel.jjk.client.imbue.CursedRenderState;
import com.melberel.jjk.client.imbue.ImbueLooks;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Marks cursed-imbued stacks on their ItemStackRenderState: sets the cursed flag and the packed
 *  look (color in the high bits, kind in the low four), and adds model identity elements for the
 *  cursed mark and the flame color. */
@Mixin(ItemModelResolver.class)
public abstract class ItemModelResolverCursedMixin {

    @Inject(method = "appendItemLayers", at = @At("TAIL"), require = 0)
    private void jjk$markCursed(ItemStackRenderState state, ItemStack stack, ItemDisplayContext ctx,
            Level level, ItemOwner owner, int seed, CallbackInfo ci) {
        // Non-cursed stacks are left untouched, so their flag and look keep whatever clear reset
        // them to.
        if (CursedImbue.isCursed(stack)) {
            ((CursedRenderState) state).jjk$setCursed(true);
            // Adding identity elements makes cursed stacks, and each flame color, distinct from
            // plain ones for any model caching keyed on identity.
            state.appendModelIdentityElement("jjk:cursed_imbued");
            // Kind must fit in four bits; a larger value would spill into the color bits. For
            // example color 0xABC and kind 3 pack to 0xABC3.
            int kind = ImbueLooks.kindOf(stack), color = ImbueLooks.colorOf(stack);
            ((CursedRenderState) state).jjk$setLook(color << 4 | kind);
            // The hex color ties the identity to the flame color.
            state.appendModelIdentityElement("jjk:flame_" + Integer.toHexString(color));
        }
    }
}
