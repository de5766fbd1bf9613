package com.melberel.jjk.domain.client.shell;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Painted only from inside the shell: the garden sunk in ink. What's in it:
 * <ul>
 *   <li>the ink's surface far overhead: a pale window at the zenith with caustic rings spreading
 *       from it;</li>
 *   <li>a glow band in the domain's accent colour along the base of the shell;</li>
 *   <li>ink clouds blooming and thinning out in the dark, each with a faint rim of light;</li>
 *   <li>shikigami shadows standing around the depths and facing the centre - dogs on the floor,
 *       Nue hovering above - whose pale eyes open now and then;</li>
 *   <li>bubbles rising toward the surface.</li>
 * </ul>
 * Nothing is painted above the ink's level ({@link G2Paint#topLimit}), which climbs with the
 * flooding burst and sinks again as the garden drains.
 */
public final class InkDepthsPainter implements ShellPainter {

    /**
     * Colours are plain RGB with no alpha byte; ShellCtx.argb or the 0xFF000000 mask adds alpha
     * where each one is used.
     */
    static final int INK     = 0x020104; // the depths' own black
    static final int SHADOW  = 0x07050C; // shikigami shadows, before the horizon tints them
    static final int SURFACE = 0x9C8CFF; // light through the surface
    static final int BUBBLE  = 0xC8BEFF; // rising bubbles
    static final int EYE     = 0xE8E2FF; // shikigami eyes

    /** A quarter turn of elevation: the zenith. */
    private static final float ZENITH = (float) (Math.PI / 2);

    /**
     * Scratch vectors are shared fields, so paint is not reentrant and each figure must be fully
     * drawn before the next pivot is set.
     */
    private final Vector3f pivot = new Vector3f(), right = new Vector3f(), up = new Vector3f();
    private final Vector3f at = new Vector3f(), nrm = new Vector3f(), tmp = new Vector3f();
    private final Vector3f p0 = new Vector3f(), p1 = new Vector3f(), p2 = new Vector3f(), p3 = new Vector3f();

    @Override
    public void paint(ShellCtx c) {
        // only painted from inside the shell
        if (!c.inside) return;
        float a = c.vis;
        // Below 1% visibility nothing is painted.
        if (a <= 0.01f) return;
        // The ink's level, relative to the centre: it is below the floor until the flood rises.
        float top = G2Paint.topLimit(c, true);
        // Every layer is kept between the clip plane and the ink's level, so there is nothing to
        // paint until the ink is more than 0.05 above the clip plane.
        if (top <= c.yClip + 0.05f) return;
        // The shadows stir once the flood has settled, over 30 ticks from the end of the
        // expansion.
        float stir = G2Paint.ease(G2Paint.sealedFor(c) / 30f);

        // All five layers share the scratch vectors, so each runs to completion before the next
        // one starts.
        band(c, a, top);
        clouds(c, a, top);
        shadows(c, a, top, stir);
        bubbles(c, a, top);
        surface(c, a, top);
    }

    /** The accent glow band rising from the floor ring, with a slow swell running round it. */
    private void band(ShellCtx c, float a, float top) {
        ShellCtx.Batch g = c.glow();
        int rgb = c.d.accent & 0xFFFFFF;
        // The band is 7 blocks tall on a radius-32 shell and never reaches above the ink.
        float y0 = c.yClip + 0.02f, y1 = Math.min(top, c.yClip + 7f * c.d.radius / 32f);
        if (y1 <= y0 + 0.05f) return;
        // Radii where the two planes cut the sphere; max(0, ...) keeps sqrt from going NaN.
        float r0 = Mth.sqrt(Math.max(0, c.rr * c.rr - y0 * y0));
        float r1 = Mth.sqrt(Math.max(0, c.rr * c.rr - y1 * y1));
        int segs = 64;
        for (int i = 0; i < segs; i++) {
            float f0 = (float) (2 * Math.PI * i / segs), f1 = (float) (2 * Math.PI * (i + 1) / segs);
            // Four swells drift round the ring; the band never drops below 40% of its brightness.
            float swell = 0.7f + 0.3f * Mth.sin(f0 * 4f + c.time * 0.03f);
            // At full visibility the floor edge's alpha runs from 0.064 to 0.16 as the swell
            // passes.
            int lo = ShellCtx.argb(rgb, 0.16f * a * swell), hi = ShellCtx.argb(rgb, 0f);
            p0.set(Mth.cos(f0) * r0, y0, Mth.sin(f0) * r0);
            p1.set(Mth.cos(f1) * r0, y0, Mth.sin(f1) * r0);
            p2.set(Mth.cos(f1) * r1, y1, Mth.sin(f1) * r1);
            p3.set(Mth.cos(f0) * r1, y1, Mth.sin(f0) * r1);
            // Upper edge alpha is zero, so each quad fades from the floor upward.
            c.quad(g, p0, p1, p2, p3, lo, lo, hi, hi);
        }
    }

    /**
     * Ink clouds: each blooms out and thins away over its own cycle, then comes back somewhere
     * else. A glow disc under each one leaves a faint rim of light around the ink.
     */
    private void clouds(ShellCtx c, float a, float top) {
        ShellCtx.Batch g = c.glow(), ink = c.translucent();
        float r = c.d.radius;
        int rim = c.d.accent & 0xFFFFFF;
        // Fast mode draws 10 clouds instead of 22.
        int n = c.fast ? 10 : 22;
        for (int i = 0; i < n; i++) {
            // Cycles last 220 to 380 ticks, each cloud starting at its own phase.
            float period = 220f + 160f * G2Paint.rand(c.d.seed, 700 + i);
            // t keeps rising with time. Its whole part counts cycles and its fraction is the point
            // in the current cycle: period 300, time 450 and offset 0.25 give t 1.75, cycle 1 and
            // life 0.75.
            float t = c.time / period + G2Paint.rand(c.d.seed, 720 + i);
            int cycle = (int) Math.floor(t);
            float life = t - cycle;
            // A new cycle reseeds the cloud's place, so it reappears elsewhere.
            long seed = c.d.seed + cycle * 0x9E3779B9L;
            float az = 6.2832f * G2Paint.rand(seed, 740 + i);
            // Elevation stays between 0.04 and 0.89 rad, so no cloud sits right on the horizon or
            // overhead.
            float el = 0.04f + 0.85f * G2Paint.rand(seed, 760 + i);
            // Clouds sit 1.6 to 4 radii out.
            float dist = r * (1.6f + 2.4f * G2Paint.rand(seed, 780 + i));
            G2Paint.dir(az, el, pivot).mul(dist);
            // Clouds still above the ink's level are left out.
            if (Float.isNaN(ShellMath.project(c.o, pivot, c.rr, at)) || at.y > top) continue;
            G2Paint.facingCentre(az, right, up);
            // Blooms to full size over the first 40% of its cycle; fades in quickly and thins out
            // over the last 80%.
            float size = dist * (0.05f + 0.05f * G2Paint.rand(seed, 800 + i)) * (0.4f + 0.6f * G2Paint.ease(life * 2.5f));
            // The two branches meet at 1 when life is 0.2. At life 0.1 and at life 0.6 the fade is
            // 0.5.
            float fade = life < 0.2f ? life / 0.2f : 1f - (life - 0.2f) / 0.8f;
            float rot = 6.2832f * G2Paint.rand(seed, 820 + i) + c.time * 0.002f;
            float minY = c.yClip + 0.05f;
            // The glow is clear at the middle and brightest at its rim, just outside the ink.
            G2Paint.ellipse(c, g, pivot, right, up, 0f, 0f, size * 1.12f, size * 0.78f, rot, 18,
                    ShellCtx.argb(rim, 0f), ShellCtx.argb(rim, 0.10f * a * fade), c.rr, minY);
            // The ink is 1 by 0.7 of size against the glow's 1.12 by 0.78, so the glow's bright
            // rim sits about 12% and 11% past the ink's edge.
            G2Paint.ellipse(c, ink, pivot, right, up, 0f, 0f, size, size * 0.7f, rot, 18,
                    ShellCtx.argb(INK, 0.75f * a * fade), ShellCtx.argb(INK, 0f), c.rr, minY);
            // a smaller curl off one side of the cloud
            G2Paint.ellipse(c, ink, pivot, right, up, size * 0.6f * Mth.cos(rot), size * 0.5f * Mth.sin(rot),
                    size * 0.45f, size * 0.35f, -rot, 12,
                    ShellCtx.argb(INK, 0.6f * a * fade), ShellCtx.argb(INK, 0f), c.rr, minY);
        }
    }

    /**
     * The shikigami shadows, spread round the depths between 1.5 and 3 radii out, facing the
     * centre: Divine Dogs on the floor and every third one a Nue hovering above it. They melt
     * into the horizon colour with distance and appear only once the ink has risen over them.
     */
    private void shadows(ShellCtx c, float a, float top, float stir) {
        ShellCtx.Batch flat = c.flat(), g = c.glow();
        float r = c.d.radius;
        long seed = c.d.seed;
        // Alpha is masked off so the result can be lerped as plain RGB.
        int hor = c.d.blend(c.d.prevHorizon, c.d.horizon, c.pt) & 0xFFFFFF;
        int n = c.fast ? 6 : 10;
        float minY = c.yClip + 0.02f;
        for (int i = 0; i < n; i++) {
            // Evenly spread, each nudged by up to 70% of its slot.
            float az = 6.2832f * (i + 0.7f * G2Paint.rand(seed, 500 + i)) / n;
            float far = G2Paint.rand(seed, 520 + i);
            // far sets both distance (1.5 to 3 radii) and how strongly the figure is tinted toward
            // the horizon.
            float dist = r * (1.5f + 1.5f * far);
            // Indices 2, 5 and 8 are Nue: three of ten figures, or two of six in fast mode.
            boolean nue = i % 3 == 2;
            // A figure's unit grows with distance, so far shadows are bigger still: a dog is
            // about 6.5 units tall.
            float s = dist * 0.04f;
            // Nue hover 8 to 12 units up and bob slowly.
            float lift = nue ? s * (8f + 4f * G2Paint.rand(seed, 540 + i) + 0.6f * Mth.sin(c.time * 0.04f + i)) : 0f;
            float height = (nue ? 3f : 6.5f) * s;
            pivot.set(Mth.cos(az) * dist, c.yClip + lift, Mth.sin(az) * dist);
            // The whole figure, top included, must be under the ink, or it is skipped.
            if (pivot.y + height > top) continue;
            G2Paint.facingCentre(az, right, up);
            // Faces one way or the other along the wall.
            float face = G2Paint.rand(seed, 560 + i) < 0.5f ? -1f : 1f;
            // The tint moves 10% to 45% of the way toward the horizon colour. The full alpha byte
            // makes the shadow opaque.
            int col = 0xFF000000 | G2Paint.lerpRgb(SHADOW, hor, 0.1f + 0.35f * far);
            // stir is 0 until the flood settles, so no eyes open before then.
            float open = stir * eyes(c, seed, i);
            if (nue) nue(c, flat, g, s, face, col, open, a, minY, i);
            else dog(c, flat, g, s, face, col, open, a, minY, i);
        }
    }

    /**
     * How open figure {@code i}'s eyes are (0..1): open for 65% of a cycle of 260 to 460 ticks,
     * easing over 4% of the cycle at either end.
     */
    private static float eyes(ShellCtx c, long seed, int i) {
        float period = 260f + 200f * G2Paint.rand(seed, 580 + i);
        float ph = (c.time / period + G2Paint.rand(seed, 600 + i)) % 1f;
        // The eyes open over phase 0.1 to 0.14, stay open, and close over 0.71 to 0.75. That is
        // 65% of the cycle.
        return G2Paint.ease((ph - 0.1f) / 0.04f) * G2Paint.ease((0.75f - ph) / 0.04f);
    }

    /** A Divine Dog standing on the floor, muzzle toward {@code face}. */
    private void dog(ShellCtx c, ShellCtx.Batch flat, ShellCtx.Batch g, float s, float face, int col,
                     float open, float a, float minY, int i) {
        float rr = c.rr;
        // it breathes
        float breath = 1f + 0.03f * Mth.sin(c.time * 0.08f + i);
        // legs first, so the body covers their tops
        G2Paint.bar(c, flat, pivot, right, up, 1.6f * face * s, 2.2f * s, 1.7f * face * s, 0f, 0.55f * s, col, rr, minY);
        G2Paint.bar(c, flat, pivot, right, up, 1.0f * face * s, 2.2f * s, 0.9f * face * s, 0f, 0.5f * s, col, rr, minY);
        G2Paint.bar(c, flat, pivot, right, up, -1.6f * face * s, 2.2f * s, -1.5f * face * s, 0f, 0.55f * s, col, rr, minY);
        G2Paint.bar(c, flat, pivot, right, up, -1.0f * face * s, 2.2f * s, -1.2f * face * s, 0f, 0.5f * s, col, rr, minY);
        // the tail sways
        float sway = 0.3f * Mth.sin(c.time * 0.05f + i * 1.7f);
        G2Paint.bar(c, flat, pivot, right, up, -2.1f * face * s, 2.8f * s, (-3.2f + sway) * face * s, 3.9f * s, 0.45f * s, col, rr, minY);
        // body, chest, head and muzzle
        G2Paint.ellipse(c, flat, pivot, right, up, 0f, 2.4f * s, 2.3f * s, 1.05f * s * breath, 0.08f * face, 16, col, col, rr, minY);
        G2Paint.ellipse(c, flat, pivot, right, up, 1.4f * face * s, 2.9f * s, 1.1f * s, 1.2f * s * breath, 0f, 14, col, col, rr, minY);
        G2Paint.ellipse(c, flat, pivot, right, up, 2.5f * face * s, 4.1f * s, 0.95f * s, 0.8f * s, 0.3f * face, 14, col, col, rr, minY);
        G2Paint.ellipse(c, flat, pivot, right, up, 3.4f * face * s, 3.9f * s, 0.75f * s, 0.42f * s, -0.15f * face, 12, col, col, rr, minY);
        // pointed ears
        G2Paint.poly(c, flat, pivot, right, up,
                new float[]{2.1f * face * s, 4.7f * s, 2.35f * face * s, 6.0f * s, 2.75f * face * s, 4.8f * s}, col, rr, minY);
        G2Paint.poly(c, flat, pivot, right, up,
                new float[]{2.7f * face * s, 4.7f * s, 3.05f * face * s, 5.9f * s, 3.2f * face * s, 4.6f * s}, col, rr, minY);
        // The eye sits inside the head ellipse centred at 2.5, 4.1.
        eye(c, g, 2.85f * face * s, 4.25f * s, s, open, a, minY);
    }

    /** A Nue hovering with its wings spread, head turned toward {@code face}. */
    private void nue(ShellCtx c, ShellCtx.Batch flat, ShellCtx.Batch g, float s, float face, int col,
                     float open, float a, float minY, int i) {
        float rr = c.rr;
        // slow wingbeats: the tips rise and fall 2 units
        float flap = Mth.sin(c.time * 0.12f + i * 2.3f);
        // side runs -1 then 1, mirroring the same wing outline to the left and right.
        for (int side = -1; side <= 1; side += 2) {
            // Each wing is a fan from the shoulder out to a raised tip, its trailing edge cut into
            // three feathers.
            G2Paint.poly(c, flat, pivot, right, up, new float[]{
                    side * 0.6f * s, 0.7f * s,
                    side * 5.6f * s, (1.6f + 2f * flap) * s,
                    side * 5.0f * s, (-0.2f + 1.4f * flap) * s,
                    side * 4.0f * s, (0.1f + flap) * s,
                    side * 3.5f * s, (-0.8f + 0.8f * flap) * s,
                    side * 2.4f * s, (-0.4f + 0.4f * flap) * s,
                    side * 1.8f * s, -1.0f * s,
                    side * 0.6f * s, -0.6f * s}, col, rr, minY);
        }
        // tail, body and head
        G2Paint.poly(c, flat, pivot, right, up,
                new float[]{-0.5f * s, -1.1f * s, 0.5f * s, -1.1f * s, 0.8f * s, -3.0f * s, -0.8f * s, -3.0f * s}, col, rr, minY);
        G2Paint.ellipse(c, flat, pivot, right, up, 0f, 0f, 1.0f * s, 1.5f * s, 0f, 14, col, col, rr, minY);
        G2Paint.ellipse(c, flat, pivot, right, up, 0.2f * face * s, 1.8f * s, 0.8f * s, 0.7f * s, 0f, 14, col, col, rr, minY);
        // horned crown
        G2Paint.poly(c, flat, pivot, right, up,
                new float[]{-0.5f * s, 2.2f * s, -0.9f * s, 3.2f * s, -0.1f * s, 2.4f * s}, col, rr, minY);
        G2Paint.poly(c, flat, pivot, right, up,
                new float[]{0.5f * s, 2.2f * s, 0.9f * s, 3.2f * s, 0.1f * s, 2.4f * s}, col, rr, minY);
        // Two eyes 0.6 units apart, shifted 0.2 units toward face.
        eye(c, g, (0.2f * face - 0.3f) * s, 1.9f * s, s, open, a, minY);
        eye(c, g, (0.2f * face + 0.3f) * s, 1.9f * s, s, open, a, minY);
    }

    /** A pale slit eye with a soft accent glow around it; nothing while shut. */
    private void eye(ShellCtx c, ShellCtx.Batch g, float x, float y, float s, float open, float a, float minY) {
        // Eyes that are nearly shut add nothing.
        if (open <= 0.02f) return;
        int glow = c.d.accent & 0xFFFFFF;
        G2Paint.ellipse(c, g, pivot, right, up, x, y, 0.7f * s, 0.5f * s, 0f, 12,
                ShellCtx.argb(glow, 0.3f * a * open), ShellCtx.argb(glow, 0f), c.rr, minY);
        // Only the slit's height scales with open, so the eye shuts top to bottom.
        G2Paint.ellipse(c, g, pivot, right, up, x, y, 0.22f * s, 0.12f * s * open, 0f, 10,
                ShellCtx.argb(EYE, 0.9f * a * open), ShellCtx.argb(EYE, 0.3f * a * open), c.rr, minY);
    }

    /**
     * Bubbles rising from the floor, each on its own column between 1.1 and 4.1 radii out, to a
     * height of 0.9 of that distance; they fade in off the floor and out near the top.
     */
    private void bubbles(ShellCtx c, float a, float top) {
        ShellCtx.Batch g = c.glow();
        float r = c.d.radius;
        long seed = c.d.seed;
        int n = c.fast ? 50 : 110;
        for (int i = 0; i < n; i++) {
            float dist = r * (1.1f + 3.0f * G2Paint.rand(seed, 200 + i));
            float span = dist * 0.9f;
            // Speed grows with distance, so every column is climbed in 260 to 600 ticks.
            float speed = dist * (0.0015f + 0.002f * G2Paint.rand(seed, 300 + i));
            // h wraps within [0, span). Worked example: at distance 64 the span is 57.6 and the
            // speed 0.096 to 0.224 per tick, so the climb takes 257 to 600 ticks.
            float h = (c.time * speed + span * G2Paint.rand(seed, 400 + i)) % span;
            float u = h / span;
            // Each column wobbles a little round the centre as the bubble rises.
            float az = 6.2832f * G2Paint.rand(seed, 100 + i) + 0.02f * Mth.sin(c.time * 0.05f + i);
            tmp.set(Mth.cos(az) * dist, c.yClip + h, Mth.sin(az) * dist);
            float e = ShellMath.project(c.o, tmp, c.rr, at);
            // Skip bubbles that cannot be placed, that land at the clip plane or above the ink.
            if (Float.isNaN(e) || at.y < c.yClip + 0.05f || at.y > top) continue;
            // Bubbles face outward from the shell centre o.
            nrm.set(at).sub(c.o).normalize();
            // A bubble fades in over the first 10% of its climb and out over the remaining 90%.
            float fade = u < 0.1f ? u / 0.1f : 1f - (u - 0.1f) / 0.9f;
            float size = (0.12f + 0.18f * G2Paint.rand(seed, 500 + i)) * (dist / r);
            c.disc(g, at, nrm, size * e, BUBBLE, 0.5f * a * fade, true);
        }
    }

    /**
     * The surface seen from below, only once the ink has risen over the whole dome: a soft
     * window at the zenith and four wavering caustic rings spreading out from it.
     */
    private void surface(ShellCtx c, float a, float top) {
        // rr is the sphere radius, as in band(); an ink level at or above it leaves the zenith
        // under the ink.
        if (top < c.rr) return;
        ShellCtx.Batch g = c.glow();
        tmp.set(0f, 1f, 0f);
        // A wide pale disc and a narrower brighter one make the window.
        c.atInfinity(g, tmp, 0.42f, SURFACE, 0.16f * a, true);
        c.atInfinity(g, tmp, 0.2f, EYE, 0.10f * a, true);
        int rings = 4, segs = 40;
        for (int k = 0; k < rings; k++) {
            // Each ring spreads from 0.06 to 0.56 rad off the zenith over 250 ticks, fading in
            // fast and out as it widens.
            float ph = (c.time * 0.004f + k / (float) rings) % 1f;
            float ang = 0.06f + 0.5f * ph;
            // The alpha climbs over the first sixth of the phase (about 42 ticks), then falls with
            // 1 - ph: at ph 1/6 it is 0.1 * a * 5/6.
            float al = 0.10f * a * (1f - ph) * Math.min(1f, ph * 6f);
            // Nearly invisible rings are skipped.
            if (al <= 0.005f) continue;
            // The ring's half-width grows from 0.012 to 0.032 rad as it spreads.
            float wd = 0.012f + 0.02f * ph;
            int col = ShellCtx.argb(SURFACE, al);
            for (int j = 0; j < segs; j++) {
                float f0 = (float) (2 * Math.PI * j / segs), f1 = (float) (2 * Math.PI * (j + 1) / segs);
                // The rings waver like light through moving water.
                float w0 = ang + 0.02f * Mth.sin(f0 * 5f + c.time * 0.05f + k);
                float w1 = ang + 0.02f * Mth.sin(f1 * 5f + c.time * 0.05f + k);
                // A segment with any corner off the shell is skipped.
                if (Float.isNaN(c.onShell(G2Paint.dir(f0, ZENITH - (w0 - wd), tmp), p0))
                        || Float.isNaN(c.onShell(G2Paint.dir(f1, ZENITH - (w1 - wd), tmp), p1))
                        || Float.isNaN(c.onShell(G2Paint.dir(f1, ZENITH - (w1 + wd), tmp), p2))
                        || Float.isNaN(c.onShell(G2Paint.dir(f0, ZENITH - (w0 + wd), tmp), p3))) continue;
                c.quad(g, p0, p1, p2, p3, col, col, col, col);
            }
        }
    }
}
