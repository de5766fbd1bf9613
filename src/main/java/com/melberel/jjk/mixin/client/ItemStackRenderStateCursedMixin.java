/*
 * Adds the per-state data the cursed-imbue drawing needs to ItemStackRenderState, behind the
 * CursedRenderState interface. The cursed flag and packed look belong to the item. They are wiped
 * at the head of clear, so a reused state does not keep the previous stack's mark;
 * ItemModelResolverCursedMixin sets them again after appending layers. The wisps-done and
 * look-done flags belong to one draw. They are reset at the head of each submit, and CursedImbue
 * draws the ribbons at its tail.
 */
package com.melberel.jjk.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.client.imbue.CursedImbue;
import com.melberel.jjk.client.imbue.CursedRenderState;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemDisplayContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** State side of the cursed-imbue flame: exposes the display context and holds per-state flags.
 *  Cursed flag and look are reset when the state is cleared; the done flags are reset at each
 *  submit. */
@Mixin(ItemStackRenderState.class)
public abstract class ItemStackRenderStateCursedMixin implements CursedRenderState {

    /**
     * Shadow of vanilla's display context, returned as is by jjk$context.
     */
    @Shadow
    ItemDisplayContext displayContext;

    @Unique
    private boolean jjk$cursed;
    @Unique
    private boolean jjk$wispsDone;
    /**
     * Holds the color shifted left four bits, with the kind in the low four bits. For example,
     * color 0x3 and kind 2 pack to 0x32; 0 means unset.
     */
    @Unique
    private int jjk$look;
    @Unique
    private boolean jjk$lookDone;

    /**
     * Runs at HEAD, so these fields are already reset when vanilla's clear runs. With require = 0,
     * a missing target does not stop the game from loading.
     */
    @Inject(method = "clear", at = @At("HEAD"), require = 0)
    private void jjk$clear(CallbackInfo ci) {
        jjk$cursed = false;
        jjk$look = 0;
    }

    /**
     * The injection sits at HEAD, so the done flags are false before any vanilla or tail work in
     * this submit can set them.
     */
    @Inject(method = "submit", at = @At("HEAD"), require = 0)
    private void jjk$beginSubmit(PoseStack pose, SubmitNodeCollector collector,
                                 int light, int overlay, int outline, CallbackInfo ci) {
        // With both flags cleared here, they only record work from the current submit, never from
        // an earlier submit of the same state.
        jjk$wispsDone = false;
        jjk$lookDone = false;
    }

    /** The anime ribbons of a cursed blade, drawn after the item itself. */
    @Inject(method = "submit", at = @At("TAIL"), require = 0)
    private void jjk$ribbons(PoseStack pose, SubmitNodeCollector collector,
                             int light, int overlay, int outline, CallbackInfo ci) {
        // Runs at TAIL, after vanilla has submitted the item's layers, so the ribbons are added
        // after the item itself.
        CursedImbue.ribbons((ItemStackRenderState) (Object) this, pose, collector);
    }

    @Override
    public boolean jjk$cursed() {
        return jjk$cursed;
    }

    @Override
    public void jjk$setCursed(boolean on) {
        jjk$cursed = on;
    }

    @Override
    public boolean jjk$wispsDone() {
        return jjk$wispsDone;
    }

    @Override
    public void jjk$setWispsDone(boolean done) {
        jjk$wispsDone = done;
    }

    @Override
    public ItemDisplayContext jjk$context() {
        // Returns vanilla's shadowed displayContext field as is, without copying or checking it.
        return displayContext;
    }

    @Override
    public int jjk$look() {
        return jjk$look;
    }

    @Override
    public void jjk$setLook(int look) {
        jjk$look = look;
    }

    @Override
    public boolean jjk$lookDone() {
        return jjk$lookDone;
    }

    @Override
    public void jjk$setLookDone(boolean done) {
        jjk$lookDone = done;
    }
}
