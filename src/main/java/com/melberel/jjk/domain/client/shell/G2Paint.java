package com.melberel.jjk.domain.client.shell;

import com.melberel.jjk.domain.client.DomainClient;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Shared geometry painter for the shells. Maps local plane coordinates onto the
 * domain shell and drops primitives whose verts fail to project. Uses shared
 * static scratch vectors, so calls must stay on one thread.
 */
public final class G2Paint {

    private static final Vector3f TMP = new Vector3f();
    private static final Vector3f P0 = new Vector3f();
    private static final Vector3f P1 = new Vector3f();
    private static final Vector3f P2 = new Vector3f();
    private static final Vector3f PC = new Vector3f();

    /** Unit direction for an azimuth/elevation pair. */
    public static Vector3f dir(float az, float el, Vector3f out) {
        float ce = Mth.cos(el);
        return out.set(ce * Mth.cos(az), Mth.sin(el), ce * Mth.sin(az));
    }

    /**
     * Projects plane point (x, y) onto the shell into {@code out}; false when
     * the projection fails.
     */
    static boolean at(ShellCtx c, Vector3f pv, Vector3f right, Vector3f up,
                      float x, float y, float shell, Vector3f out) {
        TMP.set(pv).fma(x, right).fma(y, up);
        float k = ShellMath.project(c.o, TMP, shell, out);
        return !Float.isNaN(k);
    }

    public static boolean ellipse(ShellCtx c, ShellCtx.Batch b, Vector3f pv, Vector3f right, Vector3f up,
                                  float cx, float cy, float rx, float ry, float rot,
                                  int segs, int in, int out, float shell, float minY) {
        // The whole ellipse is dropped when its centre fails to project or lies below minY.
        if (!at(c, pv, right, up, cx, cy, shell, PC) || PC.y < minY) return false;
        float cr = Mth.cos(rot), sr = Mth.sin(rot);
        boolean have = false;
        for (int k = 0; k <= segs; k++) {
            // k runs up to segs inclusive, so the last angle is 2π and the fan closes back on its
            // first vertex.
            float a = (float) (2.0 * Math.PI * k / segs);
            // each vertex stays on the rotated ellipse
            float ex = Mth.cos(a) * rx, ey = Mth.sin(a) * ry;
            float lx = cx + ex * cr - ey * sr, ly = cy + ex * sr + ey * cr;
            // A rim vertex that fails to project ends the loop. Wedges emitted so far are kept, so
            // the fan may be left partial.
            if (!at(c, pv, right, up, lx, ly, shell, P1)) break;
            // A wedge is emitted only once a previous rim vertex exists. Both rim vertices must
            // sit at or above minY, or that wedge is skipped.
            if (k > 0 && P0.y >= minY && P1.y >= minY) {
                // The centre is written twice, so each wedge becomes a four-vertex quad with one
                // corner collapsed.
                b.vertex(PC.x, PC.y, PC.z, in);
                b.vertex(P0.x, P0.y, P0.z, out);
                b.vertex(P1.x, P1.y, P1.z, out);
                b.vertex(PC.x, PC.y, PC.z, in);
                have = true;
            }
            P0.set(P1);
        }
        return have;
    }

    /** Quad with per-vertex colour; dropped whole if any corner fails to project or lies below minY. */
    public static void quad(ShellCtx c, ShellCtx.Batch b, Vector3f pv, Vector3f right, Vector3f up, float[] xy,
                            int ca, int cb, int cc, int cd, float shell, float minY) {
        // These vectors are fresh rather than the shared scratch ones, because quad is called from
        // bar and the corners must not alias PC, P0, P1 or P2.
        Vector3f[] p = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        for (int i = 0; i < 4; i++) {
            if (!at(c, pv, right, up, xy[i * 2], xy[i * 2 + 1], shell, p[i]) || p[i].y < minY) return;
        }
        b.vertex(p[0].x, p[0].y, p[0].z, ca);
        b.vertex(p[1].x, p[1].y, p[1].z, cb);
        b.vertex(p[2].x, p[2].y, p[2].z, cc);
        b.vertex(p[3].x, p[3].y, p[3].z, cd);
    }

    /** Thick line as a rectangle of width {@code w}. */
    public static void bar(ShellCtx c, ShellCtx.Batch b, Vector3f pv, Vector3f right, Vector3f up,
                           float x0, float y0, float x1, float y1, float w, int argb, float shell, float minY) {
        float dx = x1 - x0, dy = y1 - y0, len = Mth.sqrt(dx * dx + dy * dy);
        // Degenerate segments have no direction for a normal, so nothing is drawn.
        if (len < 1e-4f) return;
        // This is the unit normal scaled to half the width. A segment from (0,0) to (2,0) with w =
        // 1 gives an offset of (0, 0.5).
        float nx = -dy / len * w * 0.5f, ny = dx / len * w * 0.5f;
        quad(c, b, pv, right, up,
            new float[]{x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x0 - nx, y0 - ny},
            argb, argb, argb, argb, shell, minY);
    }

    /** Polygon as a fan of flat triangles around its centroid. */
    public static void poly(ShellCtx c, ShellCtx.Batch b, Vector3f pv, Vector3f right, Vector3f up,
                            float[] xy, int argb, float shell, float minY) {
        int n = xy.length / 2;
        float mx = 0, my = 0;
        for (int i = 0; i < n; i++) { mx += xy[i * 2]; my += xy[i * 2 + 1]; }
        // An empty array gives n = 0, and this division yields NaN.
        mx /= n; my /= n;
        if (!at(c, pv, right, up, mx, my, shell, PC)) return;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // A failed edge only skips its own wedge, so the rest of the polygon still draws.
            if (!at(c, pv, right, up, xy[i * 2], xy[i * 2 + 1], shell, P1)) continue;
            if (!at(c, pv, right, up, xy[j * 2], xy[j * 2 + 1], shell, P2)) continue;
            // The comparisons are negated so that a NaN y does not count as below minY.
            if (!(P1.y < minY) && !(P2.y < minY)) {
                b.vertex(PC.x, PC.y, PC.z, argb);
                b.vertex(P1.x, P1.y, P1.z, argb);
                b.vertex(P2.x, P2.y, P2.z, argb);
                b.vertex(PC.x, PC.y, PC.z, argb);
            }
        }
    }

    /** Plane basis facing the centre at azimuth {@code az}, with world-up as up. */
    public static void facingCentre(float az, Vector3f right, Vector3f up) {
        right.set(-Mth.sin(az), 0f, Mth.cos(az));
        up.set(0f, 1f, 0f);
    }

    /** Smoothstep ease on [0, 1]. */
    public static float ease(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Vertical clip height relative to the centre. With rising walls the limit
     * climbs from the floor to the top over the last 40% of expansion and sinks
     * back to the floor over the first 60% of implosion, then shuts; otherwise
     * there is no limit.
     */
    public static float topLimit(ShellCtx c, boolean risingWalls) {
        DomainClient.ClientDomain d = c.d;
        // floor top as a fraction of the radius
        float fu = (float) ((d.floorTop() - d.center.y) / Math.max(1f, d.radius));
        float imp = d.implosion(c.pt);
        if (imp >= 0f) {
            if (!risingWalls) return 1e9f;
            // From 60% implosion onward the limit is -1e9, which clips everything.
            if (imp >= 0.6f) return -1e9f;
            // The 1.05 factor puts the top a little beyond the radius, so the full shell stays
            // visible at the end.
            return Mth.lerp(ease(imp / 0.6f), 1.05f, fu) * d.radius;
        }
        float exp = d.expansion(c.pt);
        if (exp >= 1f || !risingWalls) return 1e9f;
        // This maps expansion 0.6..1 onto 0..1. For example, exp = 0.8 gives w = 0.5.
        float w = (exp - 0.6f) / (1f - 0.6f);
        if (w <= 0f) return -1e9f;
        return Mth.lerp(ease(w), fu, 1.05f) * d.radius;
    }

    /** Ticks elapsed since the expansion finished, including partial tick. */
    public static float sealedFor(ShellCtx c) {
        return (c.d.age + c.pt) - (c.d.burstTick + c.d.expandTicks);
    }

    /** Lerp two RGB colours per channel; alpha is dropped. */
    public static int lerpRgb(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        // The result carries no alpha byte, so callers must add alpha themselves.
        return (r << 16) | (g << 8) | bl;
    }

    /** Deterministic per-particle float in [0,1) from a shared seed. */
    public static float rand(long seed, int i) {
        // Two 64-bit multiplies with xor-shift mixing, so neighbouring seeds and indices give
        // uncorrelated outputs. Overflow wraps on purpose.
        long h = seed * -7046029254386353131L + i * -4417276706812531889L;
        h ^= h >>> 31; h *= -4658895280553007687L; h ^= h >>> 29;
        // The top 24 bits divided by 2^24 give a value in [0, 1). For example, 0xFFFFFF maps to
        // 16777215/16777216.
        return (h >>> 40) / 16777216f;
    }

    private G2Paint() {}
}
