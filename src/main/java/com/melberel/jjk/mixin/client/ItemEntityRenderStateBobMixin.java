/*
 * Adds a boolean subtle-bob flag to each ItemEntityRenderState, read and written through the
 * SubtleBob interface.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.imbue.SubtleBob;

import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Carries a dropped item's subtle-bob flag on its render state. */
@Mixin(ItemEntityRenderState.class)
public abstract class ItemEntityRenderStateBobMixin implements SubtleBob {

    /**
     * Starts false, and this class never resets it, so a value stays until the next jjk$setSubtle
     * call.
     */
    @Unique
    private boolean jjk$subtle;

    @Override
    public boolean jjk$subtle() {
        return jjk$subtle;
    }

    @Override
    public void jjk$setSubtle(boolean subtle) {
        jjk$subtle = subtle;
    }
}
