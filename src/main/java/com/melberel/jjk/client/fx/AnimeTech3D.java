package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.client.ClientGuard;

import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Per-frame entry point for the 3D anime technique passes, with frame cost
 * counters and shared low-level geometry helpers (flame spines, perpendicular
 * axes, roll angles, tori).
 */
public final class AnimeTech3D {
    private AnimeTech3D() {}

    /** Nanoseconds spent in the 3D passes during the previous frame. */
    public static long lastNanos;
    /** Quads emitted by {@link Toon3D} during the previous frame. */
    public static long lastQuads;
    private static long frameNanos;
    private static int frameQuads0;

    /** Called once per frame: rolls the frame counters over, then runs each
        3D pass through {@link ClientGuard} under its own label. */
    public static void submit(SubmitCustomGeometryEvent event) {
        // Rolls over before any pass runs, so lastNanos holds only the previous frame's time.
        lastNanos = frameNanos;
        frameNanos = 0;
        // Toon3D.quads is a running total; the difference from the saved start value is this
        // frame's quad count.
        lastQuads = Toon3D.quads - frameQuads0;
        frameQuads0 = Toon3D.quads;
        // Each pass runs separately under its own label, and the pass order is the submit order.
        ClientGuard.pose("AnimeTech3D.volumes", event.getPoseStack(), event, AnimeVolumes::submit);
        ClientGuard.pose("AnimeTech3D.fire", event.getPoseStack(), event, AnimeFire3D::submit);
        ClientGuard.pose("AnimeTech3D.bolts", event.getPoseStack(), event, AnimeBolt3D::submit);
        ClientGuard.pose("AnimeTech3D.beams", event.getPoseStack(), event, AnimeBeam3D::submit);
        ClientGuard.pose("AnimeTech3D.moves", event.getPoseStack(), event, AnimeMoves3D::submit);
        ClientGuard.pose("AnimeTech3D.techvis", event.getPoseStack(), event, AnimeTechVis3D::submit);
    }

    /** Adds the time elapsed since {@code start} (from {@link System#nanoTime()})
        to the current frame total. */
    static void spent(long start) { frameNanos += System.nanoTime() - start; }

    // ============================ primitives ===============================
    // Shared scratch arrays and low-level geometry helpers.

    static final float[] XS = new float[24];
    static final float[] YS = new float[24];
    static final float[] ZS = new float[24];
    static final float[] RS = new float[24];

    /** A colour mixed most of the way toward a dark ink tone, for outlines. */
    static int ink(int rgb) { return Toon3D.mix(rgb, 0x14121A, 0.86f); }

    /** Ink line width at a point, capped at {@code max}. */
    static float inkW(float x, float y, float z, float k, float max) {
        return Math.min(Toon3D.inkWidth(x, y, z, k), max);
    }

    /** "Tongue of flame": a bending spine from (bx,by,bz) along unit dir
        (dx,dy,dz), sampled into XS/YS/ZS and tubed with the PROFILE radii.
        The side axis carries a wave growing as u^1.5 and the cross axis a
        gentler one growing as u^2, both driven by phase, so over time the
        tongue lashes instead of oscillating in a single plane. */
    static void tongue(VertexConsumer buf, PoseStack.Pose pose,
            float bx, float by, float bz, float dx, float dy, float dz,
            float sx, float sy, float sz, float len, float r,
            float time, int seed, int sides) {
        // The spine takes one sample per PROFILE entry, so PROFILE must never hold more than 24
        // values.
        int n = PROFILE.length;
        float ph = time * 0.55f + AnimeTechFx.hash(seed) * 6.2831855f;
        float amp = len * (0.20f + 0.12f * AnimeTechFx.hash(seed + 3));
        // cross axis perpendicular to both the direction and the side axis
        float cx = dy * sz - dz * sy, cy = dz * sx - dx * sz, cz = dx * sy - dy * sx;
        for (int i = 0; i < n; i++) {
            float u = i / (n - 1f);
            // The side wave grows as u^1.5 and the phase moves along u, so the wave travels out
            // toward the tip.
            float sw = Mth.sin(ph - u * 3.2f) * amp * u * Mth.sqrt(u);   // side wave
            float sw2 = Mth.cos(ph * 1.3f - u * 2.8f) * amp * 0.6f * u * u; // cross wave
            // Along runs from -0.15·len at the root to 0.85·len at the tip.
            float along = len * (u - 0.15f);        // root starts slightly behind the base point
            XS[i] = bx + dx * along + sx * sw + cx * sw2;
            YS[i] = by + dy * along + sy * sw + cy * sw2;
            ZS[i] = bz + dz * along + sz * sw + cz * sw2;
            RS[i] = r * PROFILE[i];
        }
        Toon3D.tube(buf, pose, XS, YS, ZS, RS, n, sides, 1f, 0f);
    }

    /**
     * Radius is zero at both ends, so the tube closes to a point at the root and at the tip.
     */
    private static final float[] PROFILE = {0f, 0.70f, 1.0f, 0.92f, 0.72f, 0.52f, 0.36f, 0.23f, 0.11f, 0f};

    /**
     * Shared output of perp; it is overwritten on every call, so read it before calling perp
     * again.
     */
    static final float[] P = new float[3];

    /** Writes a unit vector perpendicular to (x,y,z) into {@link #P}. */
    static void perp(float x, float y, float z) {
        float px, py, pz;
        // Same choice of axis as AnimeSets.plane, which keeps the perpendicular away from zero
        // length for any nonzero input.
        if (Math.abs(y) < 0.9f) { px = z; py = 0; pz = -x; } else { px = 0; py = -z; pz = y; }
        float l = Mth.sqrt(px * px + py * py + pz * pz);
        P[0] = px / l; P[1] = py / l; P[2] = pz / l;
    }

    /** Signed angle of (wx,wy,wz) about the travel axis t, measured from a
        reference axis perpendicular to t; 0 when t is degenerate. */
    static float rollTo(float tx, float ty, float tz, float wx, float wy, float wz) {
        float ux, uy, uz;
        if (Math.abs(ty) < 0.9f) { ux = -tz; uy = 0; uz = tx; } else { ux = 0; uy = tz; uz = -ty; }
        float ul = Mth.sqrt(ux * ux + uy * uy + uz * uz);
        // Only a zero-length t reaches this guard.
        if (ul < 1e-6f) return 0f;
        ux /= ul; uy /= ul; uz /= ul;
        float vx = ty * uz - tz * uy, vy = tz * ux - tx * uz, vz = tx * uy - ty * ux;
        return (float) Math.atan2(wx * vx + wy * vy + wz * vz, wx * ux + wy * uy + wz * uz);
    }

    /** torus with plane normal (nx,ny,nz): tube radius r around ring radius R */
    static void torus(VertexConsumer buf, PoseStack.Pose pose,
            float x, float y, float z, float nx, float ny, float nz,
            float R, float r, int seg) {
        perp(nx, ny, nz);
        float ux = P[0], uy = P[1], uz = P[2];
        float vx = ny * uz - nz * uy, vy = nz * ux - nx * uz, vz = nx * uy - ny * ux;
        // A closed ring needs seg+1 samples because the last one repeats the first; for example
        // seg 32 is cut to 23.
        seg = Math.min(seg, 23);                 // seg + 1 points must fit the 24-wide scratch arrays
        for (int i = 0; i <= seg; i++) {
            float a = i * 6.2831855f / seg;
            float c = Mth.cos(a) * R, s = Mth.sin(a) * R;
            XS[i] = x + ux * c + vx * s; YS[i] = y + uy * c + vy * s; ZS[i] = z + uz * c + vz * s; RS[i] = r;
        }
        Toon3D.tube(buf, pose, XS, YS, ZS, RS, seg + 1, 6, 1f, 0f);
    }

}
