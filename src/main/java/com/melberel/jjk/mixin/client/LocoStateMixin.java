/*
 * Gives every EntityRenderState an extra slot holding a Motion.Frame, read and written through the
 * Motion.Holder methods. The slot starts null and holds whatever was last set.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.anim.Motion;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Additive state slot for {@link Motion.Frame}. */
@Mixin(EntityRenderState.class)
public abstract class LocoStateMixin implements Motion.Holder {

    @Unique
    private Motion.Frame jjk$loco;

    @Override
    public Motion.Frame jjk$loco() {
        return this.jjk$loco;
    }

    @Override
    public void jjk$setLoco(Motion.Frame frame) {
        this.jjk$loco = frame;
    }
}
