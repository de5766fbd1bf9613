package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The voxel flame panel behind one hand's fire: a {@link VoxelAura} panel stood on the fist and
 * turned so its flames rise with the world's up and face the camera, whichever way the arm
 * points. Every pass that draws a hand keeps its own, so no two passes share a simulation.
 */
public final class VoxelFire {
    /**
     * The aura's flames never get smaller than a half-height body's, so the panel is drawn
     * shrunk: to 70% on a hand seen in the world, to 50% on the viewer's own.
     */
    private static final float SCALE = 0.7f, OWN_SCALE = 0.5f;

    private final VoxelAura panel = VoxelAura.newPanel();

    // scratch
    private final Matrix4f inv = new Matrix4f();
    private final Vector3f up = new Vector3f(), toCam = new Vector3f(), side = new Vector3f(), back = new Vector3f();
    private final Quaternionf turn = new Quaternionf();

    /** Drops the flames; the next {@link #submit} starts them again, pre-warmed. */
    public void reset() {
        panel.reset();
    }

    /** Live flame primitives (particles plus tendril segments). */
    public int count() {
        return panel.cubes();
    }

    /**
     * Draws one pass of fire on a hand. The pose sits on the arm with its y axis along it;
     * {@code cx, cz} and {@code knuckle} are in model pixels, the knuckles lying at
     * {@code y = knuckle} and the arm running toward them along {@code sign * y}. The fist is
     * {@code 2 * halfWidth} pixels wide. {@code k} is the flame strength (0..1), {@code thrown}
     * streams the flame tips, {@code ownView} marks the viewer's own hand and {@code viewSpace}
     * a pose whose origin space is the camera's view rather than camera-relative world.
     */
    public void submit(SubmitNodeCollector c, PoseStack ps, float cx, float cz, float knuckle, float sign,
            float halfWidth, float k, int color, boolean thrown, boolean ownView, boolean viewSpace) {
        // Popped at the end. The translate below turns model pixels into blocks: knuckle 10, sign
        // 1 and halfWidth 2 give y = (10 - 2) / 16 = 0.5.
        ps.pushPose();
        // To the middle of the fist: one half-width back up the arm from the knuckles.
        ps.translate(cx / 16f, (knuckle - sign * halfWidth) / 16f, cz / 16f);
        // The pose's origin space holds the camera at its origin either way, so the camera in
        // hand space is the inverse pose applied to zero.
        ps.last().pose().invert(inv);
        inv.transformPosition(toCam.set(0f, 0f, 0f));
        up.set(0f, 1f, 0f);
        // View space is turned with the camera: the world's up goes back through its rotation.
        if (viewSpace) Minecraft.getInstance().gameRenderer.mainCamera().rotation().conjugate(turn).transform(up);
        // In view space, turn now holds the camera's inverse rotation. It is overwritten below
        // before the panel is turned.
        inv.transformDirection(up).normalize();
        // The panel only turns about up, so the camera direction is levelled with it.
        toCam.fma(-toCam.dot(up), up);
        // Too short to normalize. The fallback crosses up with x, or with y when up lies near x,
        // which always gives a non-zero level vector.
        if (toCam.lengthSquared() < 1.0e-8f) {
            // Camera straight above or below the fist: any level direction will do.
            toCam.set(Math.abs(up.x) < 0.9f ? 1f : 0f, Math.abs(up.x) < 0.9f ? 0f : 1f, 0f).cross(up);
        }
        toCam.normalize();
        // Panel axes: +y up and -z toward the camera (a panel is drawn as seen from far along
        // its -z), so +x = y × z.
        back.set(toCam).negate();
        // up and back are unit length and perpendicular, so side is unit length too. The three
        // columns then form the rotation that setFromNormalized expects.
        up.cross(back, side);
        ps.rotate(turn.setFromNormalized(new Matrix3f(side, up, back)));
        float sc = ownView ? OWN_SCALE : SCALE;
        ps.scale(sc, sc, sc);
        // The column wraps the fist: as wide as it, half again as tall and centred on it.
        float w = halfWidth / 8f / sc, h = w * 1.5f;
        ps.translate(0f, -h * 0.5f, 0f);
        // A flung hand burns at full power, so it grows licks and tendrils; otherwise power
        // follows the strength.
        float power = thrown ? 1f : 0.3f + 0.5f * k;
        float budget = 0.5f * FxBudget.factor() * (ownView ? 0.7f : 1f);
        panel.drawPanel(ps, c, w, h, color, power, Mth.clamp(k, 0f, 1f), budget);
        ps.popPose();
    }
}
