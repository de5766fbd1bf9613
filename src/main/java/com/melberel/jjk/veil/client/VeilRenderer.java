package com.melberel.jjk.veil.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.colony.ColonyVeils;
import com.melberel.jjk.veil.Veil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Draws the veil: an untextured, vertex-colored sphere that closes down from
 * the crown, its lower edge ragged and dripping while it moves. Built as a
 * latitude/longitude grid cut off per longitude at the current reach. An opaque
 * pipeline is used from outside, a translucent one from inside.
 */
public final class VeilRenderer {
    /** Opaque, depth-tested shell seen from outside. */
    public static final RenderPipeline OUTSIDE_PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(JJK.id("pipeline/veil_outside"))
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(false).build();

    /** Seen from inside: translucent blend and no depth write, so the world stays visible. */
    public static final RenderPipeline INSIDE_PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(JJK.id("pipeline/veil_inside"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false).build();

    private static final RenderType OUTSIDE = RenderType.create("jjk_veil_outside",
            RenderSetup.builder(OUTSIDE_PIPELINE).createRenderSetup());
    /** Translucent, so sorted on upload. */
    private static final RenderType INSIDE = RenderType.create("jjk_veil_inside",
            RenderSetup.builder(INSIDE_PIPELINE).sortOnUpload().createRenderSetup());

    private static final int LON = 72;
    private static final int ROWS = 48;

    // Outside the shell shades from near-black ink toward a violet sheen.
    private static final int INK = 0x0C0A12;
    private static final int SHEEN = 0x2A2438;
    private static final int INSIDE_TINT = 0x05040A;
    private static final int INSIDE_ALPHA = 164;

    // Grid trig, built once.
    private static final double[] SIN_P = new double[LON + 1], COS_P = new double[LON + 1],
            SIN_TH = new double[ROWS + 1], COS_TH = new double[ROWS + 1];

    static {
        for (int j = 0; j <= LON; j++) {
            double phi = Math.PI * 2 * j / LON;
            SIN_P[j] = Math.sin(phi);
            COS_P[j] = Math.cos(phi);
        }
        for (int i = 0; i <= ROWS; i++) {
            // Row i runs from the crown at 0 to the bottom pole at pi, matching arc fraction s = i
            // / ROWS.
            double th = (float) i / ROWS * Math.PI;
            SIN_TH[i] = Math.sin(th);
            COS_TH[i] = Math.cos(th);
        }
    }

    static void registerPipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(OUTSIDE_PIPELINE);
        event.registerPipeline(INSIDE_PIPELINE);
    }

    /** Surface point at arc fraction s (0 = crown), angle phi around the vertical axis. */
    static Vec3 point(Vec3 c, double r, double s, double phi) {
        double th = s * Math.PI;
        return c.add(r * Math.sin(th) * Math.cos(phi), r * Math.cos(th), r * Math.sin(th) * Math.sin(phi));
    }

    /** Integer hash -> [0,1): deterministic per (veil, longitude). */
    private static float hash(long seed, int i) {
        // This is a splitmix-style mix; the top 24 bits of the result, divided by 2^24, give a
        // float in [0, 1).
        long h = seed ^ (i * 0x9E3779B97F4A7C95L);
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL; h ^= h >>> 33;
        return (h >>> 40) / (float) (1 << 24);
    }

    private static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * ARGB color at arc fraction s: a slowly flowing stripe plus a wet band just
     * above where the shell ends. Translucent from inside, opaque from outside.
     */
    private static int color(boolean inside, float s, float reach, int streak, float time) {
        float flow = Mth.sin(s * 9f - time * 0.035f + streak * 0.013f) * 0.5f + 0.5f;
        // The wet band brightens the last 0.04 of arc above the reach and is switched off once the
        // shell is closed (reach 0.999 or more).
        float wetEdge = reach < 0.999f ? Mth.clamp(1f - (reach - s) / 0.04f, 0f, 1f) : 0f;
        if (inside) {
            int rgb = mix(INSIDE_TINT, 0x1A1628, flow * 0.25f + wetEdge * 0.5f);
            // Alpha runs from 164 up to 214 in the wet band.
            int a = (int) Mth.clamp(INSIDE_ALPHA + wetEdge * 50f, 0f, 255f);
            return (a << 24) | rgb;
        }
        int rgb = mix(INK, SHEEN, flow * 0.22f + (1f - s) * 0.12f + wetEdge * 0.6f);
        return 0xFF000000 | rgb;
    }

    static void submit(SubmitCustomGeometryEvent event) {
        ClientGuard.pose("VeilRenderer.submit", event.getPoseStack(), event, ev -> submitBody(ev));
    }

    private static void submitBody(SubmitCustomGeometryEvent event) {
        if (VeilClient.veils().isEmpty()) return;
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack poseStack = event.getPoseStack();
        net.minecraft.client.renderer.SubmitNodeCollector collector = event.getSubmitNodeCollector();
        for (VeilClient.ClientVeil v : VeilClient.veils()) {
            // Colony veils are not drawn as spheres.
            if (ColonyVeils.isColony(v.id)) continue;
            poseStack.pushPose();
            // The pose is moved relative to the camera so vertices stay small floats near the
            // origin.
            poseStack.translate(v.center.x - cam.x, v.center.y - cam.y, v.center.z - cam.z);
            try {
                submitVeil(v, pt, cam, poseStack, collector);
            } catch (RuntimeException e) {
                JJK.LOGGER.error("Veil render failed", e);
            }
            poseStack.popPose();
        }
    }

    private static void submitVeil(VeilClient.ClientVeil v, float pt, Vec3 cam,
                                   PoseStack poseStack, net.minecraft.client.renderer.SubmitNodeCollector collector) {
        float cover = v.cover(pt);
        if (cover <= 0.001f) return;

        // Fully-inside tests the real radius; the 0.25 offset then keeps the shell on the side of
        // the surface facing the camera.
        boolean inside = Veil.contains(v.center, v.radius, cam);
        // The shell sits a little off the surface: just outside it from outside, just inside it from inside.
        double r = inside ? v.radius - 0.25 : v.radius + 0.25;
        float time = v.age + pt;
        long seed = v.seed;

        // Per-longitude reach of the shell; while it is still moving the lower edge
        // is ragged and drips unevenly.
        float[] reach = new float[LON + 1];
        // Raggedness is at most 0.1 at cover 0 and shrinks to 0.04 near full cover; at cover 1 it
        // is zero, so the sealed edge is even.
        float rag = cover >= 1f ? 0f : 0.1f * (1f - cover * 0.6f);
        for (int j = 0; j <= LON; j++) {
            // Taking j mod LON makes column LON reuse the hash of column 0, so the seam at phi 2
            // pi closes without a gap.
            int jj = j % LON;
            float drip = hash(seed, jj) * 0.7f + 0.3f * Mth.sin(jj * 0.9f + time * 0.4f) * 0.5f + 0.15f;
            reach[j] = Mth.clamp(cover - rag * drip, 0f, 1f);
        }

        int[] colStreak = new int[LON + 1];
        for (int j = 0; j <= LON; j++) colStreak[j] = (int) (hash(seed + 7L, j % LON) * 1000f);
        collector.submitCustomGeometry(poseStack, inside ? INSIDE : OUTSIDE,
                (pose, buffer) -> {
                    // One quad per visible cell, row by row; neighbouring visible cells in
                    // a row share an edge, so each right edge becomes the next left edge.
                    float[] left = new float[6], right = new float[6];
                    int[] leftC = new int[2], rightC = new int[2];
                    for (int i = 0; i < ROWS; i++) {
                        float s0 = (float) i / ROWS;
                        float s1 = (float) (i + 1) / ROWS;
                        boolean open = false;
                        for (int j = 0; j < LON; j++) {
                            float ra = reach[j], rb = reach[j + 1];
                            // A cell whose top lies below the reach on both of its sides is
                            // skipped; that ends the current strip, so the next visible cell
                            // computes a new left edge.
                            if (s0 >= ra && s0 >= rb) { open = false; continue; }
                            if (!open) edge(left, leftC, i, j, r, s0, s1, ra, colStreak[j], time, inside);
                            edge(right, rightC, i, j + 1, r, s0, s1, rb, colStreak[j + 1], time, inside);
                            buffer.addVertex(pose, left[0], left[1], left[2]).setColor(leftC[0]);
                            buffer.addVertex(pose, left[3], left[4], left[5]).setColor(leftC[1]);
                            buffer.addVertex(pose, right[3], right[4], right[5]).setColor(rightC[1]);
                            buffer.addVertex(pose, right[0], right[1], right[2]).setColor(rightC[0]);
                            // Swapping the buffers reuses the right edge computed here as the next
                            // cell's left edge without copying it.
                            float[] t = left; left = right; right = t;
                            int[] tc = leftC; leftC = rightC; rightC = tc;
                            open = true;
                        }
                    }
                });
    }

    /**
     * One column edge of row i: its top point into p[0..2] and the point where the
     * shell ends within this row into p[3..5], with their colors in c[0] and c[1].
     */
    private static void edge(float[] p, int[] c, int i, int j, double r, float s0, float s1, float reach,
                             int streak, float time, boolean inside) {
        float s = Math.min(s1, reach);
        // Clamping to s0 turns a column whose reach is above this row into a zero-length edge, so
        // the quad tapers to a point there.
        if (s < s0) s = s0;
        double st = SIN_TH[i], ct = COS_TH[i];
        p[0] = (float) (0 + r * st * COS_P[j]); p[1] = (float) (0 + r * ct); p[2] = (float) (0 + r * st * SIN_P[j]);
        c[0] = color(inside, s0, reach, streak, time);
        // Whole rows reuse the precomputed trig; only a partial row's cut point needs sin and cos.
        if (s == s1) { st = SIN_TH[i + 1]; ct = COS_TH[i + 1]; }
        else if (s != s0) { double th = s * Math.PI; st = Math.sin(th); ct = Math.cos(th); }
        p[3] = (float) (0 + r * st * COS_P[j]); p[4] = (float) (0 + r * ct); p[5] = (float) (0 + r * st * SIN_P[j]);
        c[1] = color(inside, s, reach, streak, time);
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vec3 p, int color) {
        buffer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(color);
    }

    private VeilRenderer() {}
}
