/*
 * Keeps a pool of short-lived client-side effect cues and draws them each frame. cue() sends the
 * explode and bolt kinds to other classes and offers every other kind to AnimeMoves3D first; the
 * rest are stamped with a start time and a lifetime in seconds and appended to LIVE. submit()
 * moves expired cues to FREE, sorts the rest far to near from the camera, and submits two
 * after-terrain batches, additive then alpha. In each batch draw() turns a cue's age into progress
 * t in [0,1] and builds its kind's geometry in camera-relative coordinates. All state lives in
 * static lists and counters that both cue() and submit() change.
 */
package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Short-lived client-side effect cues. Lightning and explosion kinds are forwarded to {@link AnimeBolt3D} and
 * {@link AnimeFire3D}, kinds claimed by {@link AnimeMoves3D} are drawn there, and every other kind is pooled and drawn
 * here in an additive and an alpha pass after terrain.
 */
public final class AnimeCues {

    /**
     * Kind codes above 100 stay clear of the small kind numbers 1 to 10 that draw() handles.
     */
    static final int RELEASE = 100;
    static final int BOLT = 101;
    static final int EXPLODE = 102;

    /**
     * One pooled effect: (x, y, z) is the anchor point and (bx, by, bz) a second point or a
     * direction depending on kind. life is in seconds, born is a System.nanoTime stamp and seed is
     * a per-spawn number fed into hashes so that cues of one kind vary.
     */
    static final class Cue {
        int kind, color, seed;
        double x, y, z, bx, by, bz;
        float size, life, extra;
        long born;

        /**
         * Squared distance, used only to order cues, so no square root is needed.
         */
        double distSq(Vec3 c) {
            return (x - c.x) * (x - c.x) + (y - c.y) * (y - c.y) + (z - c.z) * (z - c.z);
        }
    }

    /**
     * Upper bound on pooled live cues; past it the first LIVE entry is recycled.
     */
    private static final int MAX = 64;
    private static final ArrayList<Cue> LIVE = new ArrayList<>();
    private static final ArrayList<Cue> FREE = new ArrayList<>();
    /**
     * Spawn counter; each pooled cue takes the next value as its seed.
     */
    private static int seq;

    /**
     * Counters that only cues pooled here update; forwarded kinds and cues AnimeMoves3D claims do
     * not touch them.
     */
    public static int started, lastKind;

    /**
     * Palette constants in 0xRRGGBB form, shared by several kinds below.
     */
    private static final int GREEN = 0x3EE07A;
    private static final int GOLD = 0xFFC83C;
    private static final int PINK = 0xFF6FB0;
    private static final int SOUL = 0xBFE6FF;
    private static final int FLESH_P = 0xE8D0D8;
    private static final int FLESH = 0xB88AA6;
    private static final int GORE = 0x5E2E48;

    /**
     * Spawns a cue of the given kind at {@code a}; {@code b} is a second point or a direction depending on the kind.
     * {@code size} is in blocks, {@code color} is 0xRRGGBB, {@code lifeTicks} is the lifetime in ticks and
     * {@code extra} is a per-kind parameter. Cues are pooled; past {@link #MAX} the oldest live cue is reused.
     */
    public static void cue(int kind, Vec3 a, Vec3 b, float size, int color, int lifeTicks, float extra) {
        // Explode and bolt never enter the pool; they return before the allocation below.
        if (kind == EXPLODE) {
            AnimeFire3D.explode(a, color, size, lifeTicks);
            return;
        }
        if (kind == BOLT) {
            AnimeBolt3D.cue(a, b, color, size, lifeTicks);
            return;
        }
        // AnimeMoves3D gets a chance at every remaining kind; returning true means it took the cue
        // and nothing is stored here.
        if (AnimeMoves3D.cue(kind, a, b, size, color, lifeTicks, extra)) return;
        // A freed cue is reused first; with none free and 64 live, the first LIVE entry is taken.
        // submit() sorts LIVE far to near, so that is the cue that was farthest at the last sort,
        // with cues added since placed after the sorted ones.
        Cue c = FREE.isEmpty() ? (LIVE.size() >= MAX ? LIVE.removeFirst() : new Cue()) : FREE.removeLast();
        c.kind = kind;
        c.x = a.x; c.y = a.y; c.z = a.z;
        c.bx = b.x; c.by = b.y; c.bz = b.z;
        // Size and life are floored at 0.1 so geometry never collapses and t never divides by
        // zero; lifeTicks 9 gives 0.45 s, while lifeTicks 0 or any negative value gives 0.1 s.
        c.size = Math.max(0.1f, size);
        c.color = color;
        c.life = Math.max(0.1f, lifeTicks / 20f);
        c.extra = extra;
        c.born = System.nanoTime();
        c.seed = ++seq;
        LIVE.add(c);
        started++;
        lastKind = kind;
    }

    /** Release flare at {@code at}; {@code dir} is the normal of the expanding ring's plane. */
    public static void release(Vec3 at, Vec3 dir, int color, float s) {
        // Size grows with strength s: s = 1 gives 0.95 blocks, s = 0 gives 0.5. Nine ticks make a
        // 0.45 s lifetime.
        cue(RELEASE, at, dir, 0.5f + 0.45f * s, color, 9, 0f);
    }

    /** Lightning bolt from a to b. */
    public static void bolt(Vec3 a, Vec3 b, int color, float jag, int lifeTicks) {
        // Jag is floored at 0.2 and life at 3 ticks, so a call with jag 0 and lifeTicks 1 becomes
        // 0.2 and 3 before it reaches AnimeBolt3D.
        cue(BOLT, a, b, Math.max(0.2f, jag), color, Math.max(3, lifeTicks), 0f);
    }

    /**
     * Counts only cues pooled here, not ones handed to the 3D classes.
     */
    public static int live() {
        return LIVE.size();
    }

    // ---- geometry in a plane given by two axes q = (u, v) ----

    private static void pv(VertexConsumer b, PoseStack.Pose p, float x, float y, float z, float[] q, float u, float v,
                           int c) {
        // q packs the u axis in q[0..2] and the v axis in q[3..5]; the vertex is the origin plus u
        // times the first axis plus v times the second.
        b.addVertex(p, x + q[0] * u + q[3] * v, y + q[1] * u + q[4] * v, z + q[2] * u + q[5] * v).setColor(c);
    }

    /**
     * Annulus of 36 quads between radius r0 and r1 in plane q. Only the outer edge wobbles by 1 +
     * wob*sin(6a + t), which gives six lobes; wob 0.08 moves the outer radius by up to 8 percent,
     * and t shifts the lobes as the clock advances.
     */
    private static void pring(VertexConsumer b, PoseStack.Pose p, float x, float y, float z, float[] q,
                           float r0, float r1, int c0, int c1, float wob, float t) {
        int n = 36;
        for (int i = 0; i < n; i++) {
            float a0 = (Mth.TWO_PI * i) / n, a1 = (Mth.TWO_PI * (i + 1)) / n;
            float w0 = 1f + wob * Mth.sin(a0 * 6f + t), w1 = 1f + wob * Mth.sin(a1 * 6f + t);
            pv(b, p, x, y, z, q, Mth.cos(a0) * r0, Mth.sin(a0) * r0, c0);
            pv(b, p, x, y, z, q, Mth.cos(a1) * r0, Mth.sin(a1) * r0, c0);
            pv(b, p, x, y, z, q, Mth.cos(a1) * r1 * w1, Mth.sin(a1) * r1 * w1, c1);
            pv(b, p, x, y, z, q, Mth.cos(a0) * r1 * w0, Mth.sin(a0) * r1 * w0, c1);
        }
    }

    /**
     * Axis-aligned rectangle in (u, v) plane coordinates, emitted as one quad.
     */
    private static void prect(VertexConsumer b, PoseStack.Pose p, float x, float y, float z, float[] q,
                           float u0, float v0, float u1, float v1, int c) {
        pv(b, p, x, y, z, q, u0, v0, c);
        pv(b, p, x, y, z, q, u1, v0, c);
        pv(b, p, x, y, z, q, u1, v1, c);
        pv(b, p, x, y, z, q, u0, v1, c);
    }

    /**
     * Filled ellipse as 14 wedges. The center is emitted twice so each wedge uses four vertices
     * like the other shapes, and the quad collapses into a triangle.
     */
    private static void pellipse(VertexConsumer b, PoseStack.Pose p, float x, float y, float z, float[] q,
                              float cu, float cv, float ru, float rv, int c) {
        int n = 14;
        for (int i = 0; i < n; i++) {
            float a0 = Mth.TWO_PI * i / n, a1 = Mth.TWO_PI * (i + 1) / n;
            pv(b, p, x, y, z, q, cu, cv, c);
            pv(b, p, x, y, z, q, cu, cv, c);
            pv(b, p, x, y, z, q, cu + Mth.cos(a1) * ru, cv + Mth.sin(a1) * rv, c);
            pv(b, p, x, y, z, q, cu + Mth.cos(a0) * ru, cv + Mth.sin(a0) * rv, c);
        }
    }

    /**
     * Builds one cue's geometry for one pass; alpha picks the alpha batch, false the additive one.
     * t is progress from 0 to 1 and out = 1 - t is the common fade-out factor. Positions are taken
     * relative to the camera before the float cast so precision holds far from the world origin.
     */
    private static void draw(VertexConsumer b, PoseStack.Pose p, Cue c, float t, Vec3 cam, float clock, boolean alpha) {
        float x = (float) (c.x - cam.x), y = (float) (c.y - cam.y), z = (float) (c.z - cam.z);
        float s = c.size;
        float out = 1f - t;

        switch (c.kind) {
            case 1 -> jackpot(b, p, x, y, z, s, t, alpha, c.seed, clock);
            case 2 -> {
                float[] q = plane(c.bx, c.by, c.bz);
                // k ramps from 0 to 1 over the first 15 percent of life, so the shape scales from
                // 80 to 100 percent of h.
                float k = t < 0.15f ? t / 0.15f : 1f;
                if (alpha) {
                    // palm and five fingers, with a dark ring around them
                    int col = AnimeTechFx.argb(SOUL, 0.85f * out);
                    float h = s * 0.32f * (0.8f + 0.2f * k);
                    pellipse(b, p, x, y, z, q, 0f, -h * 0.2f, h * 0.55f, h * 0.6f, col);
                    for (int f = 0; f < 5; f++) {
                        // Fingers are spaced 0.24h apart around u = 0, with finger 0 pushed a
                        // further 0.15h out and made shorter and lower; with s = 1 and k = 1, h is
                        // 0.32, the middle finger is about 0.99h long and finger 0 is 0.55h long,
                        // starting at v = -0.3h.
                        float fu = (f - 2) * h * 0.24f + (f == 0 ? -h * 0.15f : 0f);
                        float len = f == 0 ? h * 0.55f : h * (0.75f + 0.12f * (2 - Math.abs(f - 2)));
                        float fv0 = f == 0 ? -h * 0.3f : h * 0.25f;
                        prect(b, p, x, y, z, q, fu - h * 0.08f, fv0, fu + h * 0.08f, fv0 + len, col);
                    }
                    pring(b, p, x, y, z, q, h * 1.25f, h * 1.32f, AnimeTechFx.argb(0x23212A, out),
                            AnimeTechFx.argb(0x23212A, out), 0.08f, clock);
                } else {
                    // Three staggered rings: ring r runs while 1.5t - 0.2r lies strictly between 0
                    // and 1, so ring 0 shows for t below 0.67 and ring 2 for t between 0.27 and
                    // 0.93. A ring that has reached 1 is dropped instead of staying drawn.
                    for (int r = 0; r < 3; r++) {
                        float f = Mth.clamp(t * 1.5f - r * 0.2f, 0f, 1f);
                        if (f <= 0f || f >= 1f) continue;
                        float rr = s * (0.3f + 0.9f * f);
                        pring(b, p, x, y, z, q, rr, rr + s * 0.05f, AnimeTechFx.light(SOUL, 0.8f * (1f - f)),
                                AnimeTechFx.light(0x7FB0D8, 0.5f * (1f - f)), 0.12f, clock + r * 3);
                    }
                }
            }
            case 3 -> {
                // Quadratic ease-out: t = 0.5 gives e = 0.75, so r = s*(0.25 + 0.4125), about
                // 0.66s.
                float e = 1f - (1f - t) * (1f - t);
                float r = s * (0.25f + 0.55f * e);
                // Opacity holds at 1 until t = 0.6, then falls linearly to 0 at t = 1.
                float a = t < 0.6f ? 1f : (1f - t) / 0.4f;
                if (alpha) {
                    AnimeTechFx.fan(b, p, x, y, z, r * 0.45f, 28, AnimeTechFx.argb(0xF6ECEE, a), AnimeTechFx.argb(FLESH_P, a));
                    AnimeTechFx.ring(b, p, x, y, z, r * 0.45f, r * 0.85f, 28, AnimeTechFx.argb(FLESH_P, a), AnimeTechFx.argb(FLESH, a), 0f, clock);
                    AnimeTechFx.ring(b, p, x, y, z, r * 0.85f, r, 28, AnimeTechFx.argb(FLESH, a), AnimeTechFx.argb(GORE, a), 0.18f, clock * 0.4f + c.seed);
                    // frame changes ten times across the life, re-rolling the ray lengths, while
                    // the ray angles depend only on the seed.
                    int frame = (int) (t * 10f);
                    for (int i = 0; i < 12; i++) {
                        float ang = (i + AnimeTechFx.hash(c.seed + i)) * Mth.TWO_PI / 12f;
                        AnimeTechFx.ray(b, p, x, y, z, ang, r * 0.8f, r * (1.3f + 0.4f * AnimeTechFx.hash(i * 5 + frame)), r * 0.12f, 0f, AnimeTechFx.argb(FLESH, a), AnimeTechFx.argb(GORE, a));
                    }
                } else
                    AnimeTechFx.fan(b, p, x, y, z, r * 1.5f, 24, AnimeTechFx.light(0xE8C8D8, 0.35f * a), AnimeTechFx.light(FLESH, 0f));
            }
            case 4 -> { // measuring line drawn from a to b with tick marks and a marker at the extra share
                float bx = (float) (c.bx - cam.x), by = (float) (c.by - cam.y), bz = (float) (c.bz - cam.z);
                // This kind draws only in the alpha pass. The line reaches b at t = 0.15 and fades
                // over the last quarter.
                float a = t < 0.75f ? 1f : (1f - t) / 0.25f;
                float drawn = Math.min(1f, t / 0.15f);
                float ex = x + (bx - x) * drawn, ey = y + (by - y) * drawn, ez = z + (bz - z) * drawn;
                float len = (float) Math.sqrt((bx - x) * (bx - x) + (by - y) * (by - y) + (bz - z) * (bz - z));
                float w = Math.max(0.012f, len * 0.012f);
                if (alpha) {
                    AnimeTechFx.line(b, p, x, y, z, ex, ey, ez, w * 1.8f, w * 1.8f,
                            AnimeTechFx.argb(0xFFFFFF, 0.9f * a), AnimeTechFx.argb(0xFFFFFF, 0.9f * a), 0f, 0f, 0f);
                    AnimeTechFx.line(b, p, x, y, z, ex, ey, ez, w, w, AnimeTechFx.argb(0x14121A, a),
                            AnimeTechFx.argb(0x14121A, a), 0f, 0f, 0f);
                    // extra gives the marker position as a fraction of the line; zero or negative
                    // falls back to 0.7.
                    float share = c.extra > 0f ? c.extra : 0.7f;
                    for (int i = 0; i <= 10; i++) {
                        float f = i / 10f;
                        // Ticks every tenth of the line only up to the drawn end; the two end
                        // ticks are 7w long and the inner ones 4w, along AnimeTechFx's u vector.
                        if (f > drawn) break;
                        float mx = x + (bx - x) * f, my = y + (by - y) * f, mz = z + (bz - z) * f;
                        float tick = i != 0 && i != 10 ? w * 4f : w * 7f;
                        AnimeTechFx.line(b, p, mx - AnimeTechFx.ux * tick, my - AnimeTechFx.uy * tick,
                                mz - AnimeTechFx.uz * tick, mx + AnimeTechFx.ux * tick, my + AnimeTechFx.uy * tick,
                                mz + AnimeTechFx.uz * tick, w * 0.6f, w * 0.6f, AnimeTechFx.argb(0x14121A, a),
                                AnimeTechFx.argb(0x14121A, a), 0f, 0f, 0f);
                    }
                    // The marker appears once the growing line has passed the share point.
                    if (drawn >= share) {
                        float wx = x + (bx - x) * share, wy = y + (by - y) * share, wz = z + (bz - z) * share;
                        AnimeTechFx.fan(b, p, wx, wy, wz, w * 7f, 4, AnimeTechFx.argb(0xFFFFFF, a),
                                AnimeTechFx.argb(GOLD, a));
                    }
                }
            }
            case 5 -> {
                float[] q = plane(c.bx, c.by, c.bz);
                float e = 1f - (1f - t) * (1f - t);
                if (alpha) {
                    pring(b, p, x, y, z, q, s * e * 0.85f, s * e, AnimeTechFx.argb(0xFFFFFF, out), AnimeTechFx.argb(GOLD, out), 0f, 0f);
                    if (t < 0.4f) {
                        float k = 1f - t / 0.4f;
                        // For the first 40 percent, eight rays at 0.2 rad past each eighth of a
                        // turn, alternating 0.9s and 0.5s long, fade as k drops from 1 to 0.
                        for (int i = 0; i < 8; i++) {
                            float a = i * Mth.TWO_PI / 8f + 0.2f;
                            AnimeTechFx.ray(b, p, x, y, z, a, 0f, s * (i % 2 == 0 ? 0.9f : 0.5f), s * 0.07f, 0f, AnimeTechFx.argb(0xFFFFFF, k), AnimeTechFx.argb(GOLD, k));
                        }
                    }
                } else
                    AnimeTechFx.fan(b, p, x, y, z, s * 0.6f, 20, AnimeTechFx.light(GOLD, 0.6f * out), AnimeTechFx.light(GOLD, 0f));
            }
            case 6 -> { // spike driven along b into the point, then a burst
                float dx = (float) c.bx, dy = (float) c.by, dz = (float) c.bz;
                float dl = Mth.sqrt(dx * dx + dy * dy + dz * dz);
                // A zero direction falls back to straight down so the normalisation below never
                // divides by zero.
                if (dl < 0.0001f) {
                    dx = 0f; dy = -1f; dz = 0f;
                    dl = 1f;
                }
                dx /= dl; dy /= dl; dz /= dl;
                // drive eases to 1 by t = 0.18. The tail moves from 1.4 to 0.5 spike lengths
                // behind the point, so the tip travels from 0.4 lengths short of the point to 0.5
                // lengths past it.
                float drive = AnimeTechFx.ease(Math.min(1f, t / 0.18f));
                float len = s * 1.1f;
                float tx = x - dx * len * (1.4f - 0.9f * drive);
                float ty = y - dy * len * (1.4f - 0.9f * drive);
                float tz = z - dz * len * (1.4f - 0.9f * drive);
                float hx = tx + dx * len, hy = ty + dy * len, hz = tz + dz * len;
                float a = t < 0.7f ? 1f : (1f - t) / 0.3f;
                if (alpha) {
                    AnimeTechFx.spindle(b, p, tx, ty, tz, hx, hy, hz, s * 0.09f, 0.15f,
                            AnimeTechFx.argb(0x23212A, a), AnimeTechFx.argb(0x23212A, a), 0f, 0f, 0f);
                    AnimeTechFx.spindle(b, p, tx, ty, tz, hx, hy, hz, s * 0.055f, 0.15f,
                            AnimeTechFx.argb(0xD8E6FF, a), AnimeTechFx.argb(0xFFFFFF, a), 0f, 0f, 0f);
                    // The burst starts once the spike lands; k maps t from 0.18..1 onto 0..1 and
                    // drives both growth and fade.
                    if (t > 0.18f) {
                        float k = Mth.clamp((t - 0.18f) / 0.82f, 0f, 1f);
                        float e = 1f - (1f - k) * (1f - k);
                        // Ray angles and lengths are re-rolled about twelve times over the life
                        // through frame.
                        int frame = (int) (t * 12f);
                        for (int i = 0; i < 10; i++) {
                            float ang = (i + AnimeTechFx.hash(c.seed + i + frame)) * Mth.TWO_PI / 10f;
                            AnimeTechFx.ray(b, p, x, y, z, ang, s * 0.1f,
                                    s * (0.5f + 0.7f * e) * (0.7f + 0.5f * AnimeTechFx.hash(i * 3 + frame)),
                                    s * 0.07f * (1f - k), 0f, AnimeTechFx.argb(c.color, 1f - k),
                                    AnimeTechFx.argb(0x23212A, 0f));
                        }
                        AnimeTechFx.ring(b, p, x, y, z, s * e * 0.9f, s * e, 32,
                                AnimeTechFx.argb(0xFFFFFF, 1f - k), AnimeTechFx.argb(c.color, 1f - k), 0f, 0f);
                    }
                } else if (t > 0.18f)
                    AnimeTechFx.fan(b, p, x, y, z, s * 0.7f, 20, AnimeTechFx.light(c.color, 0.6f * out), AnimeTechFx.light(c.color, 0f));
            }
            case 7 -> {
                float e = 1f - (1f - t) * (1f - t);
                if (alpha) {
                    for (int r = 0; r < 2; r++) {
                        // Two rings from the eased progress, the second trailing by 0.18; as
                        // above, a ring that has reached full size is dropped.
                        float f = Mth.clamp(e * 1.2f - r * 0.18f, 0f, 1f);
                        if (f <= 0f || f >= 1f) continue;
                        float rr = s * (0.3f + 0.9f * f);
                        AnimeTechFx.ring(b, p, x, y, z, rr * 0.9f, rr, 40, AnimeTechFx.argb(0xCFE8FF, 0.9f * (1f - f)),
                                AnimeTechFx.argb(c.color, 0.9f * (1f - f)), 0.08f, clock * 2f + r * 5);
                    }
                    if (t < 0.25f)
                        AnimeTechFx.fan(b, p, x, y, z, s * 0.35f, 20, AnimeTechFx.argb(0xFFFFFF, 1f - t / 0.25f),
                                AnimeTechFx.argb(c.color, 0.6f * (1f - t / 0.25f)));
                } else
                    AnimeTechFx.fan(b, p, x, y, z, s * (0.6f + 0.6f * e), 24, AnimeTechFx.light(c.color, 0.5f * out), AnimeTechFx.light(c.color, 0f));
            }
            case 8 -> {
                float e = AnimeTechFx.ease(t);
                if (!alpha) {
                    // six arms spiralling inward
                    for (int arm = 0; arm < 6; arm++) {
                        // Each of six arms starts at radius s and winds 2.2 rad over 8 steps
                        // toward radius 0.05, and the whole spiral turns by -4e rad as it plays;
                        // the arms also shrink to 40 percent as e reaches 1.
                        float base = arm * Mth.TWO_PI / 6f - e * 4f;
                        float pr = s;
                        float pa = base;
                        for (int st = 1; st <= 8; st++) {
                            float k = st / 8f;
                            float rr = s * (1f - k) * (1f - 0.6f * e) + 0.05f;
                            float aa = base + k * 2.2f;
                            // Each step draws an arc from the previous point (pa, pr) to the new
                            // one (aa, rr), getting thicker toward the center as k grows.
                            AnimeTechFx.arc(b, p, x, y, z, pa, pr, aa, rr, s * 0.02f, s * 0.06f * k,
                                    AnimeTechFx.light(SOUL, 0.2f * out), AnimeTechFx.light(0xFFFFFF, 0.8f * out));
                            pr = rr;
                            pa = aa;
                        }
                    }
                    if (t < 0.3f)
                        AnimeTechFx.fan(b, p, x, y, z, s * 0.6f, 20, AnimeTechFx.light(0xFFFFFF, 1f - t / 0.3f),
                                AnimeTechFx.light(SOUL, 0f));
                } else {
                    int frame = (int) (t * 8f);
                    for (int i = 0; i < 7; i++) {
                        // Angles stay fixed per seed; only the lengths re-roll with frame, and
                        // they grow over the first third of life.
                        float a = AnimeTechFx.hash(c.seed * 13 + i) * Mth.TWO_PI;
                        float len = s * (0.4f + 0.5f * AnimeTechFx.hash(c.seed + i * 7 + frame)) * Math.min(1f, t * 3f);
                        AnimeTechFx.ray(b, p, x, y, z, a, s * 0.05f, len, s * 0.03f, 0f, AnimeTechFx.argb(0x23212A, out), AnimeTechFx.argb(0x23212A, 0.3f * out));
                    }
                }
            }
            case 10 -> {
                float[] q = plane(c.bx, c.by, c.bz);
                float e = 1f - (1f - t) * (1f - t);
                if (alpha) {
                    pring(b, p, x, y, z, q, s * e * 0.9f, s * e, AnimeTechFx.argb(0xFFFFFF, out),
                            AnimeTechFx.argb(c.color, out), 0f, 0f);
                    // A dark rim just outside the colored ring; the + 0.02 keeps it visible while
                    // the ring is still tiny.
                    pring(b, p, x, y, z, q, s * e, s * e * 1.02f + 0.02f, AnimeTechFx.argb(0x23212A, 0.8f * out),
                            AnimeTechFx.argb(0x23212A, 0.8f * out), 0f, 0f);
                } else
                    pring(b, p, x, y, z, q, s * e * 0.6f, s * e * 0.9f, AnimeTechFx.light(c.color, 0f),
                            AnimeTechFx.light(c.color, 0.4f * out), 0f, 0f);
            }
            case AnimeCues.RELEASE -> {
                float[] q = AnimeCues.plane(c.bx, c.by, c.bz);
                // The ring grows with a quadratic ease-out to full size s at the end of life.
                float e = 1f - (1f - t) * (1f - t);
                if (alpha) {
                    AnimeCues.pring(b, p, x, y, z, q, s * e * 0.8f, s * e, AnimeTechFx.argb(0xFFFFFF, out), AnimeTechFx.argb(c.color, out), 0f, 0f);
                    if (t < 0.3f)
                        AnimeTechFx.fan(b, p, x, y, z, s * 0.25f, 16, AnimeTechFx.argb(0xFFFFFF, 1f - t / 0.3f), AnimeTechFx.argb(c.color, 0.5f * (1f - t / 0.3f)));
                } else {
                    for (int i = 0; i < 8; i++) {
                        // Ray angles jitter by seed only, so a release keeps the same star shape
                        // for its whole life.
                        float a = (i + AnimeTechFx.hash(c.seed + i)) * Mth.TWO_PI / 8f;
                        AnimeTechFx.ray(b, p, x, y, z, a, s * 0.4f * e, s * (0.6f + 0.6f * e), s * 0.035f * out, 0f, AnimeTechFx.light(c.color, out), AnimeTechFx.light(c.color, 0f));
                    }
                }
            }
            case AnimeCues.BOLT -> AnimeCues.bolt(b, p, x, y, z, c, t, cam, alpha);
            case AnimeCues.EXPLODE -> {
                // The fireball reaches full radius at t = 1/3.5, about 0.29, and burn fades it
                // over the last 40 percent.
                float e = AnimeTechFx.ease(Math.min(1f, t * 3.5f));
                float burn = t > 0.6f ? 1f - (t - 0.6f) / 0.4f : 1f;
                // heat stays at 1 while t is at most 1/7 and falls to 0 by t = 6/7, shifting each
                // band from its hot color toward its cool one.
                float heat = Mth.clamp(1.2f - t * 1.4f, 0f, 1f); // 1 = hottest colors, 0 = cooled
                float r = s * e * (1f + 0.2f * t);
                float lift = s * t * t * 0.6f; // rising column
                // A color of 0 selects the default orange before it is mixed halfway toward gold.
                int hot = AnimeTechFx.mix(c.color == 0 ? 0xFF6A12 : c.color, 0xFFC83A, 0.5f);
                if (alpha) {
                    AnimeTechFx.bandsAlpha(b, p, x, y + lift, z, r, 32, new float[]{0f, 0.32f, 0.6f, 0.86f, 1f},
                            new int[]{
                                    AnimeTechFx.argb(AnimeTechFx.mix(0xFFC83A, 0xFFF6D0, heat), burn),
                                    AnimeTechFx.argb(AnimeTechFx.mix(hot, 0xFFF6D0, heat), burn),
                                    AnimeTechFx.argb(AnimeTechFx.mix(0xFF6A12, 0xFFC83A, heat), burn),
                                    AnimeTechFx.argb(AnimeTechFx.mix(0xC81E08, 0xFF6A12, heat), burn),
                                    AnimeTechFx.argb(AnimeTechFx.mix(0x401008, 0xC81E08, heat), burn) // dark rim
                            }, clock);
                } else {
                    // flecks hurled outward, rising with the column
                    int frame = (int) (clock * 0.5f);
                    // Fleck directions follow the shared clock, not the cue's progress, so they
                    // re-roll at the same rate for every explosion on screen.
                    for (int i = 0; i < 14; i++) {
                        float ang = (i + AnimeTechFx.hash(i * 3 + frame)) * Mth.TWO_PI / 14f;
                        AnimeTechFx.ray(b, p, x, y + lift, z, ang, r * 0.85f, r * (1.15f + 0.35f * AnimeTechFx.hash(i * 11 + frame)),
                                r * 0.09f, 0f, AnimeTechFx.light(0xFFC83A, 0.7f * burn), AnimeTechFx.light(0xFF6A12, 0f));
                    }
                }
            }
            default -> { }
        }
    }

    /**
     * A zero normal makes plane() return the camera basis, so the panels always face the viewer.
     * opacity a holds until t = 0.65 and open eases to 1 by t = 0.3.
     */
    private static void jackpot(VertexConsumer b, PoseStack.Pose p, float x, float y, float z, float s, float t,
                                boolean alpha, int seed, float clock) {
        float open = AnimeTechFx.ease(Math.min(1f, t / 0.3f));
        float a = t < 0.65f ? 1f : (1f - t) / 0.35f;
        float[] q = plane(0, 0, 0);
        float H = s * 0.9f, W = s * 0.55f;
        if (alpha) {
            // White flash over the first 12 percent of life.
            if (t < 0.12f)
                AnimeTechFx.fan(b, p, x, y, z, s * 1.4f, 24, AnimeTechFx.argb(0xFFFFFF, 1f - t / 0.12f),
                        AnimeTechFx.argb(GREEN, 0f));
            // Three expanding rings, the middle one pink, on the same staggered schedule as the
            // rings above.
            for (int k = 0; k < 3; k++) {
                float f = Mth.clamp(t * 1.6f - k * 0.18f, 0f, 1f);
                if (f <= 0f || f >= 1f) continue;
                float rr = s * (0.4f + 1.6f * f);
                AnimeTechFx.ring(b, p, x, y, z, rr, rr + s * 0.07f, 40,
                        AnimeTechFx.argb(k == 1 ? PINK : GREEN, 1f - f),
                        AnimeTechFx.argb(k == 1 ? PINK : GREEN, 1f - f), 0f, 0f);
            }
            if (t < 0.7f) {
                // two framed panels sliding apart
                float slide = open * W * 1.15f;
                for (int side = -1; side <= 1; side += 2) {
                    float u0 = side < 0 ? -W - slide : slide;
                    float u1 = side < 0 ? -slide : W + slide;
                    prect(b, p, x, y, z, q, u0 - W * 0.04f, -H - W * 0.04f, u1 + W * 0.04f, H + W * 0.04f,
                            AnimeTechFx.argb(0x23212A, a));
                    prect(b, p, x, y, z, q, u0, -H, u1, H, AnimeTechFx.argb(GOLD, a));
                    prect(b, p, x, y, z, q, u0 + W * 0.08f, -H + W * 0.08f, u1 - W * 0.08f, H - W * 0.08f,
                            AnimeTechFx.argb(0x1E9E4E, a));
                    for (int bar = -2; bar <= 2; bar++)
                        prect(b, p, x, y, z, q, u0 + W * 0.12f, bar * H * 0.36f - H * 0.03f, u1 - W * 0.12f,
                                bar * H * 0.36f + H * 0.03f, AnimeTechFx.argb(0x6BF09A, a));
                }
            }
        } else {
            // Twenty-four rays rotate slowly with the shared clock; each length is re-rolled from
            // frame plus seed, and the rays grow over the first quarter of life.
            int frame = (int) (t * 14f);
            float e = AnimeTechFx.ease(Math.min(1f, t / 0.25f));
            for (int i = 0; i < 24; i++) {
                float ang = i * Mth.TWO_PI / 24f + clock * 0.02f;
                float len = s * (0.9f + 1.1f * e) * (0.75f + 0.4f * AnimeTechFx.hash(i * 7 + frame + seed));
                AnimeTechFx.ray(b, p, x, y, z, ang, s * 0.2f, len, s * 0.09f, 0f,
                        AnimeTechFx.light(i % 2 == 0 ? GOLD : GREEN, 0.9f * a), AnimeTechFx.light(GREEN, 0f));
            }
            AnimeTechFx.fan(b, p, x, y, z, s * 1.2f * e, 28, AnimeTechFx.light(GREEN, 0.6f * a),
                    AnimeTechFx.light(GREEN, 0f));
        }
    }

    /** Two in-plane axes (u, v) for the plane with the given normal; a zero normal falls back to the camera basis. */
    private static float[] plane(double nx, double ny, double nz) {
        // With a nonzero normal the first axis is a vector perpendicular to it and the second is
        // normal x first. A normal near vertical (|ny| >= 0.9) uses a different helper so the
        // first axis never degenerates: normal (0, 1, 0) gives first axis (0, 0, 1) and second
        // axis (1, 0, 0).
        double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // The fallback reads AnimeTechFx's l and u vectors, which submit() refreshes through
        // basis() before any draw.
        if (l < 1e-6) return new float[]{AnimeTechFx.lx, AnimeTechFx.ly, AnimeTechFx.lz, AnimeTechFx.ux, AnimeTechFx.uy, AnimeTechFx.uz};
        nx /= l; ny /= l; nz /= l;
        double ax, ay, az;
        if (Math.abs(ny) < 0.9) { ax = nz; ay = 0; az = -nx; } else { ax = 0; ay = -nz; az = ny; }
        double al = Math.sqrt(ax * ax + ay * ay + az * az);
        ax /= al; ay /= al; az /= al;
        return new float[]{(float) ax, (float) ay, (float) az,
                (float) (ny * az - nz * ay), (float) (nz * ax - nx * az), (float) (nx * ay - ny * ax)};
    }

    /**
     * Scratch storage for bolt points and widths; bolt() uses at most 12 slots, since n is at most
     * 11 and it fills indices 0..n. The arrays are shared by every bolt drawn.
     */
    private static final float[] BX = new float[12], BY = new float[12], BZ = new float[12], BW = new float[12];

    private static void bolt(VertexConsumer b, PoseStack.Pose p, float x, float y, float z, Cue c, float t, Vec3 cam, boolean alpha) {
        float bx = (float) (c.bx - cam.x), by = (float) (c.by - cam.y), bz = (float) (c.bz - cam.z);
        float dx = bx - x, dy = by - y, dz = bz - z;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // Endpoints under 0.05 blocks apart draw nothing.
        if (len < 0.05f) return;
        float a = t < 0.6f ? 1f : (1f - t) / 0.4f;
        // t*c.life is the elapsed time in seconds, so frame steps once every three seconds.
        int frame = (int) (t * c.life / 3f); // the jagged path is re-rolled whenever frame changes
        // Segment count grows with length, clamped from 3 to 11: 5 blocks gives 6 segments, 20
        // blocks gives 11.
        int n = Mth.clamp((int) (len / 1.1f) + 2, 3, 11);
        float amp = Math.min(len * 0.22f, c.size * 0.9f + 0.1f);
        // Base width is 0.8 percent of length, kept between 0.03 and 0.075, or up to 0.5 for bolts
        // longer than 40: 5 blocks gives 0.04, 50 blocks gives 0.4.
        float w = Mth.clamp(len * 0.008f, 0.03f, len > 40f ? 0.5f : 0.075f);
        float spin = AnimeTechFx.hash(c.seed * 7 + frame) * Mth.TWO_PI;
        for (int i = 0; i <= n; i++) {
            // Endpoints stay fixed; each inner point slides by up to 0.3 of a segment along the
            // line. Sideways offsets alternate sign, scale with sin(pi f) so they vanish at both
            // ends, and lie in the camera-facing plane rotated by turn.
            float f = i == 0 || i == n ? (float) i / n : (i + (AnimeTechFx.hash(c.seed * 31 + i + frame * 97) - 0.5f) * 0.6f) / n;
            float side = i == 0 || i == n ? 0f : (i % 2 == 0 ? 1 : -1) * amp * (0.45f + 0.55f * AnimeTechFx.hash(c.seed * 17 + i * 3 + frame * 53)) * Mth.sin(Mth.PI * f);
            float turn = spin + (AnimeTechFx.hash(c.seed * 13 + i + frame * 29) - 0.5f) * 1.2f;
            float j = Mth.cos(turn) * side, k = Mth.sin(turn) * side;
            BX[i] = x + dx * f + AnimeTechFx.lx * j + AnimeTechFx.ux * k;
            BY[i] = y + dy * f + AnimeTechFx.ly * j + AnimeTechFx.uy * k;
            BZ[i] = z + dz * f + AnimeTechFx.lz * j + AnimeTechFx.uz * k;
            // thick in the middle, tapered at the ends, thinner close to the camera
            BW[i] = w * (0.25f + 1.05f * (float) Math.pow(Mth.sin(Mth.PI * i / n), 0.6))
                    * Mth.clamp(Mth.sqrt(BX[i] * BX[i] + BY[i] * BY[i] + BZ[i] * BZ[i]) / 5f, 0.2f, 1f);
        }
        // Ink goes down first, then body, then core, each over the last. Fans at inner points fill
        // the joints between segments so the bends show no gaps.
        if (alpha) {
            // dark outline, colored body, white core
            int ink = AnimeTechFx.argb(0x23212A, a), body = AnimeTechFx.argb(c.color, a), core = AnimeTechFx.argb(0xFFFFFF, a);
            for (int i = 0; i < n; i++) AnimeTechFx.line(b, p, BX[i], BY[i], BZ[i], BX[i + 1], BY[i + 1], BZ[i + 1],
                    BW[i] + 0.035f, BW[i + 1] + 0.035f, ink, ink, 0f, 0f, 0f);
            for (int i = 1; i < n; i++) AnimeTechFx.fan(b, p, BX[i], BY[i], BZ[i], BW[i] + 0.035f, 6, ink, ink);
            for (int i = 0; i < n; i++) AnimeTechFx.line(b, p, BX[i], BY[i], BZ[i], BX[i + 1], BY[i + 1], BZ[i + 1],
                    BW[i], BW[i + 1], body, body, 0f, 0f, 0f);
            for (int i = 1; i < n; i++) AnimeTechFx.fan(b, p, BX[i], BY[i], BZ[i], BW[i], 6, body, body);
            for (int i = 0; i < n; i++) AnimeTechFx.line(b, p, BX[i], BY[i], BZ[i], BX[i + 1], BY[i + 1], BZ[i + 1],
                    BW[i] * 0.38f, BW[i + 1] * 0.38f, core, core, 0f, 0f, 0f);
        } else {
            // Glow is two wider, fainter copies of the path, 2.2 and 4.2 times the point width.
            int g1 = AnimeTechFx.light(c.color, 0.32f * a), g2 = AnimeTechFx.light(c.color, 0.14f * a);
            for (int i = 0; i < n; i++) {
                AnimeTechFx.line(b, p, BX[i], BY[i], BZ[i], BX[i + 1], BY[i + 1], BZ[i + 1], BW[i] * 2.2f, BW[i + 1] * 2.2f, g1, g1, 0f, 0f, 0f);
                AnimeTechFx.line(b, p, BX[i], BY[i], BZ[i], BX[i + 1], BY[i + 1], BZ[i + 1], BW[i] * 4.2f, BW[i + 1] * 4.2f, g2, g2, 0f, 0f, 0f);
            }
        }
    }

    /** Retires expired cues and submits the live ones in an additive pass and an alpha pass. */
    static void submit(SubmitCustomGeometryEvent event) {
        // Nothing is sorted or submitted when the pool is empty.
        if (LIVE.isEmpty()) return;
        long now = System.nanoTime();
        // Expired cues go back to FREE in the same pass that removes them, so cue() can reuse
        // them.
        LIVE.removeIf(c -> {
            boolean dead = (now - c.born) / 1e9f >= c.life;
            if (dead) FREE.add(c);
            return dead;
        });
        // Checked again because the sweep above may have emptied the list.
        if (LIVE.isEmpty()) return;
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        float clock = AnimeTechFx.clock();
        // Far to near so alpha layers blend in order; this also leaves the farthest cue first,
        // which is the one cue() recycles when the pool is full.
        LIVE.sort((p, q) -> Double.compare(q.distSq(cam), p.distSq(cam))); // back-to-front for the alpha pass
        PoseStack ps = event.getPoseStack();
        SubmitNodeCollector out = event.getSubmitNodeCollector();
        // now was taken once above, so both passes give each cue the same t; the clamp keeps t in
        // [0,1].
        FxRender.afterTerrain(out, ps, AnimeTechFx.ADD, (pose, buf) -> {
            // basis() runs at the start of each batch, before any draw reads AnimeTechFx's l and u
            // vectors.
            AnimeTechFx.basis();
            for (Cue c : LIVE)
                draw(buf, pose, c, Mth.clamp((now - c.born) / 1e9f / c.life, 0f, 1f), cam, clock, false);
        });
        FxRender.afterTerrain(out, ps, AnimeTechFx.ALPHA, (pose, buf) -> {
            AnimeTechFx.basis();
            for (Cue c : LIVE)
                draw(buf, pose, c, Mth.clamp((now - c.born) / 1e9f / c.life, 0f, 1f), cam, clock, true);
        });
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private AnimeCues() {
    }
}
