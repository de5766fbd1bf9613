/*
 * Adds three values to every EntityRenderState, a flatten amount, a yaw and an integer id, exposed
 * through FrameClient.Holder. jjk$setFrame writes all three at once and the getters read them
 * back.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.technique.projectionsorcery.client.FrameClient;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Carries the projection frame's per-entity values (flatten amount, yaw, frame id) on
 *  EntityRenderState. */
@Mixin(EntityRenderState.class)
public abstract class FrameStateMixin implements FrameClient.Holder {

    /**
     * Java zero-initialises these fields, so a state that never got a frame reads as flatten 0,
     * yaw 0, id 0.
     */
    @Unique
    private float jjk$flat;
    @Unique
    private float jjk$flatYaw;
    @Unique
    private int jjk$flatId;

    @Override
    public float jjk$frameFlat() {
        return jjk$flat;
    }

    @Override
    public float jjk$frameYaw() {
        return jjk$flatYaw;
    }

    @Override
    public int jjk$frameId() {
        return jjk$flatId;
    }

    @Override
    public void jjk$setFrame(float flat, float yaw, int id) {
        jjk$flat = flat;
        jjk$flatYaw = yaw;
        jjk$flatId = id;
    }
}
