package com.melberel.jjk.client.fx.voxel;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.client.fx.VanillaFx;
import com.melberel.jjk.entity.TechniqueProjectile;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Chunky-voxel figures for projectile techniques, drawn as a solid little construction of cubes
 * when {@link Vox} is on.
 * <ul>
 *  <li>{@link TechniqueProjectile.Visual#ORB} — a tumbling lattice of small cubes forming a hollow
 *   shell around a bright core.</li>
 *  <li>{@link TechniqueProjectile.Visual#SLASH} — a curved crescent blade of cubes with a bright
 *   leading edge.</li>
 *  <li>{@link TechniqueProjectile.Visual#PLANE} — a tapering line of cubes across the travel
 *   direction.</li>
 *  <li>{@link TechniqueProjectile.Visual#ARROW} — a cube head with a shaft trailing behind.</li>
 * </ul>
 */
public final class VoxProjectiles {

    /**
     * Shared scratch buffers, cleared at the start of every draw, so draws must not overlap or
     * keep a reference past submit.
     */
    private static final VoxDraw.Buf BUF = new VoxDraw.Buf();
    private static final VoxDraw.Buf GLOW = new VoxDraw.Buf();

    /** Draws a projectile figure, where {@code cam} is the projectile position relative to the
     *  camera. Returns false if nothing is drawn here. */
    public static boolean draw(TechniqueProjectile.Visual visual, int style, int color, float size,
            float roll, float time, Vec3 dir, SubmitNodeCollector out, PoseStack ps, Vec3 cam) {
        // Returning false hands the projectile back to the caller's own rendering, so every early
        // return here means "not drawn by voxels".
        if (!Vox.on()) return false;
        if (visual == TechniqueProjectile.Visual.NONE) return false;
        if (style == 40) return false;
        if (style >= 1 && style <= 3) return false;
        if (style >= 21 && style <= 23) return false;
        // These two exact colours are also passed back to the caller's rendering rather than drawn
        // as cubes.
        if (color == 0x9A1020 || color == 0x7E0A14) return false;
        BUF.clear();
        GLOW.clear();
        // Cube positions below are local to the projectile; the camera offset is set once here and
        // shared by both buffers.
        VoxDraw.camera((float) cam.x, (float) cam.y, (float) cam.z);
        float dist = (float) cam.length();

        switch (visual) {
            case ORB -> orb(color, size, time, dist);
            case SLASH -> {
                // Side axis from travel direction × world up; when flying straight up or down the
                // cross product nearly vanishes, so world X stands in.
                Vec3 right = dir.cross(new Vec3(0, 1, 0));
                if (right.lengthSqr() < 1.0E-4) right = new Vec3(1, 0, 0);
                right = right.normalize();
                Vec3 up = right.cross(dir).normalize();
                // the technique's roll turns the blade around the travel axis
                double a = Math.toRadians(visual == TechniqueProjectile.Visual.SLASH ? roll + 90f : roll);
                Vec3 blade = right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
                // Blade length never drops below 0.5, e.g. size 0.4 gives 0.36 and is raised to
                // 0.5.
                crescent(dir, blade, Math.max(0.5f, 0.9f * size), color, dist, time);
            }
            case PLANE -> {
                Vec3 right = dir.cross(new Vec3(0, 1, 0));
                if (right.lengthSqr() < 1.0E-4) right = new Vec3(1, 0, 0);
                right = right.normalize();
                Vec3 up = right.cross(dir).normalize();
                double a = Math.toRadians(roll);
                Vec3 plane = right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
                plane(dir, plane, size, color, dist, time);
            }
            case ARROW -> arrow(dir, size, color, dist, time);
            default -> { return false; }
        }
        // Solid cubes go out before the glow halos, each buffer with its own render type.
        BUF.submit(out, ps, VoxDraw.CUBES, true);
        GLOW.submit(out, ps, VoxDraw.GLOW, true);
        return true;
    }

    /** Outline width for a cube of half-size {@code hs}; pieces 56 blocks or more away get none. */
    private static float ink(float hs, float dist) {
        // Past 56 blocks the width is 0, so far pieces skip outlines entirely.
        return dist < 56f ? VoxDraw.inkWidth(hs, dist) : 0f;
    }

    /** ORB — a tumbling 3×3×3 lattice with the centre and the corners left out, around a bright core
     *  cube and four orbiting motes. */
    private static void orb(int color, float size, float time, float dist) {
        boolean warm = VanillaFx.tone(color) == VanillaFx.Tone.WARM;
        // Shell radius has a floor of 0.13, so tiny sizes still give a visible orb; size 1 gives R
        // 0.27 and g 0.09.
        float R = Math.max(0.13f, 0.27f * size);  // shell radius
        float g = R / 3f;                         // cube half-size: lattice pitch = one cube across
        // a rotation frame turning over time, so the shell tumbles about two axes
        float ay = time * 0.11f;
        float ax = time * 0.07f;
        float cy = Mth.cos(ay), sy = Mth.sin(ay), cx = Mth.cos(ax), sx = Mth.sin(ax);
        // Rows of a rotation about Y by ay then X by ax; ra, rb, rc stay orthonormal and also
        // serve as the cube's own edge axes, so cubes turn with the lattice.
        float[] ra = {cy, 0, -sy};
        float[] rb = {sy * sx, cx, cy * sx};
        float[] rc = {sy * cx, -sx, cy * cx};
        int hot = VoxShapes.whiteHot(color);
        int shellGlow = warm ? 0x3A2018 : color;
        int hotGlow = warm ? 0xFFC830 : hot;
        int i = 0;
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) {
                    // Counts nonzero coordinates: 1 is a face centre (6 cubes), 2 an edge (12
                    // cubes), so 18 shell cubes are drawn.
                    int axial = (x != 0 ? 1 : 0) + (y != 0 ? 1 : 0) + (z != 0 ? 1 : 0);
                    if (axial == 0 || axial == 3) continue; // centre + the 8 corners stay hollow
                    i++;
                    // every shell cube breathes in and out on its own phase
                    float breath = 1f + 0.07f * Mth.sin(time * 0.50f + i * 1.7f);
                    // Neighbour centres sit 2g apart, exactly one cube width, so at breath 1 the
                    // cubes touch; breathing opens gaps of up to 7%.
                    float wx = x * 2 * g * breath, wy = y * 2 * g * breath, wz = z * 2 * g * breath;
                    // rotate lattice position and cube axes
                    float px = wx * ra[0] + wy * rb[0] + wz * rc[0];
                    float py = wx * ra[1] + wy * rb[1] + wz * rc[1];
                    float pz = wx * ra[2] + wy * rb[2] + wz * rc[2];
                    boolean face = axial == 1;
                    // face-centre cubes are the hot ones, edge cubes the darker crust
                    int cubeColor = face ? hotGlow : shellGlow;
                    // Tile indices depend on the warm tone; cool colours always use tile 0.
                    int cubeTile = warm ? (face ? 1 : 12) : 0;
                    VoxDraw.box(BUF, px, py, pz,
                            ra[0] * g, ra[1] * g, ra[2] * g, rb[0] * g, rb[1] * g, rb[2] * g,
                            rc[0] * g, rc[1] * g, rc[2] * g, cubeColor, 1f, ink(g, dist),
                            cubeTile, 15728880, face ? 0.7f : 0.25f);
                }
        // core cube + four motes orbiting outside the shell
        VoxDraw.cube(BUF, 0, 0, 0, g * 1.05f, hot, 1f, 0f, 4, 15728880, 1f);
        for (int m = 0; m < 4; m++) {
            // Four motes a quarter turn apart (1.5708 ≈ π/2), at 1.55 R so they stay outside the
            // shell.
            float a = time * 0.35f + m * 1.5708f;
            float mr = g * 0.38f;
            float mx = Mth.cos(a) * R * 1.55f, mz = Mth.sin(a) * R * 1.55f;
            float my = Mth.sin(a * 2 + m) * R * 0.5f;
            VoxDraw.cube(BUF, mx, my, mz, mr, m % 2 == 0 ? hot : color, 1f, ink(mr, dist),
                    warm ? 4 : 0, 15728880, 0.6f);
        }
        VoxDraw.halo(GLOW, 0, 0, 0, R * 2.4f, color, 0.42f);
    }

    /** SLASH — a crescent blade of cubes bowed along the travel direction with a bright edge. */
    private static void crescent(Vec3 fwd, Vec3 side, float len, int color, float dist, float time) {
        // Segment count scales with length but stays within 10..34; len 1 gives 14 segments.
        int segs = Mth.clamp((int) (len * 14), 10, 34);
        int edge = VoxShapes.mix(color, 0xFFFFFF, 0.6f);
        for (int i = 0; i <= segs; i++) {
            double u = (double) i / segs * 2.0 - 1.0;     // -1..1 along the blade
            // Parabola 1 − u² is 1 at the middle and 0 at both tips, so the blade bows forward
            // most in the centre and thins to the 0.022 minimum at the ends.
            double arc = 1.0 - u * u;
            double thick = Math.pow(arc, 0.8);
            Vec3 off = side.scale(u * len * 0.95).add(fwd.scale(len * 0.5 * arc));
            float hs = (float) (len * 0.05 * thick + 0.022);
            VoxDraw.cube(BUF, (float) off.x, (float) off.y, (float) off.z, hs, edge, 1f,
                    ink(hs, dist), 0, 15728880, 0.7f);
            // Body cubes sit 1.8 half-sizes behind the edge, about one cube back, only where
            // thickness exceeds 0.35.
            if (thick > 0.35) { // coloured body behind the edge where the blade is thick
                Vec3 c = off.subtract(fwd.scale(hs * 1.8));
                VoxDraw.cube(BUF, (float) c.x, (float) c.y, (float) c.z, hs * 0.95f, color, 1f,
                        ink(hs, dist), 0, 15728880, 0.5f);
            }
            if (i % 4 == 0) VoxDraw.halo(GLOW, (float) off.x, (float) off.y, (float) off.z,
                    hs * 4f, color, 0.35f);
        }
    }

    /** PLANE — a line of cubes along {@code side}, tapering toward both ends. */
    private static void plane(Vec3 fwd, Vec3 side, float size, int color, float dist, float time) {
        // Segment count within 6..80; size 3 gives 12 segments, i.e. 13 cubes.
        int segs = Mth.clamp((int) (size * 4), 6, 80);
        for (int i = 0; i <= segs; i++) {
            double u = ((double) i / segs - 0.5) * size;
            // w runs from 0 at either end to 1 in the middle, so half-size goes from 0.035 to
            // 0.085.
            float w = (float) (1.0 - Math.abs(u) / (size * 0.5)); // taper to the rim
            Vec3 off = side.scale(u);
            float hs = 0.035f + 0.05f * w;
            VoxDraw.cube(BUF, (float) off.x, (float) off.y, (float) off.z, hs,
                    (i % 3 == 0) ? color : 0xFFFFFF, 1f, ink(hs, dist), 0, 15728880, 0.8f);
            if (i % 3 == 0) VoxDraw.halo(GLOW, (float) off.x, (float) off.y, (float) off.z,
                    hs * 4f, color, 0.4f);
        }
    }

    /** ARROW — cube head + trailing shaft of cubes along {@code fwd}. */
    private static void arrow(Vec3 fwd, float size, int color, float dist, float time) {
        float len = Math.max(0.5f, 0.8f * size);
        for (int i = 0; i < 7; i++) {
            float u = i / 6f;                 // 0 head .. 1 tail
            // Cubes run from +len/2 ahead (head, u 0) to −len/2 behind, centred on the projectile.
            Vec3 off = fwd.scale(len * (0.5 - u));
            // Largest at u 0.2 just behind the tip; at the tail u 1 the term is 0.05 × −0.04,
            // slightly under 0.07.
            float hs = (0.07f + 0.05f * (1f - Math.abs(u - 0.2f) * 1.3f)) * Math.max(0.6f, size);
            int c = u < 0.2f ? 0xFFF6D0 : VoxShapes.mix(color, 0xD8380C, u);
            VoxDraw.cube(BUF, (float) off.x, (float) off.y + Mth.sin(time + i) * 0.01f,
                    (float) off.z, hs, c, 1f, ink(hs, dist), 1, 15728880, 0.7f);
        }
        VoxDraw.halo(GLOW, 0, 0, 0, len * 1.4f, color, 0.4f);
    }

    private VoxProjectiles() {}
}
