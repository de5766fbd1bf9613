package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.fx.FxKind;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * The performance path for anime-tech point FX. Instead of vanilla particles, these accumulate for a
 * frame and are drawn as true 3D shapes in one {@link net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent}
 * pass — short-lived volumes that live in the world. One submit for the whole frame, capped by {@link FxBudget}.
 */
public final class AnimeVolumes {

    /**
     * Capacity of every parallel array in Buf; cap() may lower the effective limit per quality
     * level but never raise it above this.
     */
    private static final int MAX = 640;

    /** Per-frame batch in parallel arrays (no per-particle allocation). Double-buffered: emitters {@link #take} into {@code fill} while this frame's pass drains {@code draw}. */
    private static final class Buf {
        int count;
        final byte[] kind = new byte[MAX];
        final int[] rgb = new int[MAX];
        final int[] seed = new int[MAX]; // randomizes per-volume spin / jitter so neighbors aren't identical
        final double[] x = new double[MAX], y = new double[MAX], z = new double[MAX];
        final float[] sizes = new float[MAX];
        // Motion direction (used by WISP and SPARK).
        final float[] vx = new float[MAX], vy = new float[MAX], vz = new float[MAX];
    }

    private static Buf fill = new Buf();   // effect pump writes here
    private static Buf draw = new Buf();   // render pass drains here

    /** Diagnostics: volumes in the latest batch, and running total. */
    public static int lastDrawn;
    public static int total;

    private AnimeVolumes() {}

    // Volume shape kinds.
    private static final byte CORE = 0, MOTE = 1, WISP = 2, SMOKE = 3, SHARD = 4, SPARK = 5;

    /**
     * Per-frame volume budget by quality; POTATO returns 0, so take() rejects every volume and
     * those effects stay off this path.
     */
    private static int cap() {
        return switch (FxBudget.quality()) {
            case HIGH -> MAX;
            case MEDIUM -> 420;
            case LOW -> 220;
            case POTATO -> 0;
        };
    }

    /** Queues a volume for this frame; false if the kind isn't drawn as a volume or it is over the cap or too far away. */
    static boolean take(FxKind k, int flags, double x, double y, double z,
                        float size, float r, float g, float b, float a,
                        double mx, double my, double mz, int seed) {
        byte kind = switch (k) {
            case CORE -> CORE;
            // Moves exactly the MOTE flag combination 4|8 back to the particle path; either flag
            // alone still becomes a volume.
            case MOTE -> (flags & 4) != 0 && (flags & 8) != 0 ? -1 : MOTE; // both flags set: stays on the particle path
            case WISP -> WISP;        // gas (also covers ink)
            case SMOKE -> SMOKE;
            case SHARD -> SHARD;      // hard fragment
            case SPARK -> SPARK;      // streak
            default -> -1;            // other kinds stay on the particle path
        };
        if (kind < 0) return false;
        // Dark colors on the bright volume kinds are drawn as dark debris instead.
        if (kind == CORE || kind == MOTE) {
            // Rec. 709 luma weights; for example pure blue (0,0,1) gives 0.0722, under 0.20, so a
            // blue CORE is drawn as a SHARD.
            if (0.2126f * r + 0.7152f * g + 0.0722f * b < 0.20f) kind = SHARD;
        }
        // Flag 0x1000 pushes near-white wisps to white-gold.
        if (kind == WISP && (flags & 0x1000) != 0) {
            if (r > 0.80f && g > 0.75f && b > 0.60f) { r = 1f; g = 0.86f; b = 0.42f; }
        }
        Buf f = fill;
        // The cap check runs before the distance cull, so a full buffer rejects even nearby
        // volumes for the rest of the frame.
        if (f.count >= cap()) return false;
        // Cull far from the camera. 1600 = 40².
        var cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        double ddx = x - cam.x, ddy = y - cam.y, ddz = z - cam.z;
        // Squared distance avoids a square root per call; anything past 40 blocks from the camera
        // is refused.
        if (ddx * ddx + ddy * ddy + ddz * ddz > 1600) return false;
        // Returning true without storing means the caller treats a nearly transparent volume as
        // handled and spawns no fallback particle.
        if (a < 0.12f) return true;                // accepted but faded out — don't draw a ghost
        int i = f.count++;
        f.kind[i] = kind; f.x[i] = x; f.y[i] = y; f.z[i] = z;
        // Alpha only shrinks the shape, since rgb stores no alpha: a=0.12 gives about 0.68×size,
        // and any a≥0.625 keeps full size.
        f.sizes[i] = size * (0.6f + 0.4f * Math.min(1f, a * 1.6f)); // fade by shrinking
        // Packs clamped channels as 0xRRGGBB; a channel of exactly 1.0 maps to 255, and values
        // outside 0..1 are clamped first.
        f.rgb[i] = ((int) (Mth.clamp(r, 0, 1) * 255) << 16) | ((int) (Mth.clamp(g, 0, 1) * 255) << 8) | (int) (Mth.clamp(b, 0, 1) * 255);
        f.vx[i] = (float) mx; f.vy[i] = (float) my; f.vz[i] = (float) mz;
        f.seed[i] = seed;
        return true;
    }

    /**
     * Must run once per frame; each call swaps buffers, so emitters fill the spare buffer while
     * the lambda below reads the drained one.
     */
    static void submit(SubmitCustomGeometryEvent event) {
        // Swap buffers: this frame's pass drains what the emitters filled since last frame.
        Buf d = fill; fill = draw; fill.count = 0; draw = d;
        lastDrawn = d.count;
        if (d.count == 0) return;
        total += d.count;

        var cam = event.getLevelRenderState().cameraRenderState.pos;
        float time = AnimeTechFx.clock();

        // The lambda captures d, so it must run before the next submit swaps d back into fill and
        // take() overwrites it.
        event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), Toon3D.SOLID, (pose, buf) -> {
            long t0 = System.nanoTime();                 // metrics only
            Toon3D.begin(pose);
            for (int i = 0; i < d.count; i++) one(buf, pose, d, i, cam, time);
            AnimeTech3D.spent(t0);
        });
    }

    /**
     * Draws one volume relative to the camera; each kind draws its shape twice, first lit, then
     * again under an ink setting for the outline.
     */
    private static void one(VertexConsumer buf, PoseStack.Pose pose, Buf d, int i,
                            Vec3 cam, float time) {
        // Camera-relative coordinates keep float precision at large world coordinates.
        float x = (float) (d.x[i] - cam.x);
        float y = (float) (d.y[i] - cam.y);
        float z = (float) (d.z[i] - cam.z);
        float s = d.sizes[i];
        int c = d.rgb[i];
        int sd = d.seed[i];
        int ink = AnimeTech3D.ink(c);

        // Angular size → facet counts. Big/near shapes get rounder; tiny ones stay cheap.
        float ang = s / Math.max(0.3f, Mth.sqrt(x * x + y * y + z * z)) * 700f;
        int sides = Mth.clamp(6 + (int) (ang / 2.2f), 6, 20);
        // Rings are about two thirds of sides with a minimum of 4: 20 sides give 13 rings, and 6
        // sides give 4.
        int rings = Math.max(4, (sides * 2) / 3);
        // Wobble is shared Toon3D state, so it is reset for every volume or a previous SMOKE would
        // distort later shapes.
        Toon3D.wobble(0f, 1f, 0f, 0); // default: rigid geometry; SMOKE opts in to wobble

        switch (d.kind[i]) {
            case CORE -> {
                float r = s * 0.55f;
                Toon3D.paint(Toon3D.mix(c, 0xFFFFFF, 0.15f), Toon3D.mix(c, 0, 0.45f),
                        0xFFFFFF, Toon3D.mix(c, 0xFFFFFF, 0.7f));
                Toon3D.bands(0.05f, 0.90f, 0.82f);
                Toon3D.sphere(buf, pose, x, y, z, r, false, rings, sides);
                Toon3D.ink(AnimeTech3D.inkW(x, y, z, 1f, r * 0.30f), ink);
                Toon3D.sphere(buf, pose, x, y, z, r, false, rings, sides);
            }
            case MOTE -> {
                float r = s * 0.5f;
                Toon3D.paint(Toon3D.mix(c, 0xFFFFFF, 0.1f), Toon3D.mix(c, 0, 0.4f),
                        0xFFFFFF, -1);
                Toon3D.bands(0.05f, 0.92f, 2.0f);
                Toon3D.sphere(buf, pose, x, y, z, r, false, rings, sides);
                Toon3D.ink(AnimeTech3D.inkW(x, y, z, 0.8f, r * 0.28f), ink);
                Toon3D.sphere(buf, pose, x, y, z, r, false, rings, sides);
            }
            case WISP -> {
                // One flame tongue. Up follows the motion (rising tongues stream skyward).
                float ux = -d.vx[i] * 2.2f, uy = 1.1f - d.vy[i] * 2.2f, uz = -d.vz[i] * 2.2f;
                float ul = Mth.sqrt(ux * ux + uy * uy + uz * uz);
                ux /= ul; uy /= ul; uz /= ul;
                AnimeTech3D.perp(ux, uy, uz);
                // Copies the perpendicular right away because AnimeTech3D.P is shared scratch
                // output from perp.
                float qx = AnimeTech3D.P[0], qy = AnimeTech3D.P[1], qz = AnimeTech3D.P[2];
                float r = s * 0.34f;
                float len = s * 1.7f;
                // Warm colors (red clearly above blue) get a fire palette; cold ones a cooler shade.
                boolean warm = ((c >> 16) & 0xFF) > (c & 0xFF) + 40;
                int lit = warm ? Toon3D.mix(c, 0xFF7A14, 0.35f) : c;
                int shade = warm ? Toon3D.mix(c, 0xB01A06, 0.6f) : Toon3D.mix(c, 0x3A2A6A, 0.38f);
                Toon3D.paint(lit, shade, 0xFFFFFF,
                        warm ? Toon3D.mix(c, 0xFFE070, 0.7f) : Toon3D.mix(c, 0xFFFFFF, 0.62f));
                Toon3D.bands(-0.15f, 2.0f, 0.78f);
                // Larger flames get a second, smaller offset tongue.
                boolean fork = ang > 14f;
                // Derives a distinct, repeatable seed so the fork tongue doesn't move in step with
                // the main one.
                int sd2 = sd * 31 + 7;
                int sides2 = Mth.clamp(sides, 8, 12);
                AnimeTech3D.tongue(buf, pose, x, y, z, ux, uy, uz, qx, qy, qz, len, r, time, sd, sides2);
                if (fork) AnimeTech3D.tongue(buf, pose, x + qx * r * 0.7f, y + qy * r * 0.7f,
                        z + qz * r * 0.7f, ux, uy, uz, qx, qy, qz, len * 0.62f, r * 0.62f, time * 1.3f, sd2, sides2);
                // Ink pass over the same tongues; warm flames get a dark brown outline.
                Toon3D.ink(AnimeTech3D.inkW(x, y, z, 1.1f, r * 0.32f), warm ? Toon3D.mix(c, 0x1A0602, 0.86f) : ink);
                AnimeTech3D.tongue(buf, pose, x, y, z, ux, uy, uz, qx, qy, qz, len, r, time, sd, sides2);
                if (fork) AnimeTech3D.tongue(buf, pose, x + qx * r * 0.7f, y + qy * r * 0.7f,
                        z + qz * r * 0.7f, ux, uy, uz, qx, qy, qz, len * 0.62f, r * 0.62f, time * 1.3f, sd2, sides2);
            }
            case SMOKE -> {
                // A soft puff of three wobbling spheres, then an ink pass over the same spheres.
                float r = s * 0.36f;
                int lit = Toon3D.mix(c, 0xEEEAE6, 0.6f);
                int shade = Toon3D.mix(c, 0x8A8690, 0.45f);
                Toon3D.paint(lit, shade, lit, -1);
                Toon3D.bands(-0.05f, 2.0f, 2.0f);
                // The 0.1 floor keeps the wobble frequency finite for tiny puffs.
                Toon3D.wobble(r * 0.12f, 2.2f / Math.max(0.1f, r), time * 0.3f, sd);
                for (int pass = 0; pass < 2; pass++) {
                    if (pass == 1) Toon3D.ink(AnimeTech3D.inkW(x, y, z, 0.9f, r * 0.16f), 0x3A3640);
                    for (int k = 0; k < 3; k++) {
                        float h = AnimeTechFx.hash(sd + k * 7);
                        float a = h * 6.2831855f;
                        // Sphere 0 is the centered main lobe; the other two sit half a radius out
                        // at a hash-derived angle and a quarter radius higher.
                        float o = r * (k == 0 ? 0f : 0.5f);
                        float rr = r * (k == 0 ? 0.8f : 0.55f + 0.15f * h);
                        Toon3D.sphere(buf, pose, x + Mth.cos(a) * o, y + (k == 0 ? 0f : r * 0.25f),
                                z + Mth.sin(a) * o, rr, false, Math.max(5, rings - 1), Math.max(8, sides - 2));
                    }
                }
            }
            case SHARD -> {
                // A spinning debris chunk with an ink outline.
                Toon3D.paint(c, Toon3D.mix(c, 0, 0.5f), Toon3D.mix(c, 0xFFFFFF, 0.5f), -1);
                Toon3D.bands(0.0f, 0.85f, 2.0f);
                float spin = AnimeTechFx.hash(sd) * 6f + time * 0.15f;
                Toon3D.chunk(buf, pose, x, y, z, s * 0.45f, spin, sd);
                Toon3D.ink(AnimeTech3D.inkW(x, y, z, 0.9f, s * 0.15f), ink);
                Toon3D.chunk(buf, pose, x, y, z, s * 0.45f, spin, sd);
            }
            case SPARK -> {
                // A slender tapered streak lathed along the motion direction (straight up if not moving).
                float vx = d.vx[i], vy = d.vy[i], vz = d.vz[i];
                float vl = Mth.sqrt(vx * vx + vy * vy + vz * vz);
                // A zero motion vector would divide by zero below, so a still spark points
                // straight up.
                if (vl < 1e-4f) { vx = 0f; vy = 1f; vz = 0f; vl = 1f; }
                float len = s * 1.6f;
                float w = Math.max(0.008f, s * 0.05f);
                // The profile is zero at both ends with its widest point nearer the tail than the
                // head, giving a tapered streak.
                offsets[0] = -len * 0.5f; radii[0] = 0f;
                offsets[1] = -len * 0.1f; radii[1] = w;
                offsets[2] = len * 0.5f; radii[2] = 0f;
                Toon3D.paint(Toon3D.mix(c, 0xFFFFFF, 0.5f), c, 0xFFFFFF, 0xFFFFFF);
                Toon3D.bands(-0.3f, 2.0f, 0.7f);
                Toon3D.lathe(buf, pose, x, y, z, vx / vl, vy / vl, vz / vl, offsets, radii, 3, 5);
                Toon3D.ink(AnimeTech3D.inkW(x, y, z, 0.7f, w * 0.6f), ink);
                Toon3D.lathe(buf, pose, x, y, z, vx / vl, vy / vl, vz / vl, offsets, radii, 3, 5);
            }
        }
        // Clears the ink state so the next volume starts with its lit pass, not an outline.
        Toon3D.ink(0f);
    }

    // Scratch profile (axial offsets and radii) for the spark lathe.
    private static final float[] offsets = new float[3], radii = new float[3];
}
