package com.melberel.jjk.client.fx.voxel;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.fx.FxRender;

import java.util.Arrays;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The voxel look's own drawing language.
 *  - each cube face gets its flat lighting value {@link #shade(float, float, float)};
 *  - a cube may draw an extra inked shell (pure-ink colour) around itself -- the cartoon
 *    outline that makes a form read as one thick dark-rimmed shape;
 *  - only the faces turned toward the camera are emitted;
 *  - everything lands in accumulating {@link Buf}s that are submitted later.
 */
public final class VoxDraw {
    public static final Identifier TEX = JJK.id("textures/fx/voxel_tiles.png");

    /** Textured cubes, sorted on upload. */
    public static final RenderType CUBES = RenderType.create("jjk_vox_cubes",
            RenderSetup.builder(FxRender.FIRE_PIPELINE)
                    .withTexture("Sampler0", TEX)
                    .useLightmap()
                    .sortOnUpload()
                    .setOitPipelines(FxRender.SOFT_OIT)
                    .createRenderSetup());
    /** The glow pipeline. */
    public static final RenderType GLOW = RenderType.create("jjk_vox_glow",
            RenderSetup.builder(FxRender.GLOW_PIPELINE)
                    .withTexture("Sampler0", TEX)
                    .useLightmap()
                    .setOitPipelines(FxRender.GLOW_OIT)
                    .createRenderSetup());

    // tile ids -- mirror textures/fx/voxel_tiles.png (8x2 atlas)
    public static final int T_ENERGY = 0, T_FIRE = 1, T_SMOKE = 2, T_STONE = 3, T_EMBER = 4,
            T_ICE = 5, T_METAL = 6, T_SHELL = 7, T_HALO = 8, T_PLAIN = 9, T_WATER = 10,
            T_PLANT = 11, T_MAGMA = 12, T_SPARK = 13, T_BONE = 14, T_DOT = 15;
    /** Full-bright packed light. */
    public static final int FULL = 15728880;
    /** Near-black ink used by the outline shell. */
    static final int INK = 0x23212A;

    // camera position, used to pick the faces that point toward it
    static float camX, camY, camZ;
    // camera-facing basis for billboarded halos (screen right / up)
    static float rx, ry, rz, upx, upy, upz;

    public static void camera(float x, float y, float z) { camX = x; camY = y; camZ = z; }

    /** Where drawn vertices go: a {@link Buf}, or a vertex consumer drawn straight away. */
    @FunctionalInterface
    public interface Sink {
        void v(float x, float y, float z, float u, float v, int argb, int light);
    }

    /**
     * A face's flat lighting value from its unit normal; {@link #shade(float, float, float)} is
     * the world's.
     */
    @FunctionalInterface
    public interface Shade {
        float of(float nx, float ny, float nz);
    }

    /** Accumulates quads until submitted. */
    public static final class Buf implements Sink {
        float[] p = new float[3 * 4096];
        float[] uv = new float[2 * 4096];
        int[] c = new int[4096];
        int[] l = new int[4096];
        int n; // vertices

        @Override
        public void v(float x, float y, float z, float u, float vv, int argb, int light) {
            if (n == c.length) {
                // Growth fires only when the vertex count reaches the colour array's length, and
                // every array keeps the same per-vertex ratio: 4096 vertices become 8192, with p
                // going from 12288 to 24576 floats.
                p = java.util.Arrays.copyOf(p, n * 6);
                uv = java.util.Arrays.copyOf(uv, n * 4);
                c = java.util.Arrays.copyOf(c, n * 2);
                l = java.util.Arrays.copyOf(l, n * 2);
            }
            p[n * 3] = x;
            p[n * 3 + 1] = y;
            p[n * 3 + 2] = z;
            uv[n * 2] = u;
            uv[n * 2 + 1] = vv;
            c[n] = argb;
            l[n++] = light;
        }

        public void clear() { n = 0; }
        public int quads() { return n / 4; }
        /** Quads handed over by the most recent submit. */
        public int lastQuads;

        /** Submit every complete quad accumulated so far; {@code copy} snapshots the arrays first so the buffer can be refilled before the draw runs. */
        public void submit(OrderedSubmitNodeCollector out, PoseStack ps, RenderType type, boolean copy) {
            // A trailing partial quad (n not a multiple of 4) is left out of the draw. With n =
            // 10, usable = 8 and lastQuads = 2.
            int usable = n - (n % 4);
            lastQuads = usable / 4;
            if (usable == 0) return;
            // Without copy the lambda reads the live arrays when the draw runs later, so a clear()
            // and refill before then would change what gets drawn. It would also miss any arrays
            // swapped in by growth.
            final float[] pp = copy ? java.util.Arrays.copyOf(p, usable * 3) : p;
            final float[] tt = copy ? java.util.Arrays.copyOf(uv, usable * 2) : uv;
            final int[] cc = copy ? java.util.Arrays.copyOf(c, usable) : c;
            final int[] ll = copy ? java.util.Arrays.copyOf(l, usable) : l;
            FxRender.afterTerrain(out, ps, type, (pose, buf) -> {
                for (int i = 0; i < usable; i++) {
                    buf.addVertex(pose, pp[i * 3], pp[i * 3 + 1], pp[i * 3 + 2])
                            .setUv(tt[i * 2], tt[i * 2 + 1])
                            .setColor(cc[i])
                            .setLight(ll[i]);
                }
            });
        }
    }

    /**
     * The atlas is 8 tiles wide and 2 tall. Tile 13 sits in column 5 and row 1, so u0 = 0.625 and
     * v0 = 0.5.
     */
    private static float tileU0(int tile) { return (tile & 7) / 8f; }
    private static float tileV0(int tile) { return (tile >> 3) / 2f; }

    /**
     * Flat voxel lighting for a face normal: top bright, bottom dim, and the horizontal
     * faces split between two levels so forms never flatten out.
     */
    public static float shade(float nx, float ny, float nz) {
        float side = nx * nx + nz * nz;
        // Horizontal normals are weighted between 0.60 (pure x) and 0.80 (pure z). A straight up
        // or down normal has no horizontal part and uses 0.80 to avoid dividing by zero.
        float s = side < 1.0e-6f ? 0.80f : (0.60f * nx * nx + 0.80f * nz * nz) / side;
        // The value climbs toward 1 as the normal tilts up and falls toward 0.5 as it tilts down.
        // A top face gives 1.0, a bottom face 0.5 and an x face 0.60.
        return ny >= 0 ? s + (1f - s) * ny : s + (0.5f - s) * (-ny);
    }

    private static int tint(int rgb, float k, float a) {
        int r = Mth.clamp((int) (((rgb >> 16) & 255) * k), 0, 255);
        int g = Mth.clamp((int) (((rgb >> 8) & 255) * k), 0, 255);
        int b = Mth.clamp((int) ((rgb & 255) * k), 0, 255);
        // Alpha goes to the top byte. a = 0.5 gives 127, and values outside 0..1 are clamped.
        return Mth.clamp((int) (a * 255f), 0, 255) << 24 | r << 16 | g << 8 | b;
    }

    /**
     * An axis-aligned cube of the given half-size, plus its inked outline shell.
     */
    public static void cube(Buf b, float x, float y, float z, float hs, int rgb, float a,
            float ink, int tile, int light, float flat) {
        box(b, x, y, z, hs, 0, 0, 0, hs, 0, 0, 0, hs, rgb, a, ink, tile, light, flat);
    }

    /**
     * The general oriented box: three half-axes around a centre. Only faces turned toward
     * the camera are drawn; a degenerate (zero-length axis) box draws nothing.
     */
    public static void box(Buf b, float x, float y, float z, float ax, float ay, float az,
            float bx, float by, float bz, float fx, float fy, float fz, int rgb, float a,
            float ink, int tile, int light, float flat) {
        box(b, camX, camY, camZ, x, y, z, ax, ay, az, bx, by, bz, fx, fy, fz, rgb, a, ink, tile, light, VoxDraw::shade, flat);
    }

    /**
     * The same box into any sink, seen from the camera at {@code cx, cy, cz} and lit by
     * {@code shade}.
     */
    public static void box(Sink b, float cx, float cy, float cz, float x, float y, float z,
            float ax, float ay, float az, float bx, float by, float bz, float fx, float fy, float fz,
            int rgb, float a, float ink, int tile, int light, Shade shade, float flat) {
        // Near-invisible boxes are skipped before any work, including the ink shell.
        if (a <= 0.01f) return;
        float la = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        float lb = (float) Math.sqrt(bx * bx + by * by + bz * bz);
        float lf = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        // The lengths below are used as divisors, so a collapsed axis must return before any of
        // them is used.
        if (la < 1.0e-5f || lb < 1.0e-5f || lf < 1.0e-5f) return;
        float dx = cx - x, dy = cy - y, dz = cz - z;
        // These are the camera offsets projected onto each unit axis. A face is toward the camera
        // only when the camera lies past that face's plane, which means a projection larger than
        // the half-length.
        float da = (ax * dx + ay * dy + az * dz) / la;
        float db = (bx * dx + by * dy + bz * dz) / lb;
        float df = (fx * dx + fy * dy + fz * dz) / lf;
        float u0 = tileU0(tile), v0 = tileV0(tile);

        if (ink > 0) { // inked outline shell: the enlarged box's faces that point away from the camera
            // Each half-axis is lengthened by exactly ink world units. With half-length 0.5 and
            // ink 0.05 the scale is 1.1.
            float ka = (la + ink) / la, kb = (lb + ink) / lb, kf = (lf + ink) / lf;
            float Ax = ax * ka, Ay = ay * ka, Az = az * ka;
            float Bx = bx * kb, By = by * kb, Bz = bz * kb;
            float Fx = fx * kf, Fy = fy * kf, Fz = fz * kf;
            int k = tint(INK, 1.0f, a);
            float ui = tileU0(T_PLAIN), vi = tileV0(T_PLAIN);
            // The test keeps every shell face except one whose plane the camera lies beyond. That
            // leaves the far side of the enlarged box, which shows as a dark rim around the nearer
            // coloured faces. The shell is emitted before the box itself.
            if (-da < la + ink) face(b, x - Ax, y - Ay, z - Az, Bx, By, Bz, Fx, Fy, Fz, k, light, ui, vi);
            if (da < la + ink) face(b, x + Ax, y + Ay, z + Az, Bx, By, Bz, Fx, Fy, Fz, k, light, ui, vi);
            if (-db < lb + ink) face(b, x - Bx, y - By, z - Bz, Ax, Ay, Az, Fx, Fy, Fz, k, light, ui, vi);
            if (db < lb + ink) face(b, x + Bx, y + By, z + Bz, Ax, Ay, Az, Fx, Fy, Fz, k, light, ui, vi);
            if (-df < lf + ink) face(b, x - Fx, y - Fy, z - Fz, Ax, Ay, Az, Bx, By, Bz, k, light, ui, vi);
            if (df < lf + ink) face(b, x + Fx, y + Fy, z + Fz, Ax, Ay, Az, Bx, By, Bz, k, light, ui, vi);
        }

        // At most one face per axis can face the camera. A camera inside the slab on an axis draws
        // neither face for that axis.
        if (da > la) { float s = flatShade(shade, ax / la, ay / la, az / la, flat); face(b, x + ax, y + ay, z + az, bx, by, bz, fx, fy, fz, tint(rgb, s, a), light, u0, v0); }
        else if (-da > la) { float s = flatShade(shade, -ax / la, -ay / la, -az / la, flat); face(b, x - ax, y - ay, z - az, bx, by, bz, fx, fy, fz, tint(rgb, s, a), light, u0, v0); }
        if (db > lb) { float s = flatShade(shade, bx / lb, by / lb, bz / lb, flat); face(b, x + bx, y + by, z + bz, ax, ay, az, fx, fy, fz, tint(rgb, s, a), light, u0, v0); }
        else if (-db > lb) { float s = flatShade(shade, -bx / lb, -by / lb, -bz / lb, flat); face(b, x - bx, y - by, z - bz, ax, ay, az, fx, fy, fz, tint(rgb, s, a), light, u0, v0); }
        if (df > lf) { float s = flatShade(shade, fx / lf, fy / lf, fz / lf, flat); face(b, x + fx, y + fy, z + fz, ax, ay, az, bx, by, bz, tint(rgb, s, a), light, u0, v0); }
        else if (-df > lf) { float s = flatShade(shade, -fx / lf, -fy / lf, -fz / lf, flat); face(b, x - fx, y - fy, z - fz, ax, ay, az, bx, by, bz, tint(rgb, s, a), light, u0, v0); }
    }

    /** face shade blended toward full brightness by {@code flat} (0 = plain shade, 1 = unshaded) */
    private static float flatShade(Shade shade, float nx, float ny, float nz, float flat) {
        float s = shade.of(nx, ny, nz);
        // With flat = 0.5 on a bottom face, the result is 0.5 + 0.5 * 0.5 = 0.75.
        return s + (1.0f - s) * flat;
    }

    /** one face: centre plus the two half-vectors spanning it */
    private static void face(Sink b, float x, float y, float z, float ux, float uy, float uz, float vx, float vy, float vz, int argb, int light, float u0, float v0) {
        // One tile covers 1/8 of the atlas width and 1/2 of its height.
        float u1 = u0 + 0.125f, v1 = v0 + 0.5f;
        // The four corners go counter-clockwise when seen along +u x +v, and v1 is the bottom edge
        // of the tile.
        b.v(x - ux - vx, y - uy - vy, z - uz - vz, u0, v1, argb, light);
        b.v(x + ux - vx, y + uy - vy, z + uz - vz, u1, v1, argb, light);
        b.v(x + ux + vx, y + uy + vy, z + uz + vz, u1, v0, argb, light);
        b.v(x - ux + vx, y - uy + vy, z - uz + vz, u0, v0, argb, light);
    }

    /** The camera-facing basis the next halo() calls billboard to (screen right / up). */
    public static void basis(float rightX, float rightY, float rightZ, float upX, float upY, float upZ) {
        rx = rightX; ry = rightY; rz = rightZ;
        upx = upX; upy = upY; upz = upZ;
    }

    /**
     * A billboarded full-bright halo quad facing the camera.
     */
    public static void halo(Buf b, float x, float y, float z, float r, int rgb, float k) {
        if (k <= 0.01f || r <= 0.01f) return;
        // k = 1.5 draws the plain colour, and the halo always has full alpha.
        int c = tint(rgb, Math.min(1, k), 1); // clamp k: a halo never brightens past its colour
        float u0 = tileU0(T_HALO), v0 = tileV0(T_HALO), u1 = u0 + 0.125f, v1 = v0 + 0.5f;
        // This uses the basis from the last basis() call. Halos drawn before that call use a zero
        // basis and collapse to a point.
        float ax = rx * r, ay = ry * r, az = rz * r;
        float bx = upx * r, by = upy * r, bz = upz * r;
        b.v(x - ax - bx, y - ay - by, z - az - bz, u0, v1, c, FULL);
        b.v(x + ax - bx, y + ay - by, z + az - bz, u1, v1, c, FULL);
        b.v(x + ax + bx, y + ay + by, z + az + bz, u1, v0, c, FULL);
        b.v(x - ax + bx, y - ay + by, z - az + bz, u0, v0, c, FULL);
    }

    /** ink thickness for a cube at this distance: grows with distance, capped relative to the cube */
    public static float inkWidth(float hs, float dist) {
        // Ink is at least 0.008 and grows at 0.0011 per unit of distance, but never passes 22% of
        // the half-size. At distance 20 the ink is 0.022, unless hs is below 0.1.
        return Math.min(Math.max(0.008f, 0.0011f * dist), hs * 0.22f);
    }

    private VoxDraw() {}
}
