package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

/**
 * A flat aura: the caster's body as a set of discs, projected onto one plane
 * facing the camera and outlined there.
 *
 * Each feature contributes discs (center, radius); they are projected and
 * unioned. The boundary is a smoothed support polygon: per angle, the max over
 * discs of the ray/disc exit distance. The outline is then animated with
 * brush-like waves, an ink band, a feathered halo and flung ink droplets.
 */
public final class FlatAura {
    public static int quads, drawn; // diagnostics

    private FlatAura() {}

    /**
     * Caps: at most 48 discs per aura, and support-polygon rays clamped to 96.
     */
    private static final int MAXD = 48, MAXN = 96;
    private static final float[] DX = new float[MAXD], DY = new float[MAXD], DZ = new float[MAXD], DR = new float[MAXD];
    private static final float[] PX = new float[MAXD], PY = new float[MAXD], PR = new float[MAXD];
    private static final float[] RAD = new float[MAXN], TMP = new float[MAXN], INK = new float[MAXN];
    private static int nd;
    /**
     * Set at the start of each draw so quad() can write colors without passing the array through
     * every call.
     */
    private static int[] CV; // color per vertex, in step with the vertex array
    static float pad;        // uniform outward push in scene units
    static float wave, rise, ink, halo; // brush noise amounts
    static float alpha = 1f; // overall opacity
    static float time;       // animation time driving the brush motion
    static int rays = 64, seed; // support-polygon resolution + per-volume asymmetry
    static float lobes = 4.5f; // brush-drag lobes around the silhouette
    static int blobs;          // ink droplets flung outside the outline (0 = none)

    /**
     * Must be called before adding the discs for each aura; discs otherwise pile up across calls.
     */
    static void begin() { nd = 0; }
    /** Disc in world space; ignored when full or with no radius. */
    static void disc(float x, float y, float z, float r) {
        // Extra discs past MAXD are dropped without notice, so big bodies may lose their last
        // features.
        if (nd == MAXD || r <= 0) return;
        DX[nd] = x; DY[nd] = y; DZ[nd] = z; DR[nd++] = r;
    }
    /** A limb segment swept as a chain of discs interpolated from one end's
     * radius to the other's. */
    static void limb(float ax, float ay, float az, float bx, float by, float bz, float ra, float rb) {
        float len = Mth.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az));
        // Spacing a bit under the smaller radius, capped at 6 steps.
        int n = Mth.clamp((int) (len / (Math.min(ra, rb) * 0.9f + 1e-4f)) + 1, 1, 6);
        for (int i = 0; i <= n; i++) { float t = i / (float) n;
            disc(ax + (bx - ax) * t, ay + (by - ay) * t, az + (bz - az) * t, ra + (rb - ra) * t); }
    }

    /** Submits the aura: one filled outline in a plane facing the camera.
     * Per-vertex RGBA with alpha 0 at the outer halo makes the rim
     * self-feathering. */
    static void draw(net.minecraft.client.renderer.SubmitNodeCollector out, PoseStack ps, boolean afterTerrain,
                     float ex, float ey, float ez, float cux, float cuy, float cuz, float wux, float wuy, float wuz,
                     float ox, float oy, float oz, float back, int color) {
        // Nearly invisible auras are skipped before any allocation.
        if (nd == 0 || alpha <= 0.02f) return;
        // Project every disc from the eye onto the plane through the origin
        // point, perpendicular to the eye-to-origin direction.
        float vx = ox - ex, vy = oy - ey, vz = oz - ez;
        float d = Mth.sqrt(vx * vx + vy * vy + vz * vz);
        if (d < 0.05f) return;
        vx /= d; vy /= d; vz /= d;
        // plane basis: right (normalize view-dir x camera-up) + up (right x view)
        float rx = vy * cuz - vz * cuy, ry = vz * cux - vx * cuz, rz = vx * cuy - vy * cux;
        float rl = Mth.sqrt(rx * rx + ry * ry + rz * rz);
        // If camera up is parallel to the view direction the cross product vanishes, so world x is
        // used as the right axis.
        if (rl < 1e-3f) { rx = 1; ry = 0; rz = 0; rl = 1; }
        rx /= rl; ry /= rl; rz /= rl;
        float ux = ry * vz - rz * vy, uy = rz * vx - rx * vz, uz = rx * vy - ry * vx;
        int n = 0;
        for (int i = 0; i < nd; i++) {
            float qx = DX[i] - ex, qy = DY[i] - ey, qz = DZ[i] - ez;
            float t = qx * vx + qy * vy + qz * vz;          // depth along the view ray
            if (t < 0.05f) continue;                        // behind the camera
            // Perspective scale: a disc twice as far as the origin plane shrinks to half its
            // radius. Pad is added before scaling, so it stays uniform in the scene.
            float s = d / t;                                // scale onto the plane
            qx = qx * s + ex - ox; qy = qy * s + ey - oy; qz = qz * s + ez - oz;
            PX[n] = qx * rx + qy * ry + qz * rz;
            PY[n] = qx * ux + qy * uy + qz * uz;
            PR[n++] = (DR[i] + pad) * s;
        }
        if (n == 0) return;

        // Up axis = world up as seen in the plane; when it nearly vanishes
        // (looking straight up or down) it falls back to the plane's up.
        float gx = wux * rx + wuy * ry + wuz * rz;
        float gy = wux * ux + wuy * uy + wuz * uz;
        float gl = Mth.sqrt(gx * gx + gy * gy);
        // Below 0.15 the projected up is too short to give a stable direction, and the axis would
        // flip from frame to frame.
        if (gl < 0.15f) { gx = 0f; gy = 1f; }
        else { gx /= gl; gy /= gl; }
        int N = Mth.clamp(rays, 16, MAXN);
        for (int i = 0; i < N; i++) {
            float a = i * Mth.TWO_PI / N, cx = Mth.cos(a), cy = Mth.sin(a), best = 0f;
            for (int k = 0; k < n; k++) { // ray/disc exit: t = b + sqrt(r2 - h2)
                float t0 = PX[k] * cx + PY[k] * cy;
                // h2 is the squared distance from the disc center to the ray line. Rays that miss
                // every disc keep radius 0, which is a point at the origin.
                float h2 = PX[k] * PX[k] + PY[k] * PY[k] - t0 * t0;
                float r2 = PR[k] * PR[k];
                if (h2 < r2) best = Math.max(best, t0 + Mth.sqrt(r2 - h2));
            }
            RAD[i] = best;
        }
        // gentle smoothing before the brush displacement
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < N; i++)
                TMP[i] = (RAD[(i + N - 1) % N] + 2f * RAD[i] + RAD[(i + 1) % N]) * 0.25f;
            System.arraycopy(TMP, 0, RAD, 0, N);
        }
        // Smallest smoothed radius: the brush may never pull the outline below half of it.
        float minR = 1e9f;
        for (int i = 0; i < N; i++)
            minR = Math.min(minR, RAD[i]);
        // Brush displacement per ray, shaped by the angle from the bottom and
        // by which side of the up axis the ray lies on; the top also rises.
        for (int i = 0; i < N; i++) {
            float a = i * Mth.TWO_PI / N, cx = Mth.cos(a), cy = Mth.sin(a);
            float up = cx * gx + cy * gy;                 // alignment with up
            float side = (cx * gy - cy * gx) >= 0f ? 1f : -1f; // which rim side
            float fromBottom = (float) Math.acos(Mth.clamp(-up, -1f, 1f)); // 0 bottom .. PI top
            float w = 1.5f * (Math.abs(Mth.sin(fromBottom * lobes * 0.5f - time * 1.05f
                          + side * 0.85f + seed)) - 0.62f)
                    + 0.35f * Mth.sin(fromBottom * lobes * 0.37f - time * 0.7f + side * 1.3f + seed * 2.3f);
            float topK = Math.max(0f, up);
            // The floor of half the minimum smoothed radius keeps strong waves from folding the
            // outline through the center.
            RAD[i] = Math.max(RAD[i] + wave * (0.45f + 0.55f * topK) * w + rise * topK * topK * (0.85f + 0.15f * Mth.sin(time * 1.3f + seed)), minR * 0.5f);
            INK[i] = ink * Math.max(0.35f, 0.82f + 0.3f * Mth.sin(fromBottom * 5.3f + time * 0.6f
                    + side * 2.0f + seed) + 0.22f * Mth.sin(fromBottom * 13.7f - time * 0.9f + side)
                    + 0.12f * Mth.sin(i * 2.9f + seed));  // ink band thickness varies around the rim
        }

        // Push the finished plane back by `back` along the view ray.
        float k = (d + back) / d;
        // Color rings from a darker core through the body color to a lighter rim.
        int cIn = AnimeTechFx.mix(color, 0x0A1418, 0.2f);   // darker core
        int cMid = color;                               // body color
        int cRim = AnimeTechFx.mix(color, 0xFFFFFF, 0.28f); // lighter feather rim
        int cInk = 0x14121A;
        float[] f = {0f, 0.55f, 0.84f, 1f};             // ring fractions
        int[] c = {argb(cIn, 0.20f), argb(cIn, 0.30f), argb(cMid, 0.58f), argb(cRim, 0.92f)};
        int rings = f.length, nb = blobs;
        // Preallocated arrays with an append cursor, sized for the worst case:
        // every ring quad + halo + ink band per ray, plus 8 quads per droplet.
        int cap = (N * (rings + 3) + nb * 8) * 4;
        float[] v = new float[cap * 4];
        int[] cols = new int[cap];
        // Held in an array so quad() can advance the cursor shared by the caller.
        int[] o = {0};                                 // float cursor (stride 4)
        CV = cols;
        for (int i = 0; i < N; i++) {
            int j = (i + 1) % N;
            float ca = Mth.cos(i * Mth.TWO_PI / N), sa = Mth.sin(i * Mth.TWO_PI / N);
            float cb = Mth.cos(j * Mth.TWO_PI / N), sb = Mth.sin(j * Mth.TWO_PI / N);
            for (int b = 0; b + 1 < rings; b++) {
                float r0a = RAD[i] * f[b], r0b = RAD[j] * f[b], r1a = RAD[i] * f[b + 1], r1b = RAD[j] * f[b + 1];
                quad(v, o, ca * r0a, sa * r0a, c[b], cb * r0b, sb * r0b, c[b], cb * r1b, sb * r1b, c[b + 1], ca * r1a, sa * r1a, c[b + 1]);
            }
            float ia = RAD[i] + INK[i], ib = RAD[j] + INK[j];
            int h0 = argb(cRim, 0.30f), h1 = argb(cRim, 0.0f); // outer feather
            quad(v, o, ca * ia, sa * ia, h0, cb * ib, sb * ib, h0, cb * (ib + halo), sb * (ib + halo), h1, ca * (ia + halo), sa * (ia + halo), h1);
            int ki = argb(cInk, 1.0f);                  // ink band
            quad(v, o, ca * RAD[i], sa * RAD[i], ki, cb * RAD[j], sb * RAD[j], ki, cb * ib, sb * ib, ki, ca * ia, sa * ia, ki);
        }
        // droplets flung upward past the ink band (seed-deterministic)
        for (int b = 0; b < nb; b++) {
            float h0 = AnimeTechFx.hash(seed * 13 + b), h1 = AnimeTechFx.hash(seed * 5 + b * 3 + 1);
            float u = AnimeTechFx.fract(time * (0.45f + 0.3f * h0) + h1), ang = (float) Mth.atan2(gy, gx) + (h0 - 0.5f) * 2.2f;
            // floorMod wraps negative angles from atan2 onto valid ray indices.
            int ri = Math.floorMod(Math.round(ang / Mth.TWO_PI * N), N);   // nearest ray: start past its ink
            float dist = RAD[ri] + INK[ri] + u * (wave * 3f + ink * 6f);
            // Radius ramps up over the first 15% of each droplet cycle, then shrinks to 0 at the
            // end.
            float bx = Mth.cos(ang) * dist + gx * u * ink * 4f, by = Mth.sin(ang) * dist + gy * u * ink * 4f, br = ink * (0.7f + 0.7f * h1) * (u < 0.15f ? u / 0.15f : 1f - (u - 0.15f) / 0.85f);
            if (br <= 0.002f) continue;
            for (int s = 0; s < 8; s++) {
                float baseAlpha = s * (Mth.TWO_PI / 8f), tipAlpha = (s + 1) * (Mth.TWO_PI / 8f);
                int ki = argb(cInk, 1.0f);
                // Each wedge is a degenerate quad whose fourth vertex repeats the center, so the
                // quad-only format can draw a fan.
                quad(v, o, bx, by, ki, bx + Mth.cos(baseAlpha) * br, by + Mth.sin(baseAlpha) * br, ki, bx + Mth.cos(tipAlpha) * br, by + Mth.sin(tipAlpha) * br, ki, bx, by, ki);
            }
        }

        int count = o[0] / 4;                          // used floats -> vertices
        // map every plane-local vertex into world space, pushed back by k
        for (int q = 0; q < count; q++) {
            int p = q * 4;
            float x = v[p], y = v[p + 1];
            v[p] = ex + (ox + rx * x + ux * y - ex) * k;
            v[p + 1] = ey + (oy + ry * x + uy * y - ey) * k;
            v[p + 2] = ez + (oz + rz * x + uz * y - ez) * k;
        }

        drawn++;
        quads += count / 4;
        // Either deferred until after terrain, or submitted directly.
        float[] g = v;
        // The lambda captures the freshly allocated arrays, so a deferred draw is not affected by
        // later calls rewriting the static scratch arrays.
        net.minecraft.client.renderer.SubmitNodeCollector.CustomGeometryRenderer r =
                (pose, buf) -> emit(pose, buf, g, cols, count);
        if (afterTerrain) FxRender.afterTerrain(out, ps, Toon3D.ALPHA, r);
        else out.submitCustomGeometry(ps, Toon3D.ALPHA, r);
    }

    private static void emit(PoseStack.Pose pose, VertexConsumer buf, float[] v, int[] cols, int count) {
        for (int q = 0; q < count; q++) {
            int p = q * 4;
            buf.addVertex(pose, v[p], v[p + 1], v[p + 2]).setColor(cols[q]);
        }
    }

    /** Append one quad with per-vertex colors. */
    private static void quad(float[] v, int[] o, float x0, float y0, int c0, float x1, float y1, int c1, float x2, float y2, int c2, float x3, float y3, int c3) {
        // Four floats per vertex with two left free; z and the fourth slot are filled when
        // projecting into world space. The color index is the float offset divided by 4.
        int p = o[0]; v[p] = x0; v[p + 1] = y0; CV[p / 4 + 0] = c0;
        v[p + 4] = x1; v[p + 5] = y1; CV[p / 4 + 1] = c1;
        v[p + 8] = x2; v[p + 9] = y2; CV[p / 4 + 2] = c2;
        v[p + 12] = x3; v[p + 13] = y3; CV[p / 4 + 3] = c3;
        o[0] = p + 16;
    }

    /**
     * Every color is scaled by the overall alpha, so fading the aura fades all rings, ink and
     * droplets together.
     */
    private static int argb(int rgb, float a) { return Toon3D.argb(rgb, a * alpha); }

}
