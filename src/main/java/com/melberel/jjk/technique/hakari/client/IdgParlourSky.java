package com.melberel.jjk.technique.hakari.client;

import com.melberel.jjk.domain.client.shell.ShellCtx;
import com.melberel.jjk.domain.client.shell.ShellPainter;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Inside view of the parlour shell: a wall of lit cells revealed outward from
 * the axis, two receding tunnels of gate arches on the axis, overhead rails,
 * a field of nails around the zenith and falling balls.
 *
 * <p>Params: axis (quarter turns), mode (1 = kakuhen palette), phase
 * (2/5 riichi, 4 jackpot, 5 also dims everything) and riichi colour.
 */
public final class IdgParlourSky implements ShellPainter {

    private static final int[] NEON = { 0x5CFF7A, 0xFF5FA8, 0xFFD54A, 0x5FE0FF };
    private static final int[] KAKUHEN = { 0xFF5FA8, 0xFF3C5A, 0xFF8CC8, 0xFFD54A };
    private static final int[] RIICHI = { 0xFFFFFF, 0x5CFF7A, 0xFF3C3C, 0xFFD23C, 0xFF8CF0 };

    /**
     * Scratch vectors are shared across calls, so one painter must not paint from two threads at
     * once.
     */
    private final Vector3f n = new Vector3f();
    private final Vector3f e = new Vector3f();
    private final Vector3f u = new Vector3f();
    private final Vector3f p0 = new Vector3f();
    private final Vector3f p1 = new Vector3f();
    private final Vector3f p2 = new Vector3f();
    private final Vector3f p3 = new Vector3f();
    private final Vector3f q = new Vector3f();

    @Override
    public void paint(final ShellCtx ctx) {
        // Only the inside view is painted.
        if (!ctx.inside) return;
        final float[] pr = ctx.d.params;
        // Missing params default to 0.
        final int axis = pr.length > 0 ? (int) pr[0] : 0;
        final int mode = pr.length > 1 ? (int) pr[1] : 0;
        final int phase = pr.length > 2 ? (int) pr[2] : 0;
        final int colour = pr.length > 3 ? (int) pr[3] : 0;

        final float t = ctx.time / 20f;
        final float vis = ctx.vis * (phase == 5 ? 0.25f : 1f);
        final boolean riichi = phase == 2 || phase == 5;
        final boolean jackpot = phase == 4;
        // Quarter turns to radians, so axis 1 gives 90°.
        final float azA = axis * 1.5707964f;
        final float since = ctx.d.age + ctx.pt - ctx.d.burstTick;
        // Reveal front at 0.12 rad per tick since the burst. At 10 ticks, cells up to about 69°
        // from the axis are shown.
        final float sweep = since * 0.12f;
        final ShellCtx.Batch glow = ctx.glow();

        // 1) Wall of lit cells between 6 and 50 degrees elevation. Columns near
        //    the axis stay free for the arches; the rest appear outward from
        //    the axis as the burst ages.
        final int cols = Mth.clamp(Math.round(ctx.rr * 2.4f), 48, 110) / (ctx.fast ? 2 : 1);
        final int rows = 11;
        // Rows span 6° to 50° of elevation.
        final float elo = 0.10471976f;
        final float ehi = 0.87266463f;
        final float dAz = 6.2831855f / cols;
        final float dEl = (ehi - elo) / rows;
        final float chase = riichi ? 3f : 1f;
        for (int c = 0; c < cols; c++) {
            final float az = c * dAz;
            final float off = Math.abs(Mth.wrapDegrees((az - azA) * 57.295776f));
            // Columns within 13° of the axis or of its opposite are left free for the arch
            // tunnels.
            if (off < 13f || off > 167f) continue;
            // back is the angular distance from the axis, so the wall fills outward from it.
            final float back = 180f - Math.abs(Mth.wrapDegrees((az - azA - 3.1415927f) * 57.295776f));
            if (back * 0.017453292f > sweep) continue;
            final int h = hash(c * 31 + 7);
            for (int r = 0; r < rows; r++) {
                final float el = elo + (r + 0.5f) * dEl;
                final int hh = hash(h + r * 131);
                final int rgb;
                if (jackpot) {
                    rgb = Mth.hsvToRgb(((float) c / cols + t * 0.6f) % 1f, 0.75f, 1f);
                } else if (riichi && colour > 0) {
                    rgb = colour == 4 ? Mth.hsvToRgb(((float) c / cols * 3f + t) % 1f, 0.7f, 1f)
                            : RIICHI[colour];
                } else {
                    // The palette index comes from bits 3..4 of the hash, so it is independent of
                    // the pulse rate taken from bits 0..2.
                    rgb = (mode == 1 ? KAKUHEN : NEON)[(hh >>> 3) & 3];
                }
                // every cell breathes on its own phase
                final float pulse = 0.75f + 0.25f * Mth.sin(t * (1.3f + (hh & 7) * 0.2f) + hh);
                float a = 0.38f * pulse * vis;
                // On jackpot, odd and even columns swap dimming six times a second.
                if (jackpot && ((int) (t * 6f) & 1) == (c & 1)) a *= 0.35f;
                cell(ctx, glow, az, el, dAz * 0.3f, dEl * 0.3f, rgb, a);
                // travelling highlight above the cell, faster in riichi
                final float wave = Mth.sin(az * 9f - t * 4f * chase + r * 0.6f);
                if (wave > 0.7f) {
                    cell(ctx, glow, az, el + dEl * 0.42f, dAz * 0.07f, dEl * 0.06f, 0xFFF6D0, 0.75f * vis);
                }
            }
        }

        // 2) Two tunnels of shrinking gate arches, on the axis and opposite it,
        //    each with a lintel, two posts and lamp studs, and a glow at the
        //    vanishing point.
        for (int s = 0; s < 2; s++) {
            final float az = azA + s * 3.1415927f;
            final float elC = 0.12217305f;
            for (int k = 0; k < 14; k++) {
                // Each arch is 0.8 of the one before; the 14th is about 5% of the first.
                final float f = (float) Math.pow(0.8, k);
                final float w = 0.2617994f * f;
                final float hgt = 0.19198622f * f;
                // A minimum thickness keeps far arches from thinning to nothing.
                final float th = Math.max(0.0025f, 0.012f * f);
                // Alpha rises with k, so the distant arches glow brighter toward the vanishing
                // point.
                final float a = (0.18f + 0.04f * k) * vis;
                final int rgb = jackpot ? Mth.hsvToRgb((k / 14f + t) % 1f, 0.6f, 1f) : NEON[(k + s) & 3];
                cell(ctx, glow, az, elC + hgt, w, th, 0xFFF0C0, a);
                cell(ctx, glow, az - w, elC + hgt * 0.35f, th, hgt * 0.65f, rgb, a);
                cell(ctx, glow, az + w, elC + hgt * 0.35f, th, hgt * 0.65f, rgb, a);
                for (int m = 0; m < 4; m++) {
                    final float my = elC - hgt * 0.2f + m * hgt * 0.3f;
                    cell(ctx, glow, az - w * 0.93f, my, th * 1.4f, th * 1.4f, NEON[(m + k) & 3], a * 1.4f);
                    cell(ctx, glow, az + w * 0.93f, my, th * 1.4f, th * 1.4f, NEON[(m + k + 2) & 3], a * 1.4f);
                }
            }
            dir(az, elC, n);
            ctx.atInfinity(glow, n, 0.05f, 0xFFF4D8, 0.9f * vis, true);
            ctx.atInfinity(glow, n, 0.13f, 0xFFD54A, 0.35f * vis, true);
        }

        // 3) Six dashed rails arching overhead along the axis.
        for (int j = 0; j < 6; j++) {
            // Rails tilt from -17.5° to 17.5° in 7° steps.
            final float beta = (j - 2.5f) * 7f * 0.017453292f;
            for (int i = 0; i < 18; i++) {
                // Eighteen dashes cover 52° to 128°, symmetric about the zenith at 90°.
                final float th0 = 0.9075712f + i * 4.2222223f * 0.017453292f;
                strip(ctx, glow, azA, beta, th0, th0 + 0.07369168f, 0xE8F4FF, 0.42f * vis);
            }
        }

        // 4) Nail field spread evenly over a disc around the zenith.
        final int nails = ctx.fast ? 260 : 560;
        for (int i = 0; i < nails; i++) {
            final int hh = hash(i * 977 + 3);
            // rr is cos(elevation). The square root spreads nails evenly by area over a disc of
            // radius 0.62.
            final float rr = (float) Math.sqrt((hh & 0xFFFF) / 65535f) * 0.62f;
            final float ph = ((hh >>> 16) & 0xFFFF) / 65535f * 6.2831855f;
            final float el = (float) Math.acos(rr);
            // Width is divided by rr to offset azimuth bands narrowing near the zenith. The floor
            // of 0.2 caps the widening.
            cell(ctx, glow, ph, el, 0.0035f / Math.max(0.2f, rr), 0.0035f, 0xC0C8D0, 0.22f * vis);
        }

        // 5) Balls falling from the zenith, wobbling sideways.
        for (int b = 0; b < 12; b++) {
            // Each ball repeats every 1/0.22 ≈ 4.5 s, and the twelve are evenly staggered in
            // phase.
            final float life = (t * 0.22f + b / 12f) % 1f;
            // Balls fall from 90° down to 44° elevation.
            final float el = 1.5707964f - life * 46f * 0.017453292f;
            final float az = b * 0.52f + azA + Mth.sin(life * 40f + b) * 0.08f;
            dir(az, el, n);
            ctx.atInfinity(glow, n, 0.006f, 0xF4F8FF, 0.9f * vis, true);
        }
    }

    /** Quad spanning az +- hw and el +- hh, skipped if any corner is off the shell or clipped. */
    private void cell(final ShellCtx ctx, final ShellCtx.Batch b, final float az, final float el,
                      final float hw, final float hh, final int rgb, final float alpha) {
        // Cells that would be nearly invisible are skipped before any projection work.
        if (alpha <= 0.01f) return;
        // All four corners must land on the shell above the clip height; a partly projected quad
        // would tear, so the cell is dropped whole.
        if (corner(ctx, az - hw, el - hh, p0) && corner(ctx, az + hw, el - hh, p1)
                && corner(ctx, az + hw, el + hh, p2) && corner(ctx, az - hw, el + hh, p3)) {
            final int c = ShellCtx.argb(rgb, alpha);
            ctx.quad(b, p0, p1, p2, p3, c, c, c, c);
        }
    }

    /** Thin quad along a great circle tilted by beta from the axis plane, from th0 to th1. */
    private void strip(final ShellCtx ctx, final ShellCtx.Batch b, final float azA, final float beta,
                       final float th0, final float th1, final int rgb, final float alpha) {
        final float w = 0.008f;
        if (stripPt(ctx, azA, beta - w, th0, p0) && stripPt(ctx, azA, beta + w, th0, p1)
                && stripPt(ctx, azA, beta + w, th1, p2) && stripPt(ctx, azA, beta - w, th1, p3)) {
            final int c = ShellCtx.argb(rgb, alpha);
            ctx.quad(b, p0, p1, p2, p3, c, c, c, c);
        }
    }

    private boolean stripPt(final ShellCtx ctx, final float azA, final float beta, final float th,
                            final Vector3f out) {
        final float ax = Mth.cos(azA);
        final float az = Mth.sin(azA);
        final float bx = -az;
        final float bz = ax;
        final float ca = Mth.cos(th);
        final float sa = Mth.sin(th);
        final float cb = Mth.cos(beta);
        final float sb = Mth.sin(beta);
        // The direction lies on the great circle through the axis direction and straight up,
        // tilted by beta toward the sideways vector b. At th=90° it points to the zenith, tilted
        // by beta.
        q.set(ax * ca * cb + bx * sb, sa * cb, az * ca * cb + bz * sb).normalize();
        final float d = ctx.onShell(q, out);
        return !Float.isNaN(d) && out.y > ctx.yClip;
    }

    /**
     * Shares the scratch vector q with stripPt, so calls must not overlap.
     */
    private boolean corner(final ShellCtx ctx, final float az, final float el, final Vector3f out) {
        dir(az, el, q);
        final float d = ctx.onShell(q, out);
        return !Float.isNaN(d) && out.y > ctx.yClip;
    }

    /** Unit direction for azimuth and elevation. */
    private static void dir(final float az, final float el, final Vector3f out) {
        final float ce = Mth.cos(el);
        out.set(Mth.cos(az) * ce, Mth.sin(el), Mth.sin(az) * ce);
    }

    /** Integer mix hash, non-negative result. */
    private static int hash(int x) {
        // Masking with 0x7FFFFFFF keeps the result non-negative for use in `& 3` and `& 0xFFFF`
        // style indexing.
        x ^= x >>> 16;
        x *= 0x7FEB352D;
        x ^= x >>> 15;
        x *= 0x846CA68B;
        x ^= x >>> 16;
        return x & 0x7FFFFFFF;
    }

}
