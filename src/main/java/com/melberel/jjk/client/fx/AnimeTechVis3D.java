package com.melberel.jjk.client.fx;

import net.minecraft.util.Mth;

/**
 * Volumetric toon primitives (steam billows, world-fixed spheres, curse
 * masses, thorns): captured into double-buffered arrays and drawn during the
 * SubmitCustomGeometryEvent through the Toon3D kernel.
 */
public final class AnimeTechVis3D {

    private AnimeTechVis3D() {}

    static final int STEAM_BODY = 0xFAFBFC;
    static final int STEAM_SHADE = 0xB4C2D2;
    static final int STEAM_INK = 0x3A4250;   // cool blue-black ink, not pure black

    /** Volume counters, accumulated at submit. */
    public static int billows, spheres, masses;

    private static final int MAXB = 400;
    private static double[] bNext = new double[MAXB * 4];   // x y z r
    private static double[] bNow = new double[MAXB * 4];
    private static double[] sNext = new double[16 * 4];
    private static double[] sNow = new double[16 * 4];
    private static double[] mNext = new double[32 * 8];    // x y z r vx vy vz seed
    private static double[] mNow = new double[32 * 8];
    private static int nbNext, nsNext, nmNext, ntNext;
    // Thorns capture like masses.
    private static double[] tNext = new double[64 * 10], tNow = new double[64 * 10]; // base bend tip r

    static void thorn(net.minecraft.world.phys.Vec3 base, net.minecraft.world.phys.Vec3 bend,
                      net.minecraft.world.phys.Vec3 tip, double r) {
        // Only 64 thorns fit in one frame. Each one takes 10 doubles: base xyz, bend xyz, tip xyz
        // and radius.
        if (ntNext >= 64) return;
        int o = ntNext++ * 10;
        tNext[o] = base.x; tNext[o + 1] = base.y; tNext[o + 2] = base.z;
        tNext[o + 3] = bend.x; tNext[o + 4] = bend.y; tNext[o + 5] = bend.z;
        tNext[o + 6] = tip.x; tNext[o + 7] = tip.y; tNext[o + 8] = tip.z;
        tNext[o + 9] = r;
    }

    // ---- Capture ----

    static void billow(double x, double y, double z, double r, double a) {
        // Puffs under 0.3 alpha are dropped, as are any beyond the 400th, so capture is capped at
        // MAXB entries per frame.
        if (a < 0.3 || nbNext >= MAXB) return;   // shed already-faded puffs
        int o = nbNext++ * 4;
        bNext[o] = x; bNext[o + 1] = y; bNext[o + 2] = z; bNext[o + 3] = r;
    }

    static void trueSphere(net.minecraft.world.phys.Vec3 c, double r) {
        // Only 16 spheres fit in one frame. Any more are dropped without notice.
        if (nsNext >= 16) return;
        int o = nsNext++ * 4;
        sNext[o] = c.x; sNext[o + 1] = c.y; sNext[o + 2] = c.z; sNext[o + 3] = r;
    }

    static void mass(net.minecraft.world.phys.Vec3 c, double r,
                     net.minecraft.world.phys.Vec3 vel, long seed) {
        // Only 32 masses fit in one frame. The seed is stored as a double and cast back to int
        // when drawn, so seeds are expected to fit in an int.
        if (nmNext >= 32) return;
        int o = nmNext++ * 8;
        mNext[o] = c.x; mNext[o + 1] = c.y; mNext[o + 2] = c.z; mNext[o + 3] = r;
        mNext[o + 4] = vel.x; mNext[o + 5] = vel.y; mNext[o + 6] = vel.z;
        mNext[o + 7] = seed;
    }

    // ---- Submit ----

    /*
     * Swaps the capture buffers, snapshots the captured primitives and draws
     * them camera-relative: steam billows, spheres, masses, then thorns.
     */
    static void submit(net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent event) {
        // Swapping instead of copying lets capture calls made during drawing go into the other
        // array. The counts are read and reset right after, so the next frame starts empty.
        double[] t = bNext; bNext = bNow; bNow = t;
        t = sNext; sNext = sNow; sNow = t;
        t = mNext; mNext = mNow; mNow = t;
        t = tNext; tNext = tNow; tNow = t;
        int nb = nbNext, ns = nsNext, nm = nmNext, nt = ntNext;
        ntNext = 0; nmNext = 0; nsNext = 0; nbNext = 0;
        // Nothing was captured, so no geometry is submitted and the counters stay unchanged.
        if (nb + ns + nm + nt == 0) return;
        // The lambda runs later. Copying exactly the captured entries freezes this frame's data,
        // even if the shared arrays are swapped or overwritten before it draws.
        double[] B = java.util.Arrays.copyOf(bNow, nb * 4);
        double[] S = java.util.Arrays.copyOf(sNow, ns * 4);
        double[] M = java.util.Arrays.copyOf(mNow, nm * 8);
        double[] T = java.util.Arrays.copyOf(tNow, nt * 10);
        var cam = event.getLevelRenderState().cameraRenderState.pos;
        float time = AnimeTechFx.clock();
        event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), Toon3D.SOLID,
                (pose, buf) -> {
            long t0 = System.nanoTime();
            /*
             * Steam in two passes: pass 0 paints the wobbled puffs, pass 1
             * draws them again as cool ink.
             */
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 0) {
                    Toon3D.paint(STEAM_BODY, STEAM_SHADE, STEAM_BODY, -1);
                    Toon3D.bands(-0.12f, 2f, 2f);
                }
                for (int i = 0; i < nb; i++) {
                    float x = (float) (B[i * 4] - cam.x);
                    float y = (float) (B[i * 4 + 1] - cam.y);
                    float z = (float) (B[i * 4 + 2] - cam.z);
                    float r = (float) B[i * 4 + 3];
                    // Skip puffs that enclose the camera.
                    if (x * x + y * y + z * z < (r + 0.6f) * (r + 0.6f)) continue;
                    // Ink width follows the camera-relative distance plus 12% of the puff radius,
                    // so both passes must use the same x, y, z.
                    if (pass == 1)
                        Toon3D.ink(AnimeTech3D.inkW(x, y, z, 1f, r * 0.12f), STEAM_INK);
                    // Wobble amplitude grows with radius, while frequency drops with it. The
                    // frequency divisor is clamped at 0.1 so tiny or zero radii stay finite.
                    Toon3D.wobble(r * 0.08f, 2.2f / Math.max(0.1f, r), time * 0.2f, i);
                    puff(buf, pose, x, y, z, r, i);
                }
                // Puffs are counted once per frame, on the paint pass only, including the ones
                // skipped near the camera.
                if (pass == 0) billows += nb;
            }
            // Wobble and ink are global Toon3D state. Without this reset, the last puff's wobble
            // and ink would leak onto the spheres.
            Toon3D.wobble(0, 1f, 0, 0);
            Toon3D.ink(0f);   // clear shell wobble and ink before solids
            for (int i = 0; i < ns; i++)
                sphere(buf, pose, (float) (S[i * 4] - cam.x), (float) (S[i * 4 + 1] - cam.y),
                        (float) (S[i * 4 + 2] - cam.z), (float) S[i * 4 + 3], time);
            for (int i = 0; i < nm; i++)
                mass(buf, pose, (float) (M[i * 8] - cam.x), (float) (M[i * 8 + 1] - cam.y),
                        (float) (M[i * 8 + 2] - cam.z), (float) M[i * 8 + 3],
                        (float) M[i * 8 + 4], (float) M[i * 8 + 5], (float) M[i * 8 + 6],
                        (int) M[i * 8 + 7], time);
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 0) {
                    Toon3D.paint(0xD4DAE4, 0x3A3E4A, 0xffffff, 0x9AA2B0);
                    Toon3D.bands(0.15f, 0.8f, 0.85f);
                }
                for (int i = 0; i < nt; i++) {
                    int o = i * 10;
                    float r = (float) T[o + 9];
                    if (pass == 1)   // second pass inks the thorns
                        Toon3D.ink(AnimeTech3D.inkW((float) (T[o] - cam.x), (float) (T[o + 1] - cam.y),
                                (float) (T[o + 2] - cam.z), 1f, r * 0.3f));
                    for (int k = 0; k < 5; k++) {
                        float u = k / 4f;
                        double px, py, pz;   // base-bend-tip spine, piecewise linear
                        // k = 0..4 gives u = 0, 0.25, 0.5, 0.75, 1. The first three samples run
                        // base to bend, and the last two run bend to tip.
                        if (u <= 0.5f) {
                            double f = u / 0.5;
                            px = T[o] + (T[o + 3] - T[o]) * f;
                            py = T[o + 1] + (T[o + 4] - T[o + 1]) * f;
                            pz = T[o + 2] + (T[o + 5] - T[o + 2]) * f;
                        } else {
                            double f = (u - 0.5) / 0.5;
                            px = T[o + 3] + (T[o + 6] - T[o + 3]) * f;
                            py = T[o + 4] + (T[o + 7] - T[o + 4]) * f;
                            pz = T[o + 5] + (T[o + 8] - T[o + 5]) * f;
                        }
                        AnimeTech3D.XS[k] = (float) (px - cam.x);
                        AnimeTech3D.YS[k] = (float) (py - cam.y);
                        AnimeTech3D.ZS[k] = (float) (pz - cam.z);
                        // The radius tapers linearly to zero at the tip. For r = 0.2 the five
                        // radii are 0.22, 0.15, 0.10, 0.05 and 0. The base ring is widened 10%.
                        AnimeTech3D.RS[k] = r * (1f - u) * (k == 0 ? 1.1f : 1f);
                    }
                    Toon3D.tube(buf, pose, AnimeTech3D.XS, AnimeTech3D.YS, AnimeTech3D.ZS,
                            AnimeTech3D.RS, 5, 8, 1f, 0f);
                }
            }
            // Ink is cleared so the last thorn's ink state does not carry into later geometry.
            Toon3D.ink(0f);
            spheres += ns;
            masses += nm;
            AnimeTech3D.spent(t0);
        });
    }

    /** One billow: a base sphere plus two side bulges. */
    private static void puff(com.mojang.blaze3d.vertex.VertexConsumer buf,
                             com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                             float x, float y, float z, float r, int i) {
        // 2.399 radians is close to the golden angle, so the bulge direction keeps turning from
        // one puff index to the next.
        float a = i * 2.399f;
        Toon3D.sphere(buf, pose, x, y, z, r, false, 7, 11);
        Toon3D.sphere(buf, pose, x + Mth.cos(a) * r * 0.62f, y + r * 0.15f,
                z + Mth.sin(a) * r * 0.62f, r * 0.68f, false, 6, 9);
        Toon3D.sphere(buf, pose, x - Mth.cos(a) * r * 0.55f, y + r * 0.22f,
                z - Mth.sin(a) * r * 0.55f, r * 0.62f, false, 6, 9);
    }

    /**
     * One world-fixed orb: a dark sphere with two ink shells, rings facing
     * the camera and star chunks drifting around it.
     */
    private static void sphere(com.mojang.blaze3d.vertex.VertexConsumer buf,
                               com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                               float x, float y, float z, float r, float time) {
        float dim = 0.05f;
        float hi = 0.94f;
        float band = 2f;
        Toon3D.paint(0x24242C, 0x0A0A0E, 0xffffff, -1);
        Toon3D.bands(dim, hi, band);
        Toon3D.sphere(buf, pose, x, y, z, r, false, 16, 24);
        // Two ink shells: a light inner one and a wider dark outline.
        float w = Toon3D.inkWidth(x, y, z, 1f);
        // The inner shell is light coloured and the outer one uses the default ink colour. Both
        // widths scale with the camera-based ink width plus a fraction of the radius.
        Toon3D.ink(w * 1.4f + r * 0.03f, 0xB8C2D0);
        Toon3D.sphere(buf, pose, x, y, z, r, false, 16, 24);
        Toon3D.ink(w * 2.6f + r * 0.07f);
        Toon3D.sphere(buf, pose, x, y, z, r, false, 16, 24);
        Toon3D.ink(0f);
        // Rings around the orb, facing the camera.
        {
            // The view vector points from the orb to the camera, which sits at the origin in
            // camera-relative space. The rings are skipped when the camera is inside 0.001 of the
            // centre, because the normalisation would be undefined.
            float vx = -x, vy = -y, vz = -z;   // already camera-relative
            float vl = Mth.sqrt(vx * vx + vy * vy + vz * vz);
            if (vl > 0.001f) {
                Toon3D.paint(0x2A2A34, 0x14141A, 0x6A6A78, -1);
                Toon3D.bands(-2f, 0.9f, 2f);
                for (int k = 0; k < 3; k++) {
                    float rk = r * (1.25f + 0.22f * k + 0.05f * Mth.sin(time * 0.45f + k * 2.1f));
                    AnimeTech3D.torus(buf, pose, x, y, z, vx / vl, vy / vl, vz / vl,
                            rk, Math.max(0.012f, r * 0.012f) * (1f - 0.25f * k), 23);
                }
            }
        }
        // Star chunks drifting inward toward the orb.
        Toon3D.paint(0x5A5048, 0x2C2620, 0x8A8070, -1);
        Toon3D.bands(0f, 0.85f, 2f);
        for (int i = 0; i < 16; i++) {
            // per-star phase on a repeating cycle
            float ph = AnimeTechFx.fract(time * 0.035f + AnimeTechFx.hash(i * 3 + 7));
            // Over one cycle ph runs from 0 to 1, so the chunk moves from 3.4r to 1.1r. Its size
            // shrinks from 0.08 to 0.04 and then jumps back when ph wraps.
            float d = r * (3.4f - 2.3f * ph);   // distance shrinks over the cycle, and the chunk with it
            float th = AnimeTechFx.hash(i + 50) * 6.2831855f + ph * 5f;
            float el = (AnimeTechFx.hash(i + 90) - 0.5f) * 1.6f;
            Toon3D.chunk(buf, pose, x + Mth.cos(th) * Mth.cos(el) * d, y + Mth.sin(el) * d,
                    z + Mth.sin(th) * Mth.cos(el) * d, 0.04f + 0.04f * (1f - ph), time * 0.2f + i, i);
        }
    }

    /** One curse mass: flame tongues around a wobbled, lobed body, painted
     *  then inked. */
    private static void mass(com.mojang.blaze3d.vertex.VertexConsumer buf,
                             com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                             float x, float y, float z, float r, float vx, float vy, float vz,
                             int seed, float time) {
        int raw = 0xF2C230, hot = 0xFFE88A;   // ember colors
        float vl = Mth.sqrt(vx * vx + vy * vy + vz * vz);
        // Tongue basis: flames trail against the velocity (up when at rest).
        float bx = vl < 1e-4f ? 0 : -vx / vl, by = vl < 1e-4f ? 1 : -vy / vl, bz = vl < 1e-4f ? 0 : -vz / vl;
        AnimeTech3D.perp(bx, by, bz);
        float ux = AnimeTech3D.P[0], uy = AnimeTech3D.P[1], uz = AnimeTech3D.P[2];
        // w is b cross u, giving a third axis. Tongue roots are placed on a ring of radius 0.45r
        // in the u-w plane.
        float wx = by * uz - bz * uy, wy = bz * ux - bx * uz, wz = bx * uy - by * ux;
        // Pass 0 paints; pass 1 draws the same shapes again as ink.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                // Ink width is measured at 1.6 scale plus 6% of the radius, which matches how far
                // the flame tongues reach.
                Toon3D.ink(Toon3D.inkWidth(x, y, z, 1.6f) + r * 0.06f);
            } else {
                Toon3D.paint(raw, Toon3D.mix(raw, 0x7A3A00, 0.55f), hot, hot);
                Toon3D.bands(-0.05f, 0.9f, 0.7f);
            }
            // Five tongues on a slowly turning ring around the body.
            for (int k = 0; k < 5; k++) {
                float a = k * 6.2831855f / 5f + time * 0.03f;
                float c = Mth.cos(a), s = Mth.sin(a);
                AnimeTech3D.tongue(buf, pose, x + (ux * c + wx * s) * r * 0.45f,
                        y + (uy * c + wy * s) * r * 0.45f, z + (uz * c + wz * s) * r * 0.45f,
                        bx, by, bz, ux, uy, uz, r * (1.5f + 0.9f * AnimeTechFx.hash(seed + k)),
                        r * 0.38f, time * 1.4f, seed + k * 7, 7);
            }
            Toon3D.wobble(r * 0.1f, 2.6f / Math.max(0.1f, r), time * 0.5f, seed);
            // Core body.
            Toon3D.sphere(buf, pose, x, y, z, r * 0.72f, false, 9, 14);
            // Seven lobes around the core in hashed directions.
            for (int k = 0; k < 7; k++) {
                float dx = AnimeTechFx.hash(seed + k) - 0.5f;
                float dy = AnimeTechFx.hash(seed + k + 10) - 0.5f;
                float dz = AnimeTechFx.hash(seed + k + 20) - 0.5f;
                float dl = Mth.sqrt(dx * dx + dy * dy + dz * dz);
                // A hashed direction near zero cannot be normalised, so that lobe is skipped.
                if (dl < 1e-3f) continue;
                // Lobe distance and size pulse slowly.
                float wob = Mth.sin(time * 0.08f + k * 1.7f);
                // Dividing by dl puts each lobe centre at 0.48r ± 0.1r from the core, whatever the
                // hash length.
                float d = r * (0.48f + 0.1f * wob) / dl;
                Toon3D.sphere(buf, pose, x + dx * d, y + dy * d, z + dz * d,
                        r * (0.38f + 0.08f * Mth.sin(time * 0.11f + k * 2.3f)),
                        false, 6, 9);
            }
            // Wobble is reset inside the pass loop so the ink pass's tongues start unwobbled, just
            // like the paint pass.
            Toon3D.wobble(0, 1f, 0, 0);
        }
        Toon3D.ink(0f);
    }
}
