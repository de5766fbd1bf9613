package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.client.fx.voxel.VoxDraw;

import net.minecraft.util.Mth;

/**
 * Immediate-mode inked cubes: the {@link VoxDraw} look written straight into the vertex
 * consumer of a custom-geometry callback drawn with {@link VoxDraw#CUBES}, instead of into a
 * {@link VoxDraw.Buf}. Each cube is cel-shaded face by face, keeps only the faces turned toward
 * the camera and wears a black ink outline shell. The consumer is held in one shared sink, so
 * calls must stay on the render thread.
 */
public final class Ink {
    /** World lighting: top bright, bottom dim, the side faces split between two levels. */
    public static final VoxDraw.Shade WORLD_SHADE = VoxDraw::shade;

    /**
     * Reused for every cube so drawing allocates nothing; cube() overwrites its consumer and pose
     * each time.
     */
    private static final Direct SINK = new Direct();

    /**
     * Outline thickness for a cube of half-size {@code halfSize} seen from {@code dist}: the
     * voxel ink width, thinned by up to a fifth by a hash of {@code seed} so neighbouring cubes
     * don't outline identically. It never passes the voxel cap.
     */
    public static float width(float halfSize, float dist, float seed) {
        // The factor runs from 0.8 to 1.0, so a hash of 0.5 gives 0.9 of the voxel width.
        return VoxDraw.inkWidth(halfSize, dist) * (0.8f + 0.2f * hash(seed));
    }

    /**
     * An axis-aligned cube of half-size {@code hs} centred on {@code x, y, z}, with colour
     * {@code r, g, b} (0..1) and alpha {@code a}, seen from the camera at {@code camX, camY, camZ}
     * in the same space. {@code ink} is the outline thickness (0 draws none), {@code shade} lights
     * each face by its normal and {@code k} is how strongly it does (1 full, 0 unshaded).
     */
    public static void cube(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z, float hs,
            float r, float g, float b, float a, float ink, float camX, float camY, float camZ,
            VoxDraw.Shade shade, float k) {
        SINK.buf = buf;
        SINK.pose = pose;
        // Three axis vectors of length hs make an axis-aligned cube. Colour packs as 0xRRGGBB, so
        // (1, 0.5, 0) gives 0xFF7F00. The last argument is 1 - k after clamping, so k = 1 passes
        // 0.
        VoxDraw.box(SINK, camX, camY, camZ, x, y, z, hs, 0, 0, 0, hs, 0, 0, 0, hs,
                channel(r) << 16 | channel(g) << 8 | channel(b), a, ink, VoxDraw.T_PLAIN, VoxDraw.FULL,
                shade, 1f - Mth.clamp(k, 0f, 1f));
    }

    private static int channel(float c) {
        // Truncates, so 0.999 gives 254; out-of-range values clamp to 0 or 255.
        return Mth.clamp((int) (c * 255f), 0, 255);
    }

    /** A stable 0..1 value per seed. */
    private static float hash(float seed) {
        // The usual sine hash: the fraction of a large multiple of sin(seed), so nearby seeds land
        // far apart.
        float h = Mth.sin(seed * 12.9898f) * 43758.547f;
        // Taking off the floor keeps the result in 0..1 even when h is negative.
        return h - (float) Math.floor(h);
    }

    /** Writes the box's vertices into the consumer of the callback running now. */
    private static final class Direct implements VoxDraw.Sink {
        VertexConsumer buf;
        PoseStack.Pose pose;

        @Override
        public void v(float x, float y, float z, float u, float v, int argb, int light) {
            buf.addVertex(pose, x, y, z).setUv(u, v).setColor(argb).setLight(light);
        }
    }

    private Ink() {}
}
