package com.melberel.jjk.entity.boss.client;

import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.client.shell.ShellCtx;
import com.melberel.jjk.domain.client.shell.ShellPainter;
import com.melberel.jjk.domain.client.shell.ShellPainters;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Sky painter for the event horizon shell: a twinkling star field,
 * shooting stars, a black eye at the zenith and a ring around it whose
 * bright head circles over time.
 */
public final class AbyssSky implements ShellPainter {
    /**
     * Colours are 0xRRGGBB without alpha; alpha is applied by ShellCtx.argb or passed to
     * atInfinity separately.
     */
    private static final int MOON = 0xFF7CF0;
    private static final int STAR = 0xE8DCFF;
    private static final int STAR_BLUE = 0xB89CFF;
    private static final int EYE = 0x020006;

    /**
     * Reusable vectors so a frame allocates nothing; they make this painter single-threaded and
     * non-reentrant.
     */
    private final Vector3f up = new Vector3f();
    private final Vector3f firstCorner = new Vector3f();
    private final Vector3f secondCorner = new Vector3f();
    private final Vector3f thirdCorner = new Vector3f();
    private final Vector3f fourthCorner = new Vector3f();
    // Scratch direction reused by dir() callers and projectPoint().
    private final Vector3f scratchDir = new Vector3f();

    public static void init() {
        ShellPainters.register(ShellLook.EVENT_HORIZON, new AbyssSky(), true);
    }

    @Override
    public void paint(ShellCtx ctx) {
        // Only the view from inside the shell is painted; from outside nothing is drawn.
        if (!ctx.inside) {
            return;
        }
        float v = ctx.vis;
        // Ticks to seconds, assuming ctx.time counts ticks at 20 per second.
        float t = ctx.time / 20f;
        ShellCtx.Batch add = ctx.glow();

        // ===== Sparse star field, fewer stars in fast mode.
        int stars = ctx.fast ? 300 : 700;
        for (int i = 0; i < stars; i++) {
            // Seeded by index, so each star keeps the same place, colour and size every frame
            // without stored state.
            int h = hash(i * 7919 + 101);
            float u1 = ((h & 0xFFFF) / 65535f);
            float az = u1 * TAU;
            // Sine of elevation is uniform in 0.04..1, which spreads stars evenly over the dome
            // and keeps them about 2.3 degrees or more above the horizon.
            float el = (float) Math.asin(0.04 + 0.96 * ((h >>> 16) & 0x7FFF) / 32767.0); // above the rim
            dir(az, el, scratchDir);
            // Low two bits pick the colour: 0 gives MOON, 1 gives STAR_BLUE, 2 and 3 give STAR, so
            // plain stars are half of all.
            int kind = h & 3;
            int rgb = kind == 0 ? MOON : (kind == 1 ? STAR_BLUE : STAR);
            // Adding the index as a phase keeps stars with the same twinkle rate out of step.
            float tw = 0.55f + 0.45f * Mth.sin(t * (1f + (h & 7) * 0.3f) + i);
            // hash clears the top bit, so h >>> 28 is 0..7 and size runs from 0.0026 to 0.0068.
            float size = 0.0026f + ((h >>> 28) * 0.0006f);
            ctx.atInfinity(add, scratchDir, size, rgb, 0.55f * tw * v, true);
        }

        // ===== Eighteen shooting stars, brief diagonal streaks.
        for (int s = 0; s < 18; s++) {
            // Phase-shifted so they do not all move in sync.
            float life = (t * 0.18f + s / 18f) % 1f;
            // Each streak climbs from 20 to 80 degrees over one life; at t*0.18 a life lasts about
            // 5.6 s.
            float elHead = (20f + life * 60f) * DEG;
            float azHead = s * 0.349f + life * 2.2f;
            float elTail = elHead + 5f * DEG;
            float azTail = azHead + 0.18f;
            // The sine is zero at both ends of the life, so a streak fades in and out instead of
            // popping when life wraps to 0.
            float al = Mth.sin(life * (float) Math.PI) * 0.4f * v;
            seg(ctx, add, azHead, elHead, azTail, elTail, 0.0035f, 0xC8A0FF, al);
        }

        // ===== The black eye at the zenith =====
        dir(0f, (float) (Math.PI / 2), up);
        // The eye goes into the flat batch at full alpha, unlike the glow layers added after it,
        // so it stays opaque black.
        ctx.atInfinity(ctx.flat(), up, 19f * DEG, EYE, 1f, false);
        // Faint glow around the eye
        ctx.atInfinity(add, up, 26f * DEG, 0x5A2A9A, 0.18f * v, true);
        // A ring around the eye at 68 degrees elevation.
        float el = 68f * DEG;
        // Half the ring's thickness in elevation, making a 4 degree band from 66 to 70 degrees.
        float half = 2f * DEG;
        // Azimuth of the ring's head, 12 degrees per second
        float azB = t * 2f * DEG * 6f;
        // Ring segment count; every segment is one flat quad, so fewer segments show straight
        // edges.
        int div = 96;
        for (int i = 0; i < div; i++) {
            float az0 = TAU * i / div;
            float az1 = TAU * (i + 1) / div;
            // Brightness fades with the distance behind the head.
            float behind = Mth.positiveModulo(azB - az0, TAU) / TAU;
            // Quadratic fade: 1.0 at the head down to 0.25 just ahead of it on the far side.
            // Halfway round gives 0.25 + 0.75 * 0.25 = 0.4375.
            float hue = 0.25f + 0.75f * (1f - behind) * (1f - behind);
            // The head gets a lighter colour.
            int rgb = behind < 0.05f ? 0xFFF0FF : 0xB070FF;
            quad(ctx, add, az0, az1, el - half, el + half, rgb, hue * 0.7f * v);
        }
        // Two glows at the ring's head.
        dir(azB, el, scratchDir);
        ctx.atInfinity(add, scratchDir, 0.06f, 0xFFE8FF, 0.8f * v, true);
        ctx.atInfinity(add, scratchDir, 0.16f, 0xC060FF, 0.3f * v, true);
    }

    private static final float TAU = (float) (Math.PI * 2);
    private static final float DEG = (float) (Math.PI / 180);

    /** An angular rect on the shell (az0..az1, el0..el1); skipped if any
     *  corner does not project. */
    private void quad(ShellCtx ctx, ShellCtx.Batch bt,
                      float az0, float az1, float el0, float el1, int rgb, float alpha) {
        // The four corners share the scratch fields, so they must all be computed before ctx.quad
        // reads them. A partly visible rect is dropped whole rather than drawn distorted.
        if (!projectPoint(ctx, az0, el0, firstCorner)
                || !projectPoint(ctx, az1, el0, secondCorner)
                || !projectPoint(ctx, az1, el1, thirdCorner)
                || !projectPoint(ctx, az0, el1, fourthCorner)) {
            return;
        }
        int col = ShellCtx.argb(rgb, alpha);
        ctx.quad(bt, firstCorner, secondCorner, thirdCorner, fourthCorner, col, col, col, col);
    }

    /** A streak of the given width, transparent at the head and fading in
     *  towards the tail (shooting star). */
    private void seg(ShellCtx ctx, ShellCtx.Batch bt,
                     float azH, float elH, float azT, float elT, float wd, int rgb, float aHead) {
        // Width is applied as an azimuth offset in radians, so the streak gets narrower on screen
        // nearer the zenith.
        if (!projectPoint(ctx, azH - wd, elH, firstCorner)
                || !projectPoint(ctx, azH + wd, elH, secondCorner)
                || !projectPoint(ctx, azT + wd, elT, thirdCorner)
                || !projectPoint(ctx, azT - wd, elT, fourthCorner)) {
            return;
        }
        // Head corners get alpha 0 and tail corners get aHead, so the quad fades in along its
        // length.
        int head = ShellCtx.argb(rgb, 0f);
        int tail = ShellCtx.argb(rgb, aHead);
        ctx.quad(bt, firstCorner, secondCorner, thirdCorner, fourthCorner, head, head, tail, tail);
    }


    /** Projects azimuth/elevation onto the shell and rejects points that
     *  miss it or lie below the clip height. */
    private boolean projectPoint(ShellCtx ctx, float az, float el, Vector3f out) {
        // Overwrites scratchDir, so a caller must not keep a direction in scratchDir across a quad
        // or seg call.
        dir(az, el, scratchDir);
        float t = ctx.onShell(scratchDir, out);
        // A NaN result marks a ray that misses the shell. Points at or below yClip are also
        // rejected.
        return !Float.isNaN(t) && out.y > ctx.yClip;
    }

    /** Unit direction for azimuth/elevation, +y up. */
    private static void dir(float az, float el, Vector3f out) {
        float ce = Mth.cos(el);
        out.set(Mth.cos(az) * ce, Mth.sin(el), Mth.sin(az) * ce);
    }

    /**
     * Integer mixing hash; the final mask keeps the result non-negative, so >>> 28 yields 0..7.
     */
    private static int hash(int x) {
        x ^= (x >>> 16);
        x *= 0x7feb352d;
        x ^= (x >>> 15);
        x *= 0x846ca68b;
        x ^= (x >>> 16);
        return x & 0x7FFFFFFF;
    }
}
