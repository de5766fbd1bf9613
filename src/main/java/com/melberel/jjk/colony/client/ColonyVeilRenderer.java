package com.melberel.jjk.colony.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.gui.CullingClient;
import com.melberel.jjk.colony.ColonyVeils;
import com.melberel.jjk.veil.client.VeilClient;
import com.melberel.jjk.veil.client.VeilRenderer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Draws colony walls as a stepped, translucent cylinder around each colony veil for players who
 * can see them (creative, spectator, or in games), and spawns ink particles along the wall near
 * the camera.
 *
 * <p>Per dome, only the columns facing the camera (plus their neighbours) are considered, and each
 * of those is tested against the camera frustum. Set {@link #full} to draw and rebuild every
 * column; set {@link #noMargin} to test the frustum without the distance-based margin.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "jjk")
public final class ColonyVeilRenderer {
    private ColonyVeilRenderer() {
    }

    private static final RenderType OUTSIDE = RenderType.create("jjk_colony_wall_outside",
            RenderSetup.builder(VeilRenderer.OUTSIDE_PIPELINE).createRenderSetup());
    private static final RenderType INSIDE = RenderType.create("jjk_colony_wall_inside",
            RenderSetup.builder(VeilRenderer.INSIDE_PIPELINE).sortOnUpload().createRenderSetup());

    /** Quads around the circle. */
    static final int COLS = 128;
    /** Row boundary heights up the wall, relative to the dome center; row 0 starts at the foot. */
    private static final float[] RISE = {Float.NaN, -8f, 0f, 3f, 8f, 16f, 28f, 44f, 64f, 88f, 116f, 148f, 186f, 232f, 290f, 360f, 460f, 640f, 960f, 1700f};
    /** Rows per wall column. */
    static final int ROWS = RISE.length - 1;
    /** Base wall color seen from outside. */
    private static final int INK = 0x09080D;
    /** Lighter fold tint. */
    private static final int FOLD = 0x16141E;
    /** Gloss highlight color. */
    private static final int GLOSS = 0x3B3650;
    /** Base color seen from inside. */
    private static final int GLASS = 0x06050B;

    /** Unit-circle trig per column, so the wall build does multiplies instead of trig calls. */
    private static final double[] SIN = new double[COLS + 1], COS = new double[COLS + 1];
    static { for (int j = 0; j <= COLS; j++) { double t = 2 * Math.PI * j / COLS; SIN[j] = Math.sin(t); COS[j] = Math.cos(t); } }

    private static final class Ring {
        /** Column offsets from the dome center at radius {@link #r}; rebuilt when the radius or seed changes. */
        final float[] x = new float[COLS + 1], z = new float[COLS + 1];
        /** Wall-foot height at each column, relative to the dome center. */
        final float[] foot = new float[COLS + 1];
        /** Per-column noise, fold shading and base color. */
        final float[] run = new float[COLS + 1];
        final float[] fold = new float[COLS + 1];
        final int[] base = new int[COLS + 1];
        /** Vertex colors, one row of {@code COLS + 1} entries per row boundary. */
        final int[] col = new int[(COLS + 1) * (ROWS + 1)];
        /** Columns drawn this frame, and columns facing the camera. */
        final boolean[] show = new boolean[COLS], front = new boolean[COLS];
        /** Vertices touched by a shown column; only these get colors computed. */
        final boolean[] lit = new boolean[COLS + 1];
        long seed;
        float r = Float.NaN;
        /** Game time of the last foot refresh. */
        long footAt = Long.MIN_VALUE;
        long seen;
    }

    /** Ticks between refreshes of the foot heights. */
    private static final int FOOT_SWEEP = 20;

    private static final Map<Integer, Ring> RINGS = new HashMap<>();

    /* Diagnostics; volatile because they are read from other threads. */
    /** When set, the frustum test is skipped and every column is drawn and rebuilt. */
    public static volatile boolean full = false;
    /** When set, the frustum test uses no margin around each column's box. */
    public static volatile boolean noMargin = false;

    /** Walls drawn this frame. */
    public static volatile int drawn = 0;
    /** Quads submitted this frame. */
    public static volatile int quads = 0;
    /** Nanos spent in the submit pass plus the previous frame's vertex emission. */
    public static volatile long nanos = 0;
    /** Nanos spent inside the vertex emit lambdas since the last submit. */
    private static long emitted;

    /** Whether the player sees colony walls: creative, spectator, or in games. */
    static boolean sees(Minecraft mc) {
        return mc.player != null && (mc.player.isCreative() || mc.player.isSpectator() || CullingClient.inGames());
    }

    @SubscribeEvent
    static void submit(SubmitCustomGeometryEvent event) {
        ClientGuard.pose("ColonyVeilRenderer.submit", event.getPoseStack(), event, ColonyVeilRenderer::submitBody);
    }

    private static void submitBody(SubmitCustomGeometryEvent event) {
        final long t0 = System.nanoTime();
        // The emit lambdas run after submit returns, so the time they add is read here and
        // reported with this frame's submit time, one frame late.
        final long lastEmit = emitted;
        emitted = 0;
        int n = 0, q = 0;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Game time is wrapped at 100000 ticks to keep the float precise enough for the partial
        // tick to still count.
        float time = level.getGameTime() % 100000 + pt;
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        Frustum frustum = event.getLevelRenderState().cameraRenderState.cullFrustum;
        PoseStack ps = event.getPoseStack();
        if (!sees(mc)) return;

        // The frame counter stamps every ring touched this pass; rings not stamped are dropped
        // after the loop, so a veil that leaves the list or becomes non-colony frees its cached
        // ring on the next frame.
        final long now = ++frame;
        for (VeilClient.ClientVeil v : VeilClient.veils()) {
            if (!ColonyVeils.isColony(v.id)) continue;
            if (v.lift >= 0) continue;
            boolean inside = v.contains(cam);
            // Inside the dome, near is 1 within 32 blocks of the wall and falls linearly to 0 at
            // 300 blocks from it; for example 182 blocks from the wall gives 1 - 150/268, about
            // 0.44.
            float near = inside ? Mth.clamp(1f - (float) (v.radius - Math.hypot(cam.x - v.center.x, cam.z - v.center.z) - 32) / 268f, 0f, 1f) : 1f;
            // The wall is pushed 0.3 blocks toward the camera's side of the veil, so crossing the
            // boundary changes r and triggers a rebuild.
            float r = v.radius + (inside ? -0.3f : 0.3f);
            Ring g = RINGS.computeIfAbsent(v.id, k -> new Ring());
            g.seen = now;
            // Geometry is rebuilt only when the radius, the seed or the full flag changes;
            // resetting footAt forces a foot refresh in the same pass, since the column positions
            // it samples have just moved.
            if (g.r != r || g.seed != v.seed || full) {
                g.r = r;
                g.seed = v.seed;
                g.footAt = Long.MIN_VALUE;
                for (int j = 0; j <= COLS; j++) {
                    g.x[j] = (float) (r * COS[j]);
                    g.z[j] = (float) (r * SIN[j]);
                    // Using j % COLS makes the closing column COLS repeat column 0's fold and
                    // noise, so the seam matches.
                    double t = 2 * Math.PI * (j % COLS) / COLS;
                    g.fold[j] = 0.5f + 0.5f * Mth.sin((float) (t * 46 + Math.sin(t * 7 + v.seed) * 2.2));
                    g.run[j] = hash(v.seed, j % COLS);
                    g.base[j] = mix(INK, FOLD, g.fold[j] * 0.55f);
                }
            }
            if (g.footAt == Long.MIN_VALUE || level.getGameTime() - g.footAt >= FOOT_SWEEP) {
                g.footAt = level.getGameTime();
                for (int j = 0; j <= COLS; j++) {
                    int x = Mth.floor(v.center.x + g.x[j]), z = Mth.floor(v.center.z + g.z[j]);
                    // Unloaded chunks give a foot 64 blocks below the center; otherwise the foot
                    // sits 6 blocks under the surface so the wall meets the ground with no gap.
                    g.foot[j] = level.hasChunk(x >> 4, z >> 4) ? (float) (level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 6 - v.center.y) : -64f;
                }
            }
            double cx = cam.x - v.center.x, cz = cam.z - v.center.z;
            /* A column faces the camera when the camera lies in front of its face plane (with a
             * 0.5 block band); inside the wall, or closer to the axis than the faces, all count. */
            double edge = r * Math.cos(2 * Math.PI / (2 * COLS)), d = Math.hypot(cx, cz);
            // Inside the wall, or within half a block of the face distance, every column counts as
            // facing, since the plane test below cannot be relied on there.
            boolean all = inside || d < edge + 0.5;
            for (int j = 0; j < COLS; j++) {
                double mid = 2 * Math.PI * (j + 0.5) / COLS;
                g.front[j] = all || Math.cos(mid) * cx + Math.sin(mid) * cz > edge - 0.5;
            }
            /* Keep columns that face the camera or neighbour one that does, then drop any whose
             * bounds fall outside the frustum. */
            Arrays.fill(g.lit, false);
            int on = 0;
            for (int j = 0; j < COLS; j++) {
                // Neighbours of facing columns are kept too, so the silhouette columns at the edge
                // of the visible arc are not lost.
                boolean keep = full || g.front[j] || g.front[(j + 1) % COLS] || g.front[(j + COLS - 1) % COLS];
                if (keep && !full) {
                    float lo = Math.min(g.foot[j], g.foot[j + 1]);
                    /* The margin grows with the camera's horizontal distance to the column. */
                    double tx = (g.x[j] + g.x[j + 1]) * 0.5 - cx, ty = (g.z[j] + g.z[j + 1]) * 0.5 - cz;
                    // For example, a column 100 blocks away gets a margin of 1.5 + 25 = 26.5
                    // blocks on each horizontal side.
                    double m = noMargin ? 0.0 : 1.5 + 0.25 * Math.sqrt(tx * tx + ty * ty);
                    keep = frustum.isVisible(new AABB(
                            v.center.x + Math.min(g.x[j], g.x[j + 1]) - m, v.center.y + lo, v.center.z + Math.min(g.z[j], g.z[j + 1]) - m,
                            v.center.x + Math.max(g.x[j], g.x[j + 1]) + m, v.center.y + RISE[ROWS], v.center.z + Math.max(g.z[j], g.z[j + 1]) + m));
                }
                g.show[j] = keep;
                if (keep) { g.lit[j] = g.lit[j + 1] = true; on++; }
            }
            if (on == 0) continue;
            // Colors are computed only at vertices of shown columns; entries for unlit vertices
            // keep stale values from earlier frames and are never read, because the emit loop only
            // reads the two vertices of each shown column.
            for (int j = 0; j <= COLS; j++) if (g.lit[j]) for (int i = 0; i <= ROWS; i++)
                g.col[i * (COLS + 1) + j] = color(inside, near, g, j, i == 0 ? g.foot[j] : Math.max(g.foot[j], RISE[i]), time);
            ps.pushPose();
            ps.translate(v.center.x - cam.x, v.center.y - cam.y, v.center.z - cam.z);
            RenderType layer = inside ? INSIDE : OUTSIDE;
            event.getSubmitNodeCollector().submitCustomGeometry(ps, layer,
                    (pose, buf) -> { final long e0 = System.nanoTime();
                for (int j = 0; j < COLS; j++) if (g.show[j]) {
                    float x0 = g.x[j], z0 = g.z[j], x1 = g.x[j + 1], z1 = g.z[j + 1];
                    for (int i = 0; i < ROWS; i++) {
                        float yBot0 = i == 0 ? g.foot[j] : Math.max(g.foot[j], RISE[i]);
                        float yTop0 = Math.max(g.foot[j], RISE[i + 1]);
                        float yBot1 = i == 0 ? g.foot[j + 1] : Math.max(g.foot[j + 1], RISE[i]);
                        float yTop1 = Math.max(g.foot[j + 1], RISE[i + 1]);
                        // A row fully under the foot on both edges has zero height and is skipped,
                        // but quads still counts it, since q adds ROWS per shown column.
                        if (yTop0 <= yBot0 && yTop1 <= yBot1) continue;
                        buf.addVertex(pose, x0, yBot0, z0).setColor(g.col[i * (COLS + 1) + j]);
                        buf.addVertex(pose, x0, yTop0, z0).setColor(g.col[(i + 1) * (COLS + 1) + j]);
                        buf.addVertex(pose, x1, yTop1, z1).setColor(g.col[(i + 1) * (COLS + 1) + j + 1]);
                        buf.addVertex(pose, x1, yBot1, z1).setColor(g.col[i * (COLS + 1) + j + 1]);
                    }
                }
                emitted += System.nanoTime() - e0; });
            ps.popPose();
            n++;
            q += on * ROWS;
        }
        // Removal must come after the loop over veils, since rings are stamped inside it; an early
        // return above (no level, or the player cannot see walls) skips this pass and leaves all
        // rings cached.
        for (Iterator<Ring> it = RINGS.values().iterator(); it.hasNext();) if (it.next().seen != now) it.remove();
        drawn = n;
        quads = q;
        nanos = System.nanoTime() - t0 + lastEmit;
    }

    /** Deterministic per-column fraction in [0, 1) derived from the seed. */
    private static float hash(long seed, int i) {
        // The multiplies and shifts scramble the seed and index; the top 24 bits, divided by 2^24,
        // give a fraction in [0, 1).
        long h = seed ^ (i * -7046029254386353131L);
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        return (h >>> 40) / 16777216f;
    }

    /** Vertex color at height {@code h} of column {@code j}: an animated gloss over the base color,
     *  translucent and fading with height when seen from inside, opaque from outside. */
    private static int color(boolean inside, float near, Ring g, int j, float h, float time) {
        float run = g.run[j];
        float f = Math.max(0f, Mth.sin(h * 0.05f + time * 0.045f + run * 40f));
        float f2 = f * f;
        // About 18% of columns (run above 0.82) get a broader, stronger gloss from the cubed wave;
        // the rest use the fourth power at a lower weight.
        float gloss = run > 0.82f ? f2 * f * 0.75f : f2 * f2 * 0.22f;
        if (inside) {
            int rgb = mix(GLASS, FOLD, g.fold[j] * 0.35f + gloss * 0.5f);
            // From inside, alpha is at most 154 of 255; it holds full up to 24 blocks above the
            // center, then fades to zero at 224, and is scaled between 12% and 100% by near.
            float k = (h <= 24f ? 1f : Mth.clamp(1f - (h - 24f) / 200f, 0f, 1f)) * (0.12f + 0.88f * near);
            return ((int) (154f * k) << 24) | rgb;
        }
        return 0xFF000000 | mix(g.base[j], GLOSS, gloss);
    }

    private static int mix(int from, int to, float t) {
        // Clamping keeps channels within 0 to 255; each channel is truncated toward zero after
        // interpolation.
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, from >> 16 & 0xFF, to >> 16 & 0xFF);
        int g = (int) Mth.lerp(t, from >> 8 & 0xFF, to >> 8 & 0xFF);
        int b = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        return r << 16 | g << 8 | b;
    }

    private static long frame;

    /** Spawns ink particles on the wall near the camera's bearing while within 72 blocks of it. */
    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused() || !sees(mc)) return;
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        var rnd = level.getRandom();
        for (VeilClient.ClientVeil v : VeilClient.veils()) {
            if (!ColonyVeils.isColony(v.id) || v.lift >= 0) continue;
            double dx = cam.x - v.center.x, dz = cam.z - v.center.z, d = Math.hypot(dx, dz);
            // Particles spawn only within 72 blocks of the wall; the camera must also be off the
            // exact axis, where atan2 gives no bearing.
            if (Math.abs(d - v.radius) > 72 || d < 0.001) continue;
            double base = Math.atan2(dz, dx);
            for (int i = 0; i < 2; i++) {
                // The angular spread is 60 blocks of arc, capped at 1.6 radians for small veils.
                double a = base + (rnd.nextDouble() - 0.5) * Math.min(1.6, 60f / v.radius);
                double x = v.center.x + Math.cos(a) * (v.radius + 0.4);
                double z = v.center.z + Math.sin(a) * (v.radius + 0.4);
                // Particles start at the ground surface and up to 2.5 blocks above it, just
                // outside the wall.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
                level.addParticle(ParticleTypes.SQUID_INK, x, y + rnd.nextDouble() * 2.5, z, Math.cos(a) * 0.03, -0.02, Math.sin(a) * 0.03);
            }
        }
    }
}
