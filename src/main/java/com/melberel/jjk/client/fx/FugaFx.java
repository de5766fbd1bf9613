/*
 * Draws the client-side effects of a fire bow technique in three stages. charge runs in two phases
 * split at tick BOW: first a flame at the drawing hand with a swing trail, then a bow of flame
 * strings, an arrow shaft and an arrowhead between both hands. piece draws a launched shot, either
 * as an arrow in flight with spiral trails or as a mushroom-shaped explosion. AnimeStyle's FIRE
 * setting picks one of two renderers for each stage. One queues toon tubes, balls, rings and glows
 * into the shared TOON batch and flushes it at the end of charge or piece. The other emits cubes,
 * discs and sprites through BlockFx. TOON.begin has to run first in both entry points, because the
 * helpers read TOON.cam. Trail history for each entity is kept in TRAILS between frames.
 */
package com.melberel.jjk.client.fx;

import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.technique.shrine.ShrineTechnique;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

public final class FugaFx {

    /**
     * Base palette for the toon branch. INK is the outline colour passed to each ink() call.
     */
    static final int YEL = 0xFFD640, ORA = 0xFF9420, DEEP = 0xE8580E, PALE = 0xFFF4B8, INK = 0x4A1206;

    /**
     * Paint sets handed whole to ToonBatch shapes. The explosion picks among HOT, FLAME, CHAR and
     * SMOKE as its lumps cool.
     */
    static final int[] FLAME = {ORA, DEEP, PALE, YEL};
    static final int[] HOT = {YEL, ORA, 0xFFFFFF, PALE};
    static final int[] EMBER = {0xFF7A18, 0xC0380A, 0xFFE080, -1};
    static final int[] WHITE = {0xFFFFFF, 0xFFE8A0, 0xFFFFFF, -1};
    static final int[] ROCK = {0x5C4C44, 0x2C2220, 0x8A7A70, -1};
    static final int[] SMOKE = {0x8A8282, 0x5A5252, 0xB4AEAE, -1};
    static final int[] CHAR = {0xB8320C, 0x6A1A08, 0xF07020, -1};

    /**
     * Charge tick at which the hand-flame phase ends and the bow phase begins. Trail points keep
     * being added until BOW + 4, and hand 0 follows fugaHand only while t is below BOW.
     */
    static final float BOW = 24f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Counters that go up once per rendered frame of each branch. Nothing in this class reads
     * them.
     */
    public static int bowFrames, bowVoxelFrames, flights, blasts;
    /**
     * Written only in the bow phase of charge: the distance between the two hands and the two hand
     * positions from the latest frame.
     */
    public static double lastSpan;
    public static Vec3 lastR = Vec3.ZERO, lastF = Vec3.ZERO;

    /**
     * Shared batch. begin() in charge and piece sets the camera and time, and flush() submits the
     * queued shapes, in anime mode only.
     */
    private static final ToonBatch TOON = new ToonBatch();
    private static final float TOON_ROLL = 0.6f;

    private static float hashUnit(int seed) {
        return AnimeTechFx.hash(seed);
    }

    /**
     * Halves the tick time so that hashed jitter changes every two ticks. For example, times 10.0
     * to 11.9 all give frame 5.
     */
    private static int frame(float time) {
        return (int) (time * 0.5f);
    }

    /**
     * For each entity id, a queue of {dx, dy, dz, nanoTime} offsets from the feet, oldest first.
     * An entry expires after TRAIL_NS, 0.65 seconds of wall-clock time.
     */
    private static final Map<Integer, ArrayDeque<double[]>> TRAILS = new HashMap<>();
    private static final long TRAIL_NS = 650_000_000L;

    /**
     * Returns the world position of hand 0 (the drawing hand, which sets the nock and grip) or
     * hand 1 (the bow hand, which sets the front). In third person a HandFlames fist position wins
     * when present. Otherwise fixed offsets from the eye along the look and side vectors are used.
     * First person skips the fist lookup and uses its own offsets, which sit closer to the view.
     */
    static Vec3 hand(LivingEntity e, int hand, float t, float pt, boolean fp) {
        Vec3 f = fp ? null : HandFlames.fist(e.getId(), hand);
        if (f != null) return f;
        Vec3 look = e.getViewVector(pt);
        Vec3 eye = e.getEyePosition(pt);
        // Mirror of BlockFx.side, so that hand 1 sits on the opposite side from hand 0.
        Vec3 side = BlockFx.side(look).scale(-1);
        if (fp)
            return hand == 0
                    ? eye.add(look.scale(0.45)).add(BlockFx.side(look).scale(0.30)).add(0, -0.38, 0)
                    : eye.add(look.scale(0.80)).add(side.scale(0.10)).add(0, -0.30, 0);
        // Reached only in third person with no fist position. During the flame phase, hand 0
        // follows the technique's animated hand path, sampled at the whole tick.
        if (hand == 0 && t < BOW)
            return ShrineTechnique.fugaHand(e, (int) t);
        return hand == 0
                ? eye.add(look.scale(0.30)).add(BlockFx.side(look).scale(0.05)).add(0, -0.32, 0)
                : eye.add(look.scale(0.72)).add(side.scale(0.18)).add(0, -0.30, 0);
    }

    // Hand positions are stored relative to the feet, so the trail moves along with the entity.
    private static ArrayDeque<double[]> trail(LivingEntity e, Vec3 hand, float pt, boolean add) {
        // The queue is created on first use for each entity id.
        ArrayDeque<double[]> q = TRAILS.computeIfAbsent(e.getId(), k -> new ArrayDeque<>());
        long now = System.nanoTime();
        while (!q.isEmpty() && now - q.peekFirst()[3] > TRAIL_NS) q.removeFirst();
        Vec3 feet = e.getPosition(pt);
        if (add) {
            double[] last = q.peekLast();
            double dx = hand.x - feet.x, dy = hand.y - feet.y, dz = hand.z - feet.z;
            // A point is appended only if it moved more than 0.04 blocks (0.0016 squared) from the
            // last stored offset. This keeps a still hand from filling the queue with duplicates,
            // and the queue is capped at 80 entries.
            if (last == null || (last[0] - dx) * (last[0] - dx) + (last[1] - dy) * (last[1] - dy)
                    + (last[2] - dz) * (last[2] - dz) > 0.0016) {
                q.addLast(new double[]{dx, dy, dz, now});
                if (q.size() > 80) q.removeFirst();
            }
        }
        // Once more than 32 entities hold trails, every queue except this entity's is discarded.
        if (TRAILS.size() > 32)
            TRAILS.keySet().removeIf(k -> k != e.getId());
        return q;
    }

    // Rebuilds the trail newest-first, drifting older points outward and up, then resamples it by arc length.
    private static int resample(ArrayDeque<double[]> q, Vec3 feet, Vec3[] out, int max) {
        // With fewer than two points there is no segment to sample, so the result is 0 and the
        // caller draws nothing.
        int m = q.size();
        if (m < 2) return 0;
        Vec3[] raw = new Vec3[m];
        int i = m;
        long now = System.nanoTime();
        // The queue iterates oldest first while i counts down, so raw[0] is the newest point. Each
        // point drifts away from the feet axis at 1.7 blocks per second and rises at 0.6 blocks
        // per second, with a sine wobble of ±0.05. For example, a point 0.5 seconds old has moved
        // 0.85 outward and 0.3 up.
        for (double[] p : q) {
            double age = (now - p[3]) / 1e9;
            double hl = Math.sqrt(p[0] * p[0] + p[2] * p[2]);
            // A point directly above the feet has no horizontal direction, so it gets no outward
            // drift instead of dividing by zero.
            double ox = hl < 1e-3 ? 0 : p[0] / hl, oz = hl < 1e-3 ? 0 : p[2] / hl;
            raw[--i] = feet.add(p[0] + ox * age * 1.7, p[1] + age * 0.6 + Math.sin(age * 9 + i) * 0.05,
                    p[2] + oz * age * 1.7);
        }
        // acc[k] holds the arc length from the newest point to point k, so acc[m - 1] is the whole
        // length.
        double[] acc = new double[m];
        for (int k = 1; k < m; k++) acc[k] = acc[k - 1] + raw[k].distanceTo(raw[k - 1]);
        double total = acc[m - 1];
        // A trail shorter than 0.05 blocks is treated as empty.
        if (total < 0.05) return 0;
        // Roughly one sample every 0.06 blocks, at least 2 and at most max. A 1.2 block trail
        // gives 20 samples, and a 3 block trail gives 50, capped to 28 by charge.
        int n = Math.min(max, Math.max(2, (int) (total / 0.06)));
        // The samples s rise steadily, so the segment index k only ever moves forward. A
        // zero-length segment returns its start point instead of dividing by zero.
        for (int j = 0, k = 1; j < n; j++) {
            double s = total * j / (n - 1);
            while (k < m - 1 && acc[k] < s) k++;
            double seg = acc[k] - acc[k - 1];
            out[j] = raw[k - 1].lerp(raw[k], seg < 1e-6 ? 0 : (s - acc[k - 1]) / seg);
        }
        return n;
    }

    /**
     * Builds a frame (u, v) perpendicular to the tangent t. u is taken from t's horizontal part
     * unless t is nearly vertical. The result is the angle, within that frame, of t × toCam, the
     * direction that is perpendicular both to the axis and to the view ray. When the camera lies
     * along the axis that cross product vanishes, and the result is 0.
     */
    static float rollFacing(Vec3 t, Vec3 toCam) {
        Vec3 u = Math.abs(t.y) < 0.9 ? new Vec3(-t.z, 0, t.x) : new Vec3(0, t.z, -t.y);
        u = u.normalize();
        Vec3 v = t.cross(u);
        Vec3 wide = t.cross(toCam);
        if (wide.lengthSqr() < 1e-8) return 0;
        return (float) Math.atan2(wide.dot(v), wide.dot(u));
    }

    /**
     * prog, the charge fraction, is scaled to t in ticks, with 1.0 giving 60. fp holds only when
     * this entity is the camera and the view is first person. time is the game time wrapped at
     * 24000 plus the partial tick, and it drives every animation below.
     */
    static void charge(Minecraft mc, LivingEntity e, float prog, float pt,
                       Vec3 cam, SubmitCustomGeometryEvent ev) {
        boolean anime = AnimeStyle.on(AnimeStyle.Category.FIRE);
        boolean fp = e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        float t = prog * 60f;
        float time = (mc.level.getGameTime() % 24000L) + pt;
        Vec3 r = hand(e, 0, t, pt, fp);
        // Points are added until 4 ticks after the bow appears, so the swing finishes smoothly.
        // Clearing at t < 1 keeps a new charge from picking up the previous trail.
        ArrayDeque<double[]> q = trail(e, r, pt, t < BOW + 4);
        if (t < 1) q.clear();
        TOON.begin(cam, time);

        Vec3[] pts = new Vec3[40];
        // First person draws no trail. The 40-slot buffer holds the at most 28 samples, and a
        // curve needs at least 3 points.
        int n = fp ? 0 : resample(q, e.getPosition(pt), pts, 28);
        if (n >= 3)
            if (anime) swingRibbon(pts, n, time, e.getId());
            else swingVoxels(pts, n, time, e.getId());

        if (t < BOW) {
            // k halves the flame in first person, where it sits near the camera.
            float k = fp ? 0.5f : 1f;
            // The toon flame grows from 0.30 to 0.55 over the first 10 ticks, so t = 5 gives 0.425
            // before k is applied.
            if (anime) handFlame(r, (0.30f + 0.25f * Math.min(1, t / 10)) * k, time, e.getId());
            else {
                BlockFx.flame(r.subtract(0, 0.08 * k, 0), 0.10 * k, 0.45 * k, 0.055 * k, 9,
                        e.getId() * 7919L, 0.9f);
                if (!fp) BlockFx.fireSprite(r.subtract(0, 0.22, 0), 0.4 + 0.015 * t, 0.55 + 0.025 * t);
            }
        } else {
            // form eases in over the 7 ticks after BOW. draw rises linearly over 30 ticks,
            // reaching 0.5 at t = 39 and 1 at t = 54.
            float form = BlockFx.ease((t - BOW) / 7);
            float draw = Mth.clamp((t - BOW) / 30, 0, 1);
            Vec3 f = hand(e, 1, t, pt, fp);
            Vec3 look = e.getViewVector(pt);
            lastSpan = f.distanceTo(r); lastR = r; lastF = f;
            Rig g = rig(e, r, f, look, form, draw, fp, pt);
            if (anime) { bowFrames++; bow(e, g, form, draw, time, fp); }
            else { bowVoxelFrames++; bowVoxels(e, g, form, draw, time, fp); }
        }
        if (anime) TOON.flush(ev.getSubmitNodeCollector(), ev.getPoseStack());
    }

    /**
     * nock is where the strings meet at the back, front is where they start at the bow hand, and
     * tip is the arrow point. dir is the arrow axis, grip is the drawing hand that the link tube
     * reaches from, and k is the overall scale: 0.55 in first person and 1 otherwise.
     */
    private record Rig(Vec3 nock, Vec3 front, Vec3 tip, Vec3 dir, Vec3 grip, float k) {
    }

    /**
     * First person uses a fixed rig relative to the camera. In third person the nock sits behind
     * the bow hand by how far that hand leads the other along the look vector, plus 0.14, clamped
     * to 0.30 to 0.80. With the hands 0.4 apart along the look, back is 0.54. The tip extends past
     * the front by (0.42 + 0.7 × draw) × form.
     */
    private static Rig rig(LivingEntity e, Vec3 r, Vec3 f, Vec3 look, float form, float draw, boolean fp, float pt) {
        if (fp) {
            Vec3 eye = e.getEyePosition(pt);
            Vec3 right = BlockFx.side(look), up = right.cross(look);
            Vec3 nock = eye.add(look.scale(0.50)).add(right.scale(0.10)).subtract(up.scale(0.28));
            Vec3 dir = look;
            Vec3 front = nock.add(dir.scale(0.75));
            return new Rig(nock, front, front.add(dir.scale((0.28 + 0.5 * draw) * form)), dir, nock, 0.55f);
        }
        double back = Mth.clamp(f.subtract(r).dot(look) + 0.14, 0.30, 0.80);
        return new Rig(f.subtract(look.scale(back)), f, f.add(look.scale((0.42 + 0.7 * draw) * form)), look, r, 1f);
    }

    /**
     * Fills out and wid with 16 points for limb k (0 upper, 1 lower and 0.92 as long) and returns
     * 16, so the buffers need at least 16 slots. Each limb runs from its tip, offset from front
     * along up by reach and slightly behind it, back to the nock. A travelling sine ripple along
     * side and a bulge along up both vanish at the two ends.
     */
    private static int string(int k, Rig g, float form, float draw, float time, Vec3[] out, float[] wid) {
        Vec3 look = g.dir;
        // World up with its component along dir removed. When aiming straight up or down this
        // degenerates, so BlockFx.side(dir) is used instead.
        Vec3 up = UP.subtract(look.scale(UP.dot(look)));
        up = up.lengthSqr() < 1e-4 ? BlockFx.side(look) : up.normalize();
        Vec3 side = look.cross(up).normalize();
        double reach = (0.30 + 0.10 * draw) * form * g.k;
        Vec3 tip = g.front.add(up.scale(k == 0 ? reach : -reach * 0.92)).subtract(look.scale(0.05 * g.k));
        Vec3 d = g.nock.subtract(tip);
        int n = 16;
        for (int i = 0; i < n; i++) {
            double s = i / (n - 1.0);
            double ripple = Math.sin(s * 9 - time * 0.8 + k * 2) * 0.035 * Math.sin(Math.PI * s) * form * g.k;
            double give = Math.sin(Math.PI * s) * 0.06 * form * g.k;
            out[i] = tip.add(d.scale(s)).add(side.scale(ripple)).add(up.scale(k == 0 ? give : -give));
            // Width is 0.020 at both ends and peaks at 0.085 near s ≈ 0.45. min(1, 1.1 × s) makes
            // the last ~9% fall back to the base width, all scaled by form × k.
            wid[i] = (float) ((0.020 + 0.065 * Math.sin(Math.PI * Math.min(1, s * 1.1))) * form * g.k);
        }
        return n;
    }

    /**
     * Draws the toon bow: two jittered strings with a flame tongue at each limb tip, a link tube
     * from the grip to the nock in third person, and the arrow shaft. The head is two crossed
     * blades with a glow and four trailing tongues, followed by a helix around the bow arm, rising
     * embers and a centre glow.
     */
    private static void bow(LivingEntity e, Rig g, float form, float draw, float time, boolean fp) {
        int fr = frame(time), id = e.getId();
        float k = g.k;
        Vec3[] pts = new Vec3[40];
        float[] wid = new float[40];

        for (int sk = 0; sk < 2; sk++) {
            int n = string(sk, g, form, draw, time, pts, wid);
            // Width jitter of 0.78 to 1.22 per point, re-rolled every frame step so the strings
            // flicker.
            for (int i = 0; i < n; i++) wid[i] *= 0.78f + 0.44f * hashUnit(fr * 31 + i * 7 + id + sk * 50);
            TOON.tube(pts, wid, n, 0.35f, FLAME).twist(1.6f).roll(TOON_ROLL)
                    .wob(0.008f, 7, id + sk).ink(0.8f, INK);
            // The tongue points away from the front and partly backward, so the limb tips flare
            // outward.
            Vec3 out = pts[0].subtract(g.front).normalize();
            tongue(pts[0], out.add(g.dir.scale(-0.5)), (0.16f + 0.12f * hashUnit(fr * 7 + sk)) * form * k,
                    0.045f * form * k, time, id * 13 + sk, FLAME);
        }

        // The link is skipped when the hands are within 0.12 blocks of each other, where it would
        // collapse into a point.
        if (!fp && g.grip.distanceTo(g.nock) > 0.12) {
            Vec3[] lp = {g.grip, g.grip.lerp(g.nock, 0.5).add(0, 0.05, 0), g.nock};
            TOON.tube(lp, new float[]{0.05f * form, 0.035f * form, 0.02f * form}, 3, 0.5f, FLAME)
                    .ink(0.7f, INK);
        }

        Vec3 ax = g.tip.subtract(g.nock);
        double len = ax.length();
        if (len > 0.1) {
            Vec3 dir = ax.scale(1 / len);
            int m = 12;
            Vec3[] sp = new Vec3[m];
            float[] sr = new float[m];
            for (int i = 0; i < m; i++) {
                // The shaft covers only 82% of the nock-to-tip distance, leaving the rest for the
                // blades.
                sp[i] = g.nock.add(ax.scale(i / (m - 1.0) * 0.82));
                sr[i] = (0.026f + 0.020f * (i / (m - 1f))) * k * form * (0.85f + 0.3f * hashUnit(fr * 5 + i));
            }
            TOON.tube(sp, sr, m, 1, HOT).sides(6).ink(0.8f, INK);

            Vec3 toCam = TOON.cam.subtract(g.tip);
            double hl = (0.36 + 0.36 * draw) * form * k, hw = (0.17 + 0.16 * draw) * form * k;
            // Two blades, the second rotated by a quarter turn and narrower (0.55 × half-width,
            // 0.85 × length), so the head reads as a cross from any angle. Both end at g.tip
            // because each base is the tip minus its own length.
            blade(g.tip.subtract(dir.scale(hl)), dir, hl, hw, rollFacing(dir, toCam), FLAME, fr, id);
            blade(g.tip.subtract(dir.scale(hl * 0.85)), dir, hl * 0.85, hw * 0.55,
                    rollFacing(dir, toCam) + (float) (Math.PI / 2), FLAME, fr + 3, id + 5);
            TOON.glow(g.tip.subtract(dir.scale(hl * 0.4)),
                    (float) (0.45 + 0.3 * draw) * k, 0xFF8A20, 0.35f * form);

            Vec3 su = BlockFx.side(dir), sv = dir.cross(su);
            for (int j = 0; j < 4; j++) {
                // Four tongues spaced a quarter turn apart, starting at 0.6 radians. Their roots
                // are staggered back from 0.75 to 1.2 head lengths, and they stream backward and
                // slightly up.
                double a = Math.PI * 2 * j / 4 + 0.6;
                Vec3 o = su.scale(Math.cos(a)).add(sv.scale(Math.sin(a)));
                Vec3 base = g.tip.subtract(dir.scale(hl * (0.75 + 0.15 * j))).add(o.scale(hw * 0.3));
                tongue(base, dir.scale(-1).add(o.scale(0.35)).add(0, 0.1, 0),
                        (float) ((0.32 + 0.22 * draw) * k * form * (0.8 + 0.4 * hashUnit(fr * 9 + j))),
                        (float) (hw * 0.45), time, id * 17 + j, j % 2 == 0 ? FLAME : HOT);
            }
        }

        if (!fp) {
            // A helix wraps the bow arm from a point 0.5 behind the front, making 1.6 turns (3.2π)
            // along it and spinning with time. Its radius is 0.10 ± 0.03, and its thickness
            // vanishes at both ends.
            Vec3 elbow = g.front.subtract(g.dir.scale(0.5)).add(0, 0.04, 0);
            Vec3 arm = g.front.subtract(elbow);
            Vec3 u = BlockFx.side(arm.normalize()), v = arm.normalize().cross(u);
            int m = 18;
            Vec3[] hp = new Vec3[m];
            float[] hr = new float[m];
            for (int i = 0; i < m; i++) {
                double s = i / (m - 1.0), a = s * Math.PI * 3.2 - time * 0.45;
                double rad = 0.10 + 0.03 * Math.sin(s * 9 + time * 0.3);
                hp[i] = elbow.add(arm.scale(s)).add(u.scale(Math.cos(a) * rad)).add(v.scale(Math.sin(a) * rad));
                hr[i] = (float) (0.026 * Math.sin(Math.PI * s) * form);
            }
            TOON.tube(hp, hr, m, 0.5f, FLAME).ink(0.7f, INK);
        }

        // Each ember's phase ph cycles from 0 to 1. The ember starts at a hashed point between the
        // nock and tip, rises 0.9 × k, and shrinks to nothing as ph reaches 1. There are 5 embers
        // in first person and 10 otherwise.
        for (int j = 0; j < (fp ? 5 : 10); j++) {
            float ph = AnimeTechFx.fract(time * 0.03f + hashUnit(j * 11 + id));
            Vec3 b = g.nock.lerp(g.tip, hashUnit(j * 3 + id)).add(0, (hashUnit(j * 13) - 0.5) * 0.4 * k, 0);
            Vec3 p = b.add((hashUnit(j * 5) - 0.5) * 0.3 * k, ph * 0.9 * k, (hashUnit(j * 9) - 0.5) * 0.3 * k);
            TOON.rock(p, 0.022f * k * (1 - ph) * form, time * 0.2f + j, id + j, EMBER).ink(0, INK);
        }
        TOON.glow(g.nock.lerp(g.front, 0.5), 0.7f * k, 0xFF6A10, 0.25f * form);
    }

    /**
     * A seven-point tapering flame tongue. Calls with length under 0.02 or width under 0.004 draw
     * nothing, so fading effects drop out cleanly. The root gets 20% extra width, and the last
     * radius is forced to 0 so the tube closes at a point.
     */
    private static void tongue(Vec3 base, Vec3 dir, float len, float w, float time, int seed, int[] paint) {
        if (len < 0.02f || w < 0.004f) return;
        dir = dir.normalize();
        Vec3 s = BlockFx.side(dir);
        int n = 7;
        Vec3[] p = new Vec3[n];
        float[] r = new float[n];
        // The sideways bend grows with the square of the distance along the tongue, up to ±0.35 of
        // its length at the tip.
        float sway = Mth.sin(time * 0.35f + seed) * 0.35f;
        for (int i = 0; i < n; i++) {
            float u = i / (n - 1f);
            p[i] = base.add(dir.scale(u * len)).add(s.scale(sway * u * u * len));
            r[i] = w * (1 - u) * (0.75f + 0.5f * hashUnit(frame(time) * 17 + seed * 5 + i))
                    + (i == 0 ? w * 0.2f : 0);
        }
        r[n - 1] = 0;
        TOON.tube(p, r, n, 0.45f, paint).roll(seed).ink(0.8f, INK);
    }

    /**
     * A blade is a 9-station tube along dir from base, shaped by the S positions and R radius
     * multiples: a wide barb at 0.07, notches after it, and a point at 1. Only the inner stations
     * are jittered (0.82 to 1.18), so the base and point stay fixed.
     */
    private static void blade(Vec3 base, Vec3 dir, double len, double half, float roll, int[] paint, int fr, int seed) {
        float[] S = {0, 0.07f, 0.20f, 0.30f, 0.42f, 0.56f, 0.72f, 0.86f, 1f};
        float[] R = {0.30f, 1.0f, 0.50f, 0.72f, 0.48f, 0.50f, 0.30f, 0.16f, 0.0f};
        int n = S.length;
        Vec3[] p = new Vec3[n];
        float[] r = new float[n];
        for (int i = 0; i < n; i++) {
            p[i] = base.add(dir.scale(S[i] * len));
            r[i] = (float) (R[i] * half
                    * (i == 0 || i == n - 1 ? 1 : 0.82f + 0.36f * hashUnit(fr * 13 + i * 3 + seed)));
        }
        TOON.tube(p, r, n, 0.2f, paint).roll(roll).sides(8).bands(-0.30f, 0.86f, 0.42f).ink(1f, INK);
    }

    /**
     * size 0.4 is the reference scale for the core ball, tongue width and glow. Four tongues lean
     * randomly around up from just below the hand, and the first is painted HOT.
     */
    private static void handFlame(Vec3 r, float size, float time, int id) {
        TOON.ball(r, 0.07f * size / 0.4f, HOT).ink(0.7f, INK);
        for (int j = 0; j < 4; j++) {
            Vec3 d = new Vec3((hashUnit(j * 3 + id) - 0.5) * 0.7, 1, (hashUnit(j * 5 + id) - 0.5) * 0.7);
            tongue(r.add((hashUnit(j + 7) - 0.5) * 0.08, -0.04, (hashUnit(j + 9) - 0.5) * 0.08), d,
                    size * (0.8f + 0.5f * hashUnit(frame(time) + j * 7)), 0.07f * size / 0.4f, time,
                    id * 7 + j, j == 0 ? HOT : FLAME);
        }
        TOON.glow(r, 0.8f * size / 0.4f, 0xFF7A18, 0.45f);
    }

    /**
     * The radius starts at about 0.17 at the newest point (0.06 + 0.16 × sin(π/4)). It peaks near
     * 0.19 at s = 0.25, then is scaled by √(1 − s) down to 0 at the oldest end, before per-frame
     * jitter.
     */
    private static void swingRibbon(Vec3[] pts, int n, float time, int id) {
        float[] r = new float[n];
        int fr = frame(time);
        for (int i = 0; i < n; i++) {
            float s = i / (n - 1f);
            r[i] = (float) ((0.06 + 0.16 * Math.sin(Math.PI * Math.min(1, 0.25 + s)))
                    * Math.pow(1 - s, 0.5) * (0.75 + 0.5 * hashUnit(fr * 19 + i * 3 + id)));
        }
        TOON.tube(pts, r, n, 0.3f, FLAME).twist(3).wob(0.01f, 6, id).ink(0.9f, INK);
    }

    /**
     * Places one cube per trail sample with a small hashed offset. Sizes shrink from 0.077 to
     * 0.012 and heat drops from 1 to 0.25 toward the old end. Every third sample in the first 70%
     * also gets a smaller ember cube on the opposite side of the offset.
     */
    private static void swingVoxels(Vec3[] pts, int n, float time, int id) {
        int fr = frame(time);
        for (int i = 0; i < n; i++) {
            float s = i / (n - 1f);
            Vec3 j = new Vec3(hashUnit(fr * 7 + i) - 0.5, hashUnit(fr * 11 + i) - 0.5,
                    hashUnit(fr * 13 + i) - 0.5).scale(0.05);
            BlockFx.cube(pts[i].add(j), 0.065 * Math.pow(1 - s, 0.6) + 0.012,
                    BlockFx.fire(1 - 0.75f * s), 1, -1);
            if (i % 3 == 0 && s < 0.7f)
                BlockFx.cube(pts[i].add(j.scale(-1.6)).add(0, 0.05, 0), 0.025 * (1 - s) + 0.008,
                        BlockFx.fire(0.95f - 0.6f * s), 1, -1);
        }
        // Adds n to the voxel tally, which may differ from the number of cubes actually emitted.
        voxelPieces(n);
    }

    /**
     * Voxel form of the bow with the same layout as bow. Each string segment is split into cubes
     * about 0.05 × k apart. Flame cubes are set on both sides only where the string is wider than
     * 0.025 × k, which is the thick middle.
     */
    private static void bowVoxels(LivingEntity e, Rig g, float form, float draw, float time, boolean fp) {
        int fr = frame(time), id = e.getId();
        float k = g.k;
        Vec3[] pts = new Vec3[40];
        float[] wid = new float[40];

        for (int sk = 0; sk < 2; sk++) {
            int n = string(sk, g, form, draw, time, pts, wid);
            for (int i = 0; i + 1 < n; i++) {
                Vec3 a = pts[i], b = pts[i + 1];
                Vec3 d = b.subtract(a);
                // For example, a 0.2 block segment at k = 1 gives 4 cubes. At least one cube is
                // emitted even for a very short segment.
                int steps = Math.max(1, (int) (d.length() / (0.05 * k)));
                Vec3 nrm = BlockFx.side(d.normalize());
                for (int s = 0; s < steps; s++) {
                    Vec3 c = a.add(d.scale((double) s / steps));
                    double w = wid[i];
                    BlockFx.cube(c, Math.max(0.01 * k, w * 0.32), BlockFx.fire(0.93f), 1, -1);
                    double off = w * (0.45 + 0.4 * hashUnit(fr * 23 + i * 5 + s));
                    if (w > 0.025 * k) {
                        BlockFx.cube(c.add(nrm.scale(off)).add(0, w * 0.3, 0), w * 0.22,
                                BlockFx.fire(0.66f + 0.1f * hashUnit(i + fr)), 1, -1);
                        BlockFx.cube(c.subtract(nrm.scale(off)).add(0, w * 0.5, 0), w * 0.2,
                                BlockFx.fire(0.60f + 0.1f * hashUnit(i * 3 + fr)), 1, -1);
                    }
                }
            }
            if (!fp)
                BlockFx.flame(pts[0], 0.04, 0.30 * form, 0.03, 4, id * 31L + sk, 1.1f);
        }

        if (!fp && g.grip.distanceTo(g.nock) > 0.12)
            for (int i = 0; i <= 6; i++) {
                BlockFx.cube(g.grip.lerp(g.nock, i / 6.0).add(0, 0.05 * Math.sin(Math.PI * i / 6), 0),
                        0.022 * form, BlockFx.fire(0.8f), 1, -1);
            }

        Vec3 ax = g.tip.subtract(g.nock);
        double len = ax.length();
        if (len > 0.1) {
            Vec3 dir = ax.scale(1 / len);
            double st = 0.05 * k;
            // Shaft cubes are placed every 0.05 × k over 85% of the length, with heat rising from
            // 0.85 at the nock to 1 at the tip.
            int steps = (int) (len / st);
            for (int s = 0; s < steps * 0.85; s++)
                BlockFx.cube(g.nock.add(dir.scale(s * st)), 0.022 * k * form,
                        BlockFx.fire(1 - 0.15f * (1 - (float) s / steps)), 1, -1);
            // The voxel arrowhead scales with draw and form, and its width is turned to face the
            // camera.
            voxelHead(g.tip, dir, (0.8 + 0.4 * draw) * form * k, fr, id, TOON.cam);
            Vec3 su = BlockFx.side(dir), sv = dir.cross(su);
            // Twelve sparks loop from near the tip back along the shaft, spreading outward and
            // cooling as their phase advances.
            for (int m = 0; m < 12; m++) {
                double ph = AnimeTechFx.fract(time * 0.15f + hashUnit(m * 3 + id));
                double a = hashUnit(m * 5 + id) * Math.PI * 2;
                Vec3 o = su.scale(Math.cos(a)).add(sv.scale(Math.sin(a))).scale((0.03 + 0.1 * ph) * k);
                BlockFx.cube(g.tip.subtract(dir.scale((0.25 + 0.55 * ph) * k * form)).add(o)
                                .add(0, ph * 0.12 * k, 0), 0.03 * k * form * (1 - 0.6 * ph),
                        BlockFx.fire((float) (0.95 - 0.6 * ph)), 1, -1);
            }
            BlockFx.glowDisc(g.tip, (0.4 + 0.25 * draw) * k,
                    BlockFx.argb(0xFFD04A, 0.3f * form), BlockFx.argb(0xFF7A14, 0));
        }

        if (!fp) {
            Vec3 elbow = g.front.subtract(g.dir.scale(0.5)).add(0, 0.04, 0);
            Vec3 arm = g.front.subtract(elbow);
            Vec3 u = BlockFx.side(arm.normalize()), v = arm.normalize().cross(u);
            for (int i = 0; i < 16; i++) {
                double s = i / 15.0, a = s * Math.PI * 3.2 - time * 0.45;
                BlockFx.cube(elbow.add(arm.scale(s)).add(u.scale(Math.cos(a) * 0.11))
                                .add(v.scale(Math.sin(a) * 0.11)),
                        0.024 * Math.sin(Math.PI * s) * form + 0.004, BlockFx.fire(0.8f), 1, -1);
            }
        }

        // The same ember motion as in bow, as cubes: 6 in first person and 12 otherwise.
        for (int j = 0; j < (fp ? 6 : 12); j++) {
            float ph = AnimeTechFx.fract(time * 0.03f + hashUnit(j * 11 + id));
            Vec3 b = g.nock.lerp(g.tip, hashUnit(j * 3 + id)).add(0, (hashUnit(j * 13) - 0.5) * 0.4 * k, 0);
            BlockFx.cube(b.add((hashUnit(j * 5) - 0.5) * 0.3 * k, ph * 0.9 * k,
                            (hashUnit(j * 9) - 0.5) * 0.3 * k), 0.016 * (1 - ph) * form * k,
                    BlockFx.fire(0.9f - 0.5f * ph), 1, 0);
        }
        // A fixed tally of 30 for this frame.
        voxelPieces(30);
    }

    /**
     * HEAD holds the half-width in cubes for each row, from the tip backward: 1 cube at the tip,
     * widening to 4, then back to 1 at the tail. LUMPS and STEM match the split used by lump and
     * blast, where indices 0 to 21 are cloud lumps and 22 to 25 are the 4 stem pieces.
     */
    private static final int[] HEAD = {0, 1, 1, 2, 2, 3, 2, 3, 4, 4, 1};
    private static int voxels;
    static final int LUMPS = 22;
    static final int STEM = 4;

    /**
     * u lies along dir × (camera − tip), so the arrowhead spreads across the screen, with
     * BlockFx.side as the fallback when the camera is on the axis. Rows step back 1.9 cube sizes.
     * Each row has a centre cube (pale on the first two rows), w cubes on each side along u, and
     * cubes along v up to two thirds of w.
     */
    private static void voxelHead(Vec3 tip, Vec3 dir, double s, int fr, int id, Vec3 cam) {
        Vec3 face = dir.cross(cam.subtract(tip));
        Vec3 u = face.lengthSqr() < 1e-6 ? BlockFx.side(dir) : face.normalize();
        Vec3 v = dir.cross(u).normalize();
        double cs = 0.022 * s, step = cs * 1.9;
        for (int j = 0; j < HEAD.length; j++) {
            Vec3 c = tip.subtract(dir.scale(j * step));
            // Rows past the second sometimes gain one extra cube of width per frame step, so the
            // barbs flicker.
            int w = HEAD[j] + (j > 2 && hashUnit(fr * 7 + j + id) > 0.7f ? 1 : 0);
            BlockFx.cube(c, cs * 1.05, j < 2 ? 0xFFF6D8 : BlockFx.fire(1), 1, -1);
            for (int q = 1; q <= w; q++) {
                // Inner ring cubes cool with distance (0.82, 0.69, and so on). The outermost cube
                // is dimmer at 0.5 to 0.62, and when w ≥ 3 it is swept 1.2 steps back to form a
                // barb.
                float heat = q == w ? 0.5f + 0.12f * hashUnit(fr + j * 3 + q) : 0.95f - 0.13f * q;
                Vec3 back = dir.scale(-(q == w && w >= 3 ? 1.2 : 0.3) * step * (q / (double) w));
                BlockFx.cube(c.add(u.scale(q * step)).add(back), cs, BlockFx.fire(heat), 1, -1);
                BlockFx.cube(c.subtract(u.scale(q * step)).add(back), cs, BlockFx.fire(heat), 1, -1);
                // This limits the v arms: w = 3 allows q = 1 and 2, while w = 1 allows none,
                // because 3 > 2.
                if (q * 3 <= w * 2) {
                    BlockFx.cube(c.add(v.scale(q * step)).add(back), cs * 0.9, BlockFx.fire(heat), 1, -1);
                    BlockFx.cube(c.subtract(v.scale(q * step)).add(back), cs * 0.9, BlockFx.fire(heat), 1, -1);
                }
            }
        }
    }

    private static void voxelPieces(int n) {
        voxels += n;
    }

    /**
     * A shot with speed ≥ 0.5 renders as an explosion, with t as its progress. Otherwise it
     * renders as a projectile launched from a, with b as its direction. Only in the projectile
     * case, the burst at the launch point plays for the first 9 ticks of age, and the arrow is
     * drawn at the body of entity id while it exists and is alive.
     */
    static void piece(Minecraft mc, Vec3 a, Vec3 b, float size, int id, float speed, float age,
                      float t, float pt, long seed, Vec3 cam, SubmitCustomGeometryEvent ev) {
        boolean anime = AnimeStyle.on(AnimeStyle.Category.FIRE);
        float time = (mc.level.getGameTime() % 24000L) + pt;
        TOON.begin(cam, time);

        if (speed >= 0.5f) {
            blasts++;
            if (anime) blast(a, size, t, time, (int) seed);
            else blastVoxels(a, size, t, time, (int) seed, seed);
        } else {
            // A zero direction falls back to +Z, so the side vectors below stay defined.
            Vec3 dir = b.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : b.normalize();

            // k runs from 0 to 1 over the 9 ticks, widening the ring from 0.25 by 1.5 × ease(k)
            // while its thickness, tongues and glow fade.
            if (age < 9) {
                float k = age / 9;
                if (anime) {
                    TOON.ring(a, dir, 0.25 + 1.5 * BlockFx.ease(k), 0.1f * (1 - k) + 0.01f, 22,
                            FLAME).wob(0.06f * (1 - k), 2.5f, (int) seed).ink(0.9f, INK);
                    for (int j = 0; j < 6; j++) {
                        // The seed is added as an angle in radians, so each shot's six tongues
                        // start at a different rotation.
                        double ang = Math.PI * 2 * j / 6 + seed;
                        Vec3 u = BlockFx.side(dir), v = dir.cross(u);
                        Vec3 out = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang))).add(dir.scale(-0.4));
                        tongue(a.add(out.scale(0.3 + 1.2 * k)), out, 0.7f * (1 - k), 0.12f * (1 - k),
                                time, (int) seed + j, FLAME);
                    }
                    TOON.glow(a, 1.6f * (1 - k) + 0.3f, 0xFFC860, 0.6f * (1 - k));
                } else {
                    Vec3 u = BlockFx.side(dir), v = dir.cross(u);
                    double rr = 0.25 + 1.5 * BlockFx.ease(k);
                    for (int j = 0; j < 28; j++) {
                        double ang = Math.PI * 2 * j / 28;
                        BlockFx.cube(a.add(u.scale(Math.cos(ang) * rr)).add(v.scale(Math.sin(ang) * rr)),
                                0.07 * (1 - k) + 0.015, BlockFx.fire(0.95f - 0.5f * k), 1, -1);
                    }
                    BlockFx.glowDisc(a, 1.6 * (1 - k) + 0.3,
                            BlockFx.argb(0xFFE8B0, 0.55f * (1 - k)), BlockFx.argb(0xFF7A14, 0));
                }
            }

            Entity ent = mc.level.getEntity(id);
            if (ent != null && ent.isAlive()) {
                flights++;
                // Centre of the entity's bounding box at the partial tick.
                Vec3 pos = ent.getPosition(pt).add(0, ent.getBbHeight() / 2, 0);
                if (anime) flight(pos, dir, a, time, id);
                else flightVoxels(pos, dir, a, time, id);
            }
        }
        if (anime) TOON.flush(ev.getSubmitNodeCollector(), ev.getPoseStack());
    }

    /**
     * The arrow tip is 1.6 ahead of the body centre. The head is two crossed blades, 1.8 and 1.5
     * long, and a core shaft runs from 4.2 to 1.2 behind the tip, thickening toward it. Eight
     * tongues stream backward, and once the arrow has flown far enough two spiral trails and
     * embers fill the path behind it.
     */
    private static void flight(Vec3 pos, Vec3 dir, Vec3 start, float time, int id) {
        int fr = frame(time);
        Vec3 tip = pos.add(dir.scale(1.6));
        Vec3 toCam = TOON.cam.subtract(tip);
        float roll = rollFacing(dir, toCam);

        blade(tip.subtract(dir.scale(1.8)), dir, 1.8, 0.8, roll, FLAME, fr, id);
        blade(tip.subtract(dir.scale(1.5)), dir, 1.5, 0.45, roll + (float) (Math.PI / 2), FLAME,
                fr + 5, id + 3);

        int m = 10;
        Vec3[] sp = new Vec3[m];
        float[] sr = new float[m];
        for (int i = 0; i < m; i++) {
            sp[i] = tip.subtract(dir.scale(4.2 - 3.0 * i / (m - 1.0)));
            sr[i] = (0.09f + 0.10f * i / (m - 1f)) * (0.85f + 0.3f * hashUnit(fr * 3 + i));
        }
        TOON.tube(sp, sr, m, 1, HOT).sides(8).ink(1, INK);

        Vec3 u = BlockFx.side(dir), v = dir.cross(u);
        for (int j = 0; j < 8; j++) {
            double ang = hashUnit(j * 7 + fr) * Math.PI * 2;
            Vec3 off = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
            Vec3 base = tip.subtract(dir.scale(0.6 + 0.45 * j)).add(off.scale(0.25));
            tongue(base, dir.scale(-1).add(off.scale(0.4)).add(0, 0.15, 0),
                    1.2f + 1.4f * hashUnit(fr * 5 + j), 0.3f, time, id * 3 + j,
                    j % 3 == 0 ? HOT : FLAME);
        }

        double d = pos.distanceTo(start);
        // Trail length is the distance flown minus 1, capped at 24, and it is drawn only above 2,
        // that is, after more than 3 blocks. After 10 blocks the spirals run from 2.6 to 11.6
        // behind the tip.
        double l = Math.min(d - 1, 24);
        if (l > 2) {
            for (int s = 0; s < 2; s++) {
                int n = 34;
                Vec3[] p = new Vec3[n];
                float[] r = new float[n];
                for (int i = 0; i < n; i++) {
                    double f = i / (n - 1.0);
                    double back = 2.6 + f * l;
                    // The second spiral is offset by π, so the two wind opposite each other. Their
                    // radius widens from 0.25 to 1.15 and they rise up to 0.8 toward the far end.
                    double ang = back * 0.55 - time * 0.5 + s * Math.PI;
                    double rad = 0.25 + 0.9 * f;
                    p[i] = tip.subtract(dir.scale(back)).add(u.scale(Math.cos(ang) * rad))
                            .add(v.scale(Math.sin(ang) * rad)).add(0, f * f * 0.8, 0);
                    // The radius tapers with distance along the trail, and the last point is set
                    // to 0 so the tube closes.
                    r[i] = (float) ((0.30 * Math.pow(1 - f, 1.2) + 0.02)
                            * (0.8 + 0.4 * hashUnit(fr * 11 + i * 3 + s)))
                            * (i == n - 1 ? 0 : 1);
                }
                TOON.tube(p, r, n, 0.4f, FLAME).twist(4).wob(0.04f, 2, id + s).ink(0.9f, INK);
            }
            for (int j = 0; j < 18; j++) {
                float ph = AnimeTechFx.fract(time * 0.05f + hashUnit(j * 13 + id));
                double back = 2.5 + hashUnit(j * 7 + id) * l;
                Vec3 p = tip.subtract(dir.scale(back)).add((hashUnit(j * 5) - 0.5) * 1.6 * ph,
                        ph * 1.4, (hashUnit(j * 9) - 0.5) * 1.6 * ph);
                TOON.rock(p, 0.06f * (1 - ph), time * 0.3f + j, id + j, EMBER).ink(0, INK);
            }
        }
        TOON.glow(tip.subtract(dir.scale(0.9)), 3.2f, 0xFF9030, 0.6f);
    }

    private static void flightVoxels(Vec3 pos, Vec3 dir, Vec3 start, float time, int id) {
        int fr = frame(time);
        Vec3 tip = pos.add(dir.scale(1.6));
        // A scale of 4 makes the voxel head's cube size 0.088.
        voxelHead(tip, dir, 4, fr, id, TOON.cam);

        for (int i = 0; i < 30; i++)
            BlockFx.cube(tip.subtract(dir.scale(0.6 + i * 0.14)), 0.12 - 0.002 * i,
                    BlockFx.fire(1 - 0.012f * i), 1, -1);

        Vec3 u = BlockFx.side(dir), v = dir.cross(u).normalize();
        for (int m = 0; m < 22; m++) {
            double ph = AnimeTechFx.fract(time * 0.14f + hashUnit(m * 3 + id));
            double a = hashUnit(m * 5 + id) * Math.PI * 2;
            double along = 0.4 + hashUnit(m * 7 + id) * 3.4;
            Vec3 o = u.scale(Math.cos(a)).add(v.scale(Math.sin(a))).scale(0.12 + 0.5 * ph);
            BlockFx.cube(tip.subtract(dir.scale(along + ph * 1.4)).add(o).add(0, ph * 0.3, 0),
                    0.11 * (1 - 0.7 * ph), BlockFx.fire((float) (0.92 - 0.7 * ph)), 1, -1);
        }

        double d = pos.distanceTo(start);
        // Capped at 26. Cubes along each spiral are 0.32 apart. In the last 15% their alpha falls
        // as (1 − f)/0.15, so f = 0.925 gives 0.5.
        double l = Math.min(d - 1, 26);
        for (int s = 0; s < 2 && l > 2; s++)
            for (double back = 2.6; back < 2.6 + l; back += 0.32) {
                double f = (back - 2.6) / l;
                double ang = back * 0.55 - time * 0.5 + s * Math.PI;
                double rad = 0.25 + 0.9 * f;
                Vec3 p = tip.subtract(dir.scale(back)).add(u.scale(Math.cos(ang) * rad))
                        .add(v.scale(Math.sin(ang) * rad)).add(0, f * f * 0.8, 0);
                BlockFx.cube(p, 0.13 * Math.pow(1 - f, 1.2) + 0.02,
                        BlockFx.fire((float) (0.95 - 0.88 * f)), f > 0.85 ? (float) ((1 - f) / 0.15) : 1,
                        f > 0.85 ? 0 : -1);
            }
        // Fire sprites are placed every 1.5 blocks from 3 back, only over the first 70% of the
        // trail. Math.max keeps short trails from dividing by less than 1.
        for (double back = 3; back < 2.6 + l; back += 1.5) {
            double f = (back - 2.6) / Math.max(1, l);
            if (f < 0.7)
                BlockFx.fireSprite(tip.subtract(dir.scale(back)).add(0, -0.5, 0), 1.1 * (1 - f),
                        1.6 * (1 - f) + 0.3);
        }

        BlockFx.glowDisc(tip.subtract(dir.scale(1.0)), 3.2, BlockFx.argb(0xFFD04A, 0.4f), BlockFx.argb(0xFF7A14, 0));
        voxelPieces(60);
    }

    /**
     * Returns {x, y, z, radius} for piece m of an explosion at progress t. Pieces 22 to 25 are a
     * stem: stacked columns that rise as k goes from 0 to 1 over t = 0.12 to 0.52, and shrink away
     * over 0.85 to 1. Other pieces take a hashed direction on a unit sphere; 0 to 5 form a hot
     * heart near the centre and the rest a wider shell. All pieces grow during the first 0.2 of t.
     */
    private static double[] lump(Vec3 at, double R, float t, int m, int seed) {
        float grow = BlockFx.ease(Math.min(1, t * 5));

        if (m >= 22) {
            int j = m - 22;
            float k = Mth.clamp((t - 0.12f) / 0.4f, 0, 1);
            double y = R * (0.05 + 0.25 * j) * k * (1 + 0.6 * t);
            double r = R * (0.2 - 0.02 * j) * k * (1 - Mth.clamp((t - 0.85f) / 0.15f, 0, 1));
            return new double[]{at.x + (hashUnit(seed + m) - 0.5) * R * 0.1, at.y + y,
                    at.z + (hashUnit(seed + m * 3) - 0.5) * R * 0.1, r};
        }

        boolean heart = m < 6;
        double th = hashUnit(seed + m * 7) * Math.PI * 2;
        double cy = (heart ? -0.2 : 0.05) + (heart ? 0.8 : 0.95) * hashUnit(seed + m * 11);
        double rxy = Math.sqrt(Math.max(0, 1 - cy * cy));
        double ox = Math.cos(th) * rxy, oz = Math.sin(th) * rxy;
        double spread = R * (heart ? 0.12 + 0.12 * hashUnit(seed + m * 13) : 0.42 + 0.18 * hashUnit(seed + m * 13))
                * grow * (1 + 0.5 * t);

        // cap goes from 0 to 1 over t = 0.15 to 0.65. It adds 0.6R of lift, widens the spread
        // horizontally by up to 1.7×, and flattens it vertically by half, giving the mushroom top.
        // At t = 0.5, cap is 0.7 and flat is 1.49. Radii fade out after t = 0.82.
        double cap = Mth.clamp((t - 0.15f) / 0.5f, 0, 1);
        double lift = t * t * R * (0.9 + 0.8 * Math.max(0, cy)) + cap * R * 0.6;
        double r = R * (heart ? 0.26 + 0.08 * hashUnit(seed + m * 17) : 0.16 + 0.10 * hashUnit(seed + m * 17))
                * grow * (1 + 0.4 * t) * (1 - Mth.clamp((t - 0.82f) / 0.18f, 0, 1));

        double flat = 1 + 0.7 * cap;
        return new double[]{at.x + ox * spread * flat,
                at.y + cy * spread * 0.7 * (1 - 0.5 * cap) + lift,
                at.z + oz * spread * flat, r};
    }

    /**
     * Heat starts at 1.35 for heart pieces, 1.30 for the stem and 1.12 for shell pieces, and drops
     * 1.5 per unit of t minus a hashed jitter of up to 0.22. A heart piece at t = 0.3 sits between
     * about 0.68 and 0.9.
     */
    private static float heat(float t, int m, int seed) {
        float base = m < 6 ? 1.35f : m >= 22 ? 1.30f : 1.12f;
        return Mth.clamp(base - t * 1.5f - 0.22f * hashUnit(seed + m * 19), 0, 1);
    }

    /**
     * Debris follows a ballistic path over scaled time tt = 3.2t, with gravity scaled by R/8. It
     * returns null once it falls more than 1 below the centre after tt = 0.2, and callers skip
     * null pieces.
     */
    private static Vec3 debris(Vec3 at, double R, float t, int m, int seed) {
        double a = hashUnit(seed + m * 23) * Math.PI * 2;
        double sp = R * (0.8 + 0.9 * hashUnit(seed + m * 29));
        double up = R * (0.9 + 1.4 * hashUnit(seed + m * 31));
        double tt = t * 3.2;
        double y = up * tt - 9.8 * tt * tt * 0.5 * R / 8;
        if (y < -1 && tt > 0.2) return null;
        return at.add(Math.cos(a) * sp * tt, y, Math.sin(a) * sp * tt);
    }

    /**
     * R is 0.8 × power. A white flash ball grows during the first 0.09 of t. Then come the cloud
     * lumps, 12 outward tongues until t = 0.4, a ground ring with 14 tongues until 0.55, ballistic
     * rocks, rising embers after 0.08, and a glow that fades as t nears 1.
     */
    private static void blast(Vec3 at, double pw, float t, float time, int seed) {
        double R = pw * 0.8;
        int fr = frame(time);

        if (t < 0.09f)
            TOON.ball(at, (float) (R * 0.6 * BlockFx.ease(t / 0.09f)), WHITE).ink(1, INK);

        for (int m = 0; m < 26; m++) {
            double[] l = lump(at, R, t, m, seed);
            if (l[3] < 0.05) continue;
            float hh = heat(t, m, seed);
            // Paint follows the cooling thresholds 0.68, 0.4 and 0.16. Below 0.16 a lump turns to
            // smoke, shrinks to 0.35 + 4 × heat of its radius (0.75 at heat 0.1), and gets a grey
            // outline.
            int[] paint = hh > 0.68f ? HOT : hh > 0.4f ? FLAME : hh > 0.16f ? CHAR : SMOKE;
            float rad = (float) l[3] * (hh > 0.16f ? 1 : 0.35f + 4f * hh);
            TOON.ball(new Vec3(l[0], l[1], l[2]), rad, paint).wob(rad * 0.09f, 1.6f / rad,
                    seed + m).ink(hh > 0.16f ? 1.2f : 0.8f, hh > 0.16f ? INK : 0x2A2424);
        }

        if (t < 0.4f)
            for (int j = 0; j < 12; j++) {
                float k = t / 0.4f;
                double a = hashUnit(seed + j * 41) * Math.PI * 2;
                double el = 0.1 + 0.8 * hashUnit(seed + j * 43);
                Vec3 out = new Vec3(Math.cos(a) * Math.sqrt(1 - el * el), el,
                        Math.sin(a) * Math.sqrt(1 - el * el));
                Vec3 b = at.add(out.scale(R * 0.5 * BlockFx.ease(Math.min(1, t * 5))))
                        .add(0, t * t * R, 0);
                tongue(b, out, (float) (R * (0.45 + 0.3 * hashUnit(fr * 3 + j)) * (1 - k)),
                        (float) (R * 0.11 * (1 - k)), time, seed + j * 7, j % 3 == 0 ? HOT : FLAME);
            }

        if (t < 0.55f) {
            float k = t / 0.55f;
            double rr = R * (0.5 + 2.1 * BlockFx.ease(k));
            // The ground ring sits 0.6 below the centre and widens from 0.5R by 2.1R × ease(k),
            // thinning as k approaches 1.
            TOON.ring(at.add(0, -0.6, 0), UP, rr, (float) (R * 0.09 * (1 - k) + 0.05), 36,
                    FLAME).wob((float) (R * 0.04), (float) (1.5 / R), seed).ink(1.2f, INK);
            for (int j = 0; j < 14; j++) {
                double a = Math.PI * 2 * (j + hashUnit(seed + j)) / 14;
                Vec3 b = at.add(Math.cos(a) * rr, -0.6, Math.sin(a) * rr);
                tongue(b, UP.add((hashUnit(j + fr) - 0.5) * 0.4, 0, 0),
                        (float) (R * (0.2 + 0.25 * hashUnit(fr * 3 + j)) * (1 - k)),
                        (float) (R * 0.06 * (1 - k)), time, seed + j, j % 2 == 0 ? FLAME : HOT);
            }
        }

        for (int m = 0; m < 16; m++) {
            Vec3 p = debris(at, R, t, m, seed);
            if (p != null)
                TOON.rock(p, (float) (R * (0.04 + 0.04 * hashUnit(seed + m))),
                        time * 0.25f + m, seed + m, ROCK).ink(1, INK);
        }

        if (t > 0.08f)
            for (int j = 0; j < 22; j++) {
                float ph = AnimeTechFx.fract(time * 0.02f + hashUnit(seed + j * 5));
                double a = hashUnit(seed + j * 7) * Math.PI * 2;
                double rr = R * (0.3 + 1.2 * hashUnit(seed + j * 9));
                Vec3 p = at.add(Math.cos(a + ph) * rr, R * (0.2 + 1.6 * ph), Math.sin(a + ph) * rr);
                TOON.rock(p, (float) (R * 0.012 * (1 - ph)), time * 0.3f + j, seed + j,
                        EMBER).ink(0, INK);
            }

        TOON.glow(at.add(0, R * 0.3, 0), (float) (R * 2.6 * (1 - t * 0.6)),
                0xFFB050, 0.7f * (1 - t));
    }

    /**
     * Voxel explosion. Each lump is filled with 18 cubes at hashed points inside a sphere of 0.92
     * × its radius. The cube root spreads them evenly through the volume, and cubes nearer the
     * centre run up to 0.25 hotter. Cubes whose heat falls below 0.1 become grey ash.
     */
    private static void blastVoxels(Vec3 at, double pw, float t, float time, int seed, long lseed) {
        double R = pw * 0.8;

        for (int m = 0; m < 26; m++) {
            double[] l = lump(at, R, t, m, seed);
            if (l[3] < 0.05) continue;
            float hh = heat(t, m, seed);
            int cubes = 18;
            for (int c = 0; c < cubes; c++) {
                double th = hashUnit(seed + m * 101 + c) * Math.PI * 2;
                double cz = hashUnit(seed + m * 103 + c) * 2 - 1;
                double rxy = Math.sqrt(1 - cz * cz);
                double rr = l[3] * Math.cbrt(hashUnit(seed + m * 107 + c)) * 0.92;
                Vec3 p = new Vec3(l[0] + Math.cos(th) * rxy * rr, l[1] + cz * rr,
                        l[2] + Math.sin(th) * rxy * rr);
                float heat = Mth.clamp(hh + 0.25f * (1 - (float) (rr / l[3])) - 0.1f, 0, 1);
                double hs = l[3] * (0.16 + 0.10 * hashUnit(seed + m * 109 + c))
                        * (0.9 + 0.1 * Math.sin(time * 0.8 + c));
                BlockFx.cube(p, hs, heat < 0.1f ? BlockFx.lerpRgb(0x2E2828, 0x4A4040, hashUnit(c))
                        : BlockFx.fire(heat), 1, -1);
            }
        }

        if (t < 0.09f)
            BlockFx.glowDisc(at, R * 1.6, BlockFx.argb(0xFFFFFF, 0.9f), BlockFx.argb(0xFFD070, 0));

        // burn shrinks the ground fire sprites linearly to 0 over t = 0.75 to 1.
        float burn = t > 0.75f ? 1 - (t - 0.75f) / 0.25f : 1;
        for (int m = 0; m < 30; m++) {
            double a = hashUnit(seed + m * 37) * Math.PI * 2;
            double r = R * (0.2 + 1.3 * Math.sqrt(hashUnit(seed + m * 41)))
                    * (0.6 + 0.4 * BlockFx.ease(Math.min(1, t * 4)));
            double size = pw * (0.18 + 0.20 * hashUnit(seed + m * 43)) * burn;
            BlockFx.fireSprite(at.add(Math.cos(a) * r, -0.6, Math.sin(a) * r), size * 0.75, size * 1.2);
        }

        if (t < 0.55f) {
            float k = t / 0.55f;
            double rr = R * (0.5 + 2.1 * BlockFx.ease(k));
            // The voxel ground ring has 48 slots, each with a base cube and a smaller cube above
            // it. Every third base is pale, and every fourth slot adds a fire sprite.
            for (int j = 0; j < 48; j++) {
                double a = Math.PI * 2 * (j + hashUnit(seed + j)) / 48;
                Vec3 b = at.add(Math.cos(a) * rr, -0.5, Math.sin(a) * rr);
                BlockFx.cube(b, R * 0.06 * (1 - k) + 0.06,
                        j % 3 == 0 ? 0xD8D0C8 : BlockFx.fire(0.85f - 0.5f * k), 1, -1);
                BlockFx.cube(b.add(0, R * 0.08 * (1 - k), 0), R * 0.035 * (1 - k) + 0.04,
                        BlockFx.fire(0.7f - 0.4f * k), 1, -1);
                if (j % 4 == 0)
                    BlockFx.fireSprite(b, 1 + R * 0.1 * (1 - k), 1.6 + R * 0.16 * (1 - k));
            }
        }

        for (int m = 0; m < 16; m++) {
            Vec3 p = debris(at, R, t, m, seed);
            if (p != null)
                BlockFx.cube(p, R * (0.035 + 0.035 * hashUnit(seed + m)),
                        m % 3 == 0 ? 0x3A2E28 : m % 3 == 1 ? 0x5C4C44 : 0x2A1E1A, 1, -1);
        }

        if (t > 0.08f)
            for (int j = 0; j < 28; j++) {
                float ph = AnimeTechFx.fract(time * 0.02f + hashUnit(seed + j * 5));
                double a = hashUnit(seed + j * 7) * Math.PI * 2;
                double rr = R * (0.3 + 1.2 * hashUnit(seed + j * 9));
                BlockFx.cube(at.add(Math.cos(a + ph) * rr, R * (0.2 + 1.6 * ph), Math.sin(a + ph) * rr),
                        R * 0.012 * (1 - ph) + 0.01, BlockFx.fire(0.95f - 0.6f * ph), 1, 0);
            }

        BlockFx.glowDisc(at.add(0, R * 0.4, 0), R * 2.4 * (1 - t * 0.6),
                BlockFx.argb(0xFFE0A0, 0.6f * (1 - t)), BlockFx.argb(0xFF7A14, 0));
        // A fixed tally of 400 per explosion frame.
        voxelPieces(400);
    }

    /**
     * Only static members, so no instances are made.
     */
    private FugaFx() {
    }
}
