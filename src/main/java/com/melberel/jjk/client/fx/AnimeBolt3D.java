/*
 * Renders cartoon lightning as outlined 3D tubes with additive glow, for three kinds of callers:
 * path draws a beam along a given point list, cue and submit run a pooled set of short-lived
 * strikes between two points, and amberBody wraps a body in small re-forking arcs. Each builds
 * camera-relative knot rows, and bolt turns them into a tapered trunk tube with seeded side twigs.
 * That tube is drawn once painted and again with ink set as the outline hull. Solid geometry goes
 * through submitCustomGeometry with Toon3D.SOLID and bloom through FxRender.afterTerrain with
 * Toon3D.GLOW. The static scratch rows are overwritten by every call, so calls must not overlap.
 */
package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

public final class AnimeBolt3D {

    // ══════════════════ 3D TUBE FORK (the solid cursed/lightning beam) ══════════════════
    static final int BOLT_INK = 0x1C1238;          // deep indigo outline

    // counters of drawn bolt and twig tubes (outline passes are not counted)
    public static int bolts;
    /**
     * Both counters rise only on non-hull passes; nothing in this class resets them.
     */
    public static int twigs;

    // scratch knot rows for the subdivided tube
    private static final float[] X = new float[40];
    private static final float[] Y = new float[40];
    private static final float[] Z = new float[40];
    /**
     * Forty slots hold the most trunk knots bolt can produce, and twig tubes reuse the same rows
     * once the trunk is written.
     */
    private static final float[] R = new float[40];

    /** Writes a forked, tapered, jag-subdivided tube along knots k into buf. Vertices are camera-relative. */
    static void bolt(VertexConsumer buf, PoseStack.Pose pose, float[] kx, float[] ky, float[] kz,
                     int n, float w, int seed, float twig, boolean hull) {
        // Fewer than two knots give no segment, so nothing is drawn or counted.
        if (n < 2) return;
        // stop subdividing before the scratch rows run out (room for one more segment and the end knot)
        int m = 0;
        // Each segment gives knots at 0, 5% and 95% of its length, so every kink gets two close
        // knots and bends sharply. The m < 37 check runs before a segment adds three, so m tops
        // out at 39 and the end knot still fits; e.g. 13 knots give 12 × 3 + 1 = 37.
        for (int i = 0; i < n - 1 && m < 37; i++) {
            for (int s = 0; s < 3; s++) {
                float f = s == 0 ? 0f : (s == 1 ? 0.05f : 0.95f);
                X[m] = Mth.lerp(f, kx[i], kx[i + 1]);
                Y[m] = Mth.lerp(f, ky[i], ky[i + 1]);
                Z[m] = Mth.lerp(f, kz[i], kz[i + 1]);
                m++;
            }
        }
        X[m] = kx[n - 1];
        Y[m] = ky[n - 1];
        Z[m] = kz[n - 1];
        m++;
        // Radius swells from 0.30w at the ends to w mid-tube through sqrt(sin(πu)), then scales by
        // camera distance d/5 clamped to [0.25, 1]; e.g. u = 0.5 and d = 2.5 give w × 1 × 0.5.
        for (int i = 0; i < m; i++) {
            float u = i / (m - 1.0f);
            float d = Mth.sqrt(X[i] * X[i] + Y[i] * Y[i] + Z[i] * Z[i]);
            R[i] = w * (0.30f + 0.70f * (float) Math.pow(Mth.sin((float) Math.PI * u), 0.5))
                 * Mth.clamp(d / 5f, 0.25f, 1f);
        }
        // Must follow the loop, since it overwrites the computed end radii to close both ends to a
        // point.
        R[m - 1] = R[0] = 0f; // the tube is capped at both ends
        Toon3D.tube(buf, pose, X, Y, Z, R, m, 6, 1f, 0f);
        // Counting only the painted pass keeps the hull redraw from doubling the count.
        if (!hull) bolts++;
        // side twigs — thin forked branches off the interior knots
        for (int i = 1; i < n - 1; i++) {
            if (AnimeTechFx.hash(seed + i * 13) > twig) continue;
            // The central difference across the knot sets both the twig heading and its segment
            // length seg = 0.4 × dl; near-zero differences are skipped before dividing by dl.
            float dx = kx[i + 1] - kx[i - 1], dy = ky[i + 1] - ky[i - 1], dz = kz[i + 1] - kz[i - 1];
            float dl = Mth.sqrt(dx * dx + dy * dy + dz * dz);
            if (dl < 1e-3f) continue;
            float seg = dl * 0.40f;
            float ox = kx[i], oy = ky[i], oz = kz[i];
            // The unit trunk direction is weighted 0.6, then each axis is nudged by (hash − 0.5) ×
            // 2 and the result is renormalized.
            float bx = dx / dl * 0.6f, by = dy / dl * 0.6f, bz = dz / dl * 0.6f;
            // each branch gets a deterministically different splay — jagged, not a comb of parallel forks
            float jx = (AnimeTechFx.hash(seed + i * 5) - 0.5f) * 2f;
            float jy = (AnimeTechFx.hash(seed + i * 5 + 1) - 0.5f) * 2f;
            float jz = (AnimeTechFx.hash(seed + i * 5 + 2) - 0.5f) * 2f;
            bx += jx;
            by += jy;
            bz += jz;
            float bl = Mth.sqrt(bx * bx + by * by + bz * bz);
            bx /= bl;
            by /= bl;
            bz /= bl;
            // k twig segments, 2 + (int)(hash × 2), need k + 1 knots in the five-slot TX/TY/TZ
            // rows.
            int k = 2 + (int) (AnimeTechFx.hash(seed + i * 7) * 2);
            TX[0] = ox;
            TY[0] = oy;
            TZ[0] = oz;
            // Each step advances seg along the twig and shifts 0.45 seg along the perpendicular
            // perp leaves in AnimeTech3D.P, alternating sign so the twig zigzags; P is read right
            // after the call.
            for (int s = 1; s <= k; s++) {
                float side = (s % 2 == 0 ? 1 : -1) * seg * 0.45f;
                AnimeTech3D.perp(bx, by, bz);
                TX[s] = TX[s - 1] + bx * seg + AnimeTech3D.P[0] * side;
                TY[s] = TY[s - 1] + by * seg + AnimeTech3D.P[1] * side;
                TZ[s] = TZ[s - 1] + bz * seg + AnimeTech3D.P[2] * side;
            }
            // Each twig segment adds knots at 0 and 85% of its length, plus the tip, so tm = 2k +
            // 1, e.g. 5 for k = 2.
            int tm = 0;
            for (int s = 0; s < k; s++) {
                for (int q = 0; q < 2; q++) {
                    float f = q == 0 ? 0f : 0.85f;
                    X[tm] = Mth.lerp(f, TX[s], TX[s + 1]);
                    Y[tm] = Mth.lerp(f, TY[s], TY[s + 1]);
                    Z[tm] = Mth.lerp(f, TZ[s], TZ[s + 1]);
                    tm++;
                }
            }
            X[tm] = TX[k];
            Y[tm] = TY[k];
            Z[tm] = TZ[k];
            tm++;
            float d = Mth.sqrt(ox * ox + oy * oy + oz * oz);
            // Radius falls linearly from 0.55w at the root to 0 at the tip, scaled by the root's
            // camera distance like the trunk.
            for (int s = 0; s < tm; s++)
                R[s] = w * 0.55f * (1f - s / (tm - 1f)) * Mth.clamp(d / 5f, 0.25f, 1f);
            Toon3D.tube(buf, pose, X, Y, Z, R, tm, 5, 1f, 0f);
            if (!hull) twigs++;
        }
    }

    // scratch knots for a twig
    private static final float[] TX = new float[5];
    private static final float[] TY = new float[5];
    private static final float[] TZ = new float[5];

    /** the bolt paint: core mixed toward white, white highlights */
    static void paint(int c1, int c2) {
        // Callers run this before each painted bolt pass; submit repeats it per cue because colors
        // differ.
        Toon3D.paint(Toon3D.mix(c1, 0xFFFFFF, 0.28f), Toon3D.mix(c2, c1, 0.3f), 0xFFFFFF, 0xFFFFFF);
        Toon3D.bands(-0.55f, 2.0f, 0.80f);
    }

    /** soft glow lines along the knots for the bloom pass */
    static void bloom(VertexConsumer buf, PoseStack.Pose pose, float[] kx, float[] ky, float[] kz,
                      int n, float w, int c1, float k) {
        // The glow color comes from c1 through light at 0.45k, so k (alpha or the fade factor)
        // dims it; each knot pair gets one soft line of widths 0.8w and 5.5w.
        int c = AnimeTechFx.light(c1, 0.45f * k);
        for (int i = 0; i + 1 < n; i++)
            AnimeTechFx.softLine(buf, pose, kx[i], ky[i], kz[i], kx[i + 1], ky[i + 1], kz[i + 1],
                    w * 0.8f, w * 5.5f, c);
    }

    /** ground/impact contact patch — a flat glow disc at the flash's base, fading outward */
    static void groundGlow(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z,
                           float r, int c1, float k) {
        // Twenty wedges of π/10 cover the full circle. Each emits a quad whose two inner vertices
        // sit at the centre, forming a triangle colored cIn at the centre and cOut at the rim, so
        // the disc fades outward.
        float step = (float) Math.PI / 10f;
        int cIn = AnimeTechFx.light(Toon3D.mix(c1, 0xFFFFFF, 0.4f), 0.75f * k);
        int cOut = AnimeTechFx.light(c1, 0f);
        for (int i = 0; i < 20; i++) {
            float a = i * step, b = a + step;
            buf.addVertex(pose, x, y, z).setColor(cIn);
            buf.addVertex(pose, x, y, z).setColor(cIn);
            buf.addVertex(pose, x + Mth.cos(b) * r, y, z + Mth.sin(b) * r).setColor(cOut);
            buf.addVertex(pose, x + Mth.cos(a) * r, y, z + Mth.sin(a) * r).setColor(cOut);
        }
    }

    /** a jagged anime lightning beam along the given points */
    public static void path(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 cam,
                            List<Vec3> pts, double w, int c1, int c2, float alpha) {
        // Alpha at or below 0.12 draws nothing, and a single point has no segment.
        if (alpha <= 0.12f || pts.size() < 2) return;
        int n = Math.min(13, pts.size()); // cap the knots (= tube load), sampling along the path
        float[] kx = new float[n], ky = new float[n], kz = new float[n];
        for (int i = 0; i < n; i++) {
            // Integer index i × (size − 1) / (n − 1) spreads samples with first and last included;
            // e.g. 25 points and n = 13 take indices 0, 2, …, 24.
            Vec3 p = pts.get(i * (pts.size() - 1) / (n - 1)).subtract(cam);
            kx[i] = (float) p.x;
            ky[i] = (float) p.y;
            kz[i] = (float) p.z;
        }
        // Width runs from 0.45w at alpha 0 to w at alpha 1; alpha 0.5 gives 0.725w.
        float ww = (float) w * (0.45f + 0.55f * alpha);
        // layout seed from the path's middle point
        int seed = (int) (pts.get(n / 2).x * 31 + pts.get(n / 2).z * 17 + pts.get(n / 2).y * 7);
        // The knot arrays are fresh per call and captured by both lambdas, which may run after
        // this method returns.
        out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
            long t0 = System.nanoTime();
            Toon3D.begin(pose);
            paint(c1, c2);
            // Paint pass first, then ink is set from inkWidth at the middle knot plus 0.2 ww and
            // the same knots and seed are redrawn as the hull; ink goes back to 0 afterwards.
            bolt(buf, pose, kx, ky, kz, n, ww, seed, 0.85f, false);
            Toon3D.ink(Toon3D.inkWidth(kx[n / 2], ky[n / 2], kz[n / 2], 1.4f) + ww * 0.2f, BOLT_INK);
            bolt(buf, pose, kx, ky, kz, n, ww, seed, 0.85f, true);
            Toon3D.ink(0f);
            AnimeTech3D.spent(t0);
        });
        FxRender.afterTerrain(out, ps, Toon3D.GLOW, (pose, buf) -> {
            AnimeTechFx.basis();
            bloom(buf, pose, kx, ky, kz, n, ww, c1, alpha);
        });
    }

    // ══════════ CUED STRIKES — fire-and-forget lightning bolts ══════════
    private static final class Cue {
        double ax, ay, az, bx, by, bz; // strike terminal points, world space
        int color;                      // theme accent (0xRRGGBB)
        int seed;                       // deterministic "animation" identity, bumped per cue
        float jag, life;                // bolt kink amplitude (blocks); lifetime in seconds
        long born;                      // nanoTime at cue
        double ground = Double.NaN;     // ground height under the bolt's lower end (world Y), NaN if none
    }

    /**
     * LIVE keeps cue order, so its first entry is the oldest; FREE holds expired cues for reuse.
     */
    private static final ArrayList<Cue> LIVE = new ArrayList<>();
    private static final ArrayList<Cue> FREE = new ArrayList<>();
    /**
     * Pre-incremented and multiplied by 7919, so consecutive cues get seed bases 7919 apart,
     * starting at 7919.
     */
    private static int seq;

    /** queues a bolt from a to b; once 48 are live the oldest one is recycled */
    public static void cue(Vec3 a, Vec3 b, int color, float jag, int lifeTicks) {
        // Free cues are reused first; a new object is made only while fewer than 48 exist in
        // total, so LIVE never exceeds 48, and at 48 the oldest strike is cut short and reused.
        Cue c = FREE.isEmpty() ? (LIVE.size() >= 48 ? LIVE.removeFirst() : new Cue()) : FREE.removeLast();
        c.ax = a.x;
        c.ay = a.y;
        c.az = a.z;
        c.bx = b.x;
        c.by = b.y;
        c.bz = b.z;
        c.color = color;
        // Kink amplitude has a 0.2-block floor; life converts ticks at 20 per second with a 3-tick
        // minimum, so 10 ticks give 0.5 s.
        c.jag = Math.max(0.2f, jag);
        c.life = Math.max(3, lifeTicks) / 20f;
        c.born = System.nanoTime();
        c.seed = ++seq * 7919;
        // A recycled cue may still carry the previous strike's ground height.
        c.ground = Double.NaN;
        ClientLevel level = Minecraft.getInstance().level;
        Vec3 low = a.y < b.y ? a : b;
        if (level != null) {
            // look up to two blocks below the lower end for solid ground to glow on
            for (int d = 0; d <= 2; d++) {
                BlockPos bp = BlockPos.containing(low.x, low.y - d - 0.05, low.z);
                if (!level.getBlockState(bp).getCollisionShape(level, bp).isEmpty()) {
                    c.ground = bp.getY() + 1.02;
                    break;
                }
            }
        }
        LIVE.add(c);
    }

    /**
     * Twelve slots match the largest count kinks returns; amberBody uses five.
     */
    private static final float[] KX = new float[12], KY = new float[12], KZ = new float[12];

    /** draws every live strike and its bloom; expired strikes go back to the free pool */
    static void submit(SubmitCustomGeometryEvent event) {
        if (LIVE.isEmpty()) return;
        long now = System.nanoTime();
        // removeIf moves each expired cue to FREE as it drops it; a single now serves expiry and
        // both drawing passes, so they agree on every t.
        LIVE.removeIf(c -> { boolean dead = (now - c.born) / 1e9f >= c.life; if (dead) FREE.add(c); return dead; });
        if (LIVE.isEmpty()) return;
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        // The lambdas capture this snapshot, so later cue calls changing LIVE do not alter what is
        // drawn.
        Cue[] all = LIVE.toArray(new Cue[0]);
        SubmitNodeCollector out = event.getSubmitNodeCollector();
        PoseStack ps = event.getPoseStack();
        out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
            long t0 = System.nanoTime();
            Toon3D.begin(pose);
            // KX/KY/KZ are refilled per cue right before drawing, and the glow lambda calls kinks
            // again instead of relying on rows left by this pass.
            for (Cue c : all) {
                float t = Mth.clamp((now - c.born) / 1e9f / c.life, 0f, 1f);
                int n = kinks(c, t, cam);
                if (n < 2) continue;
                float w = width(c, t);
                int c2 = Toon3D.mix(c.color, 0x2A0A60, 0.45f);
                paint(c.color, c2);
                // The previous cue left ink set for its hull, so it is cleared before each painted
                // pass.
                Toon3D.ink(0f);
                // Adding frame(c, t) re-forks twigs and kinks in 3-tick steps and holds them fixed
                // between steps.
                bolt(buf, pose, KX, KY, KZ, n, w, c.seed + frame(c, t), 0.8f, false);
                Toon3D.ink(Toon3D.inkWidth(KX[n / 2], KY[n / 2], KZ[n / 2], 1.4f) + w * 0.2f, BOLT_INK);
                bolt(buf, pose, KX, KY, KZ, n, w, c.seed + frame(c, t), 0.8f, true);
            }
            Toon3D.ink(0f);
            AnimeTech3D.spent(t0);
        });
        FxRender.afterTerrain(out, ps, Toon3D.GLOW, (pose, buf) -> {
            AnimeTechFx.basis();
            for (Cue c : all) {
                float t = Mth.clamp((now - c.born) / 1e9f / c.life, 0f, 1f);
                int n = kinks(c, t, cam);
                if (n < 2) continue;
                // Bloom stays full for the first 60% of life, then falls linearly to 0; t = 0.8
                // gives k = 0.5.
                float k = t < 0.6f ? 1f : (1f - t) / 0.4f;
                bloom(buf, pose, KX, KY, KZ, n, width(c, t), c.color, k);
                if (!Double.isNaN(c.ground)) { // contact patch under the flash
                    // the glow sits under whichever end is lower
                    boolean bLow = c.by < c.ay;
                    groundGlow(buf, pose, (float) ((bLow ? c.bx : c.ax) - cam.x), (float) (c.ground - cam.y),
                            (float) ((bLow ? c.bz : c.az) - cam.z), 0.8f + c.jag * 1.2f, c.color, k);
                }
            }
        });
    }

    /** stepped seed offset: the fork re-forks every 3 ticks of the strike's life */
    private static int frame(Cue c, float t) { return (int) (t * c.life * 20f / 3f) * 97; }

    /**
     * Width is 2% of strike length clamped to [0.07, 0.24] (length 5 gives 0.1, length 20 caps at
     * 0.24); after 60% of life it shrinks linearly to 0.45 of that at t = 1.
     */
    private static float width(Cue c, float t) {
        double len = Math.sqrt((c.bx - c.ax) * (c.bx - c.ax) + (c.by - c.ay) * (c.by - c.ay)
                + (c.bz - c.az) * (c.bz - c.az));
        return (float) Mth.clamp(len * 0.020, 0.07, 0.24) * (t < 0.6f ? 1f : 0.45f + 0.55f * (1f - t) / 0.4f);
    }

    /** builds the kink path into KX/KY/KZ (camera-relative) and returns the knot count */
    private static int kinks(Cue c, float t, Vec3 cam) {
        float x = (float) (c.ax - cam.x), y = (float) (c.ay - cam.y), z = (float) (c.az - cam.z);
        float dx = (float) (c.bx - c.ax), dy = (float) (c.by - c.ay), dz = (float) (c.bz - c.az);
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // Strikes under 0.05 blocks return 0 knots, which callers skip.
        if (len < 0.05f) return 0;
        int fr = frame(c, t);
        int sd = c.seed + fr;
        // Roughly one knot per 1.1 blocks plus 3, clamped to 4..12 to fit KX; length 2 gives 4,
        // length 10 gives 12. Amplitude is capped at 24% of the length so short strikes stay
        // narrow.
        int n = Mth.clamp((int) (len / 1.1f) + 3, 4, 12);
        float amp = Math.min(len * 0.24f, c.jag * 0.9f + 0.12f);
        // axis perp basis p (and q = axis × p)
        AnimeTech3D.perp(dx / len, dy / len, dz / len);
        float px = AnimeTech3D.P[0], py = AnimeTech3D.P[1], pz = AnimeTech3D.P[2];
        // Dividing by len normalizes the raw axis in the cross product; p and q then span the
        // plane across the strike.
        float qx = (dy * pz - dz * py) / len, qy = (dz * px - dx * pz) / len, qz = (dx * py - dy * px) / len;
        // spin turns every knot's offset within that plane, so each step's bolt bends another way.
        float spin = AnimeTechFx.hash(sd * 7) * (float) (2 * Math.PI);
        for (int i = 0; i < n; i++) {
            // End knots sit exactly on a and b; interior knots shift by (hash − 0.5) × 0.6 of a
            // knot spacing.
            float f = (i == 0 || i == n - 1) ? i / (n - 1f) : (i + (AnimeTechFx.hash(sd * 31 + i) - 0.5f) * 0.6f) / (n - 1f);
            // Offsets alternate sign, scale amp by 0.45 + 0.55 × hash, and taper by sin(πf), which
            // is 0 at the ends and 1 mid-strike.
            float side = (i == 0 || i == n - 1) ? 0f
                    : (i % 2 == 0 ? 1 : -1) * amp * (0.45f + 0.55f * AnimeTechFx.hash(sd * 17 + i * 3))
                    * Mth.sin((float) Math.PI * f);
            float a = spin + (AnimeTechFx.hash(sd * 13 + i) - 0.5f) * 1.2f;
            // Angle a, spin plus (hash − 0.5) × 1.2 radians, splits side into its p and q
            // components.
            float j = Mth.cos(a) * side, kk = Mth.sin(a) * side;
            KX[i] = x + dx * f + px * j + qx * kk;
            KY[i] = y + dy * f + py * j + qy * kk;
            KZ[i] = z + dz * f + pz * j + qz * kk;
        }
        return n;
    }

    // ══════════════════ ⚡ AMBER BODY — plasma coursing a HELD body ══════════════════
    /** cursed-energy plasma: re-forked micro-bolts arcing around the body's center */
    public static void amberBody(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 cam, Vec3 c, double h,
                                 int color, float on, float time) {
        if (on <= 0.12f) return;
        Vec3 r = c.subtract(cam);
        float x = (float) r.x, y = (float) r.y, z = (float) r.z, hh = (float) h;
        int frame = (int) (time * 0.35f); // stepped forking, frozen between steps
        // Width runs from 0.025 at on 0 to 0.05 at on 1.
        float w = 0.05f * (0.5f + 0.5f * on);
        out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
            long t0 = System.nanoTime();
            Toon3D.begin(pose);
            // Both passes rebuild the six arcs from the same seeds, so the pass-1 hull matches the
            // pass-0 paint.
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 0) paint(color, Toon3D.mix(color, 0x2A0A60, 0.45f));
                else Toon3D.ink(Toon3D.inkWidth(x, y, z, 0.9f), BOLT_INK);
                for (int k = 0; k < 6; k++) {
                    int sd = frame * 131 + k * 17;
                    float a0 = AnimeTechFx.hash(sd) * (float) (2 * Math.PI);
                    // An arc sweeps 0.8 + 1.2 × hash radians from a0 in a seeded direction, climbs
                    // (hash − 0.5) × 0.7hh from h0, and sits at 0.32 + 0.12 × hash of hh from the
                    // center with (hash − 0.5) × 0.12hh vertical jitter.
                    float a1 = a0 + (0.8f + 1.2f * AnimeTechFx.hash(sd + 1)) * (AnimeTechFx.hash(sd + 2) < 0.5f ? 1 : -1);
                    float h0 = (AnimeTechFx.hash(sd + 3) - 0.5f) * hh * 0.9f;
                    float h1 = h0 + (AnimeTechFx.hash(sd + 4) - 0.5f) * hh * 0.7f;
                    int n = 5;
                    for (int i = 0; i < n; i++) {
                        float f = i / (n - 1f);
                        float a = Mth.lerp(f, a0, a1), rr = hh * (0.32f + 0.12f * AnimeTechFx.hash(sd + 10 + i));
                        KX[i] = x + Mth.cos(a) * rr;
                        KY[i] = y + Mth.lerp(f, h0, h1) + (AnimeTechFx.hash(sd + 20 + i) - 0.5f) * hh * 0.12f;
                        KZ[i] = z + Mth.sin(a) * rr;
                    }
                    // Threshold 0.5 sits below the 0.8 of strikes and 0.85 of beams, so fewer
                    // knots sprout twigs.
                    bolt(buf, pose, KX, KY, KZ, n, w, sd, 0.5f, pass == 1);
                }
            }
            Toon3D.ink(0f);
            AnimeTech3D.spent(t0);
        });
        FxRender.afterTerrain(out, ps, Toon3D.GLOW, (pose, buf) -> {
            AnimeTechFx.basis();
            // The ring spans 0.45hh to 0.78hh around the center in 40 segments, colored
            // light(color, 0) and light(color, 0.4 × on).
            AnimeTechFx.ring(buf, pose, x, y, z, hh * 0.45f, hh * 0.78f, 40,
                    AnimeTechFx.light(color, 0f), AnimeTechFx.light(color, 0.4f * on), 0f, 0f);
        });
    }

    /**
     * Only static members exist; the private constructor blocks instances.
     */
    private AnimeBolt3D() {}
}
