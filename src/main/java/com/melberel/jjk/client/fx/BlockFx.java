/*
 * Builds per-frame effect geometry from block textures, coloured cubes, oriented boxes and quads,
 * and hands it to the render collector. A frame starts with frame(), which fixes the camera origin
 * that every queued position is stored relative to and advances the flame-jet particles by real
 * elapsed time. Emitters such as graniteBeam, graniteCharge, meteor, flame, glowLine, glowDisc and
 * fireSprite then queue geometry, and flameJet spawns particles. submit() turns live jet particles
 * into cubes and sprites and flushes the buffers for the next frame. Outlines for boxes, beams and
 * meteor rock are enlarged dark shells drawn only on their far side, and they are dropped when the
 * camera is close to or inside them.
 */
package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.fx.voxel.VoxDraw;
import com.melberel.jjk.domain.client.DomainShellRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Block-mesh renderer for technique effects. Geometry is queued in
 * camera-relative coordinates during the frame and handed to the collector
 * in {@link #submit}; cubes and boxes share one draw with {@link Ink#FIRE}.
 *
 * <p>Cubes whose centre is very close to the camera are skipped, so a cube
 * engulfing the near plane does not fill the screen.
 */
public final class BlockFx {
    /**
     * Opaque cutout type on the block atlas; BLOCK_Q draws meteor rock faces and fire sprites with
     * it, so their UVs must come from atlas sprites.
     */
    private static final RenderType BLOCKS = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    /** Solid beam body. */
    private static final RenderType BEAM = RenderTypes.beaconBeam(BeaconRenderer.BEAM_LOCATION, false);
    /** Translucent glow sheath around the beam. */
    private static final RenderType BEAM_GLOW = RenderTypes.beaconBeam(BeaconRenderer.BEAM_LOCATION, true);

    /**
     * Fixed packed light value written on every textured vertex and every oriented-box vertex,
     * independent of the world light at that spot.
     */
    private static final int FULL = 0xF000F0;
    /** Warm near-black used for outlines. */
    static final int INK = 0x23212A;
    /**
     * World up, used by side() and also passed as the normal for colour-only glow vertices, whose
     * format writes no normal.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // counters for debug readouts
    public static int rockVoxels;
    /**
     * Incremented by beamSeg for each segment long and thick enough to draw.
     */
    public static int beamBoxes;
    /**
     * Set by drawJets to the number of live jet particles, whether they are drawn as cubes or
     * sprites.
     */
    public static int jetCubes;

    /** Batched quads. fmt 0 = textured block vertices, 1 = colour-only. */
    private static final class Quads {
        /**
         * Render type this stream is flushed with; fmt picks the vertex layout submit writes.
         */
        final RenderType type;
        final int fmt;
        /**
         * Eight floats per vertex: camera-relative x, y, z, then u, v, then normal x, y, z; the
         * starting size holds 256 vertices, matching colors.
         */
        float[] pos = new float[128 * 16];
        /**
         * One packed colour per vertex, so its length is the vertex capacity that vertex()
         * compares used against.
         */
        int[] colors = new int[128 * 2];
        /**
         * Vertices queued since the last flush; only whole groups of four become quads.
         */
        int used;

        Quads(RenderType t, int f) { type = t; fmt = f; }

        /**
         * Appends one vertex; callers add four per quad in perimeter order.
         */
        void vertex(Vec3 p, float u, float v, int color, Vec3 n) {
            // Grows both arrays together when full, doubling capacity: 256 vertices becomes 512,
            // with pos kept at eight floats per vertex (used * 16 = 2 * used * 8).
            if (used == colors.length) {
                pos = Arrays.copyOf(pos, used * 16);
                colors = Arrays.copyOf(colors, used * 2);
            }
            // Positions are stored relative to the camera that frame() last set, so vertex() must
            // run after frame() in the same frame or the quad lands offset by the camera's
            // movement.
            int j = used * 8;
            pos[j] = (float) (p.x - cam.x);
            pos[j + 1] = (float) (p.y - cam.y);
            pos[j + 2] = (float) (p.z - cam.z);
            pos[j + 3] = u;
            pos[j + 4] = v;
            pos[j + 5] = (float) n.x;
            pos[j + 6] = (float) n.y;
            pos[j + 7] = (float) n.z;
            colors[used++] = color;
        }

        void submit(PoseStack ps, SubmitNodeCollector out, boolean sortByDepth) {
            // Drops a trailing partial quad: with used = 10, n = 8 and the last two vertices are
            // never drawn.
            int n = used - used % 4;
            if (n == 0) return;
            // The callback captures copies trimmed to n vertices, so resetting used and refilling
            // the shared arrays afterwards cannot change what it draws.
            float[] pos = Arrays.copyOf(this.pos, n * 8);
            int[] colors = Arrays.copyOf(this.colors, n);
            // Colour-only streams (fmt 1) write just position and colour; textured streams also
            // write UV, overlay, the fixed light and a normal transformed by the pose.
            boolean block = fmt == 0;
            SubmitNodeCollector.CustomGeometryRenderer draw = (pose, buf) -> {
                for (int i = 0; i < n; i++) {
                    int j = i * 8;
                    VertexConsumer v = buf.addVertex(pose, pos[j], pos[j + 1], pos[j + 2]).setColor(colors[i]);
                    if (block) {
                        v.setUv(pos[j + 3], pos[j + 4]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL)
                                .setNormal(pose, pos[j + 5], pos[j + 6], pos[j + 7]);
                    }
                }
            };
            // Depth-sorted streams go through FxRender.afterTerrain; the rest are submitted
            // directly as custom geometry.
            if (sortByDepth) FxRender.afterTerrain(out, ps, type, draw); else out.submitCustomGeometry(ps, type, draw);
            // The count resets only after a non-empty flush; the arrays keep their grown capacity.
            used = 0;
        }
    }

    /** One quad stream per render type. */
    private static final Quads BLOCK_Q = new Quads(BLOCKS, 0);
    /**
     * Beam body and translucent sheath use textured vertices (fmt 0) so seg() can scroll the V
     * coordinate along the beam.
     */
    private static final Quads BEAM_Q = new Quads(BEAM, 0);
    private static final Quads SHEATH_Q = new Quads(BEAM_GLOW, 0);
    /**
     * Colour-only outline geometry: beam ink hulls and meteor ink faces.
     */
    private static final Quads INK_Q = new Quads(DomainShellRenderer.FLAT, 1);
    /**
     * Colour-only glow ribbons and discs, flushed last in submit() with depth sorting.
     */
    private static final Quads GLOW_Q = new Quads(DomainShellRenderer.GLOW_DEPTH, 1);

    // camera-relative cubes: x, y, z, half-size, r, g, b, alpha, ink (<0 = auto, 0 = none)
    private static float[] cubes = new float[512 * 9];
    /**
     * Cubes queued this frame; cube() appends nine floats each and submit() clears the count after
     * drawing.
     */
    private static int nCubes;
    // camera-relative oriented boxes: x, y, z, ax,ay,az, bx,by,bz, cx,cy,cz, r, g, b, alpha, ink
    private static float[] boxes = new float[128 * 17];
    /**
     * Boxes queued this frame at seventeen floats each: centre, three half-extent axis vectors
     * already scaled by their lengths, colour in 0..1, alpha and ink width.
     */
    private static int nBoxes;

    /**
     * Camera position for this frame, set by frame(); every emitter subtracts it when storing
     * geometry and uses it for the near-camera and facing tests.
     */
    private static Vec3 cam = Vec3.ZERO;
    /**
     * Game time from frame(), driving animations that are not given their own age, such as
     * graniteCharge, flame and the meteor trail flicker.
     */
    private static float time;

    /**
     * Must run once per frame before any emitter: it fixes the camera origin that queued positions
     * are relative to, advances jet particles by real elapsed time, and resets the fire-sprite
     * counter.
     */
    static void frame(Vec3 camera, float gameTime) {
        cam = camera;
        time = gameTime;
        long now = System.nanoTime();
        // real frame time in seconds, capped so a stall doesn't fling the jets
        dt = lastNs == 0L ? 0 : Mth.clamp((now - lastNs) / 1e9f, 0, 0.1f);
        lastNs = now;
        stepJets(dt);
        fireSprites = 0;
    }

    static void submit(PoseStack ps, SubmitNodeCollector out) {
        // Jet particles become cubes and fire sprites here, so this must come before BLOCK_Q is
        // flushed or their sprites would wait until the next submit.
        drawJets();
        BLOCK_Q.submit(ps, out, false);
        INK_Q.submit(ps, out, false);
        BEAM_Q.submit(ps, out, false);
        // The sheath, the cube and box batch and the glow go through afterTerrain; the body,
        // outlines and block faces are submitted directly.
        SHEATH_Q.submit(ps, out, true);
        // Cubes and boxes share one after-terrain draw; both counters are cleared together after
        // their arrays are copied into the callback.
        if (nCubes + nBoxes > 0) {
            float[] cb = Arrays.copyOf(cubes, nCubes * 9);
            float[] bx = Arrays.copyOf(boxes, nBoxes * 17);
            int nc = nCubes;
            int nb = nBoxes;
            FxRender.afterTerrain(out, ps, VoxDraw.CUBES, (pose, b) -> {
                for (int i = 0; i < nc; i++) {
                    int j = i * 9;
                    // Each cube passes its centre, half-size, colour, alpha and ink width from the
                    // nine stored floats to Ink.cube.
                    Ink.cube(b, pose, cb[j], cb[j + 1], cb[j + 2],
                            cb[j + 3], cb[j + 4], cb[j + 5], cb[j + 6], cb[j + 7], cb[j + 8],
                            0, 0, 0, Ink.WORLD_SHADE, 1);
                }
                for (int i = 0; i < nb; i++) obox(b, pose, bx, i * 17);
            });
            nBoxes = 0;
            nCubes = 0;
        }
        // Glow is flushed last, after all the solid geometry queued above.
        GLOW_Q.submit(ps, out, true);
    }

    /**
     * Deterministic pseudo-random value in [0, 1) for a seed and index. The mix is a pure
     * function, so the same pair gives the same value every frame, which keeps scattered pieces
     * stable while their phase animates.
     */
    static double hash(long seed, int i) {
        long x = seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL;
        x ^= x >>> 31;
        x *= 0x94D049BB133111EBL;
        x ^= x >>> 29;
        // Keeps the top 53 bits and scales by 2^-53, so the result is at least 0 and below 1.
        return (x >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Unit vector perpendicular to n. Crossing with up fails when n is almost vertical, so then
     * the x axis is used: n = (0, 1, 0) gives (0, 0, -1).
     */
    static Vec3 side(Vec3 n) {
        return n.cross(Math.abs(n.y) > 0.95 ? new Vec3(1, 0, 0) : UP).normalize();
    }

    /**
     * Smoothstep on t clamped to [0, 1]: 0 and 1 map to themselves, 0.5 to 0.5 and 0.25 to about
     * 0.156, with zero slope at both ends.
     */
    static float ease(float t) {
        t = Mth.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Blends red, green and blue separately after clamping t; each channel is truncated and the
     * alpha byte of the result is always zero. Example: 0x000000 to 0xFFFFFF at 0.5 gives
     * 0x7F7F7F.
     */
    static int lerpRgb(int c1, int c2, float t) {
        t = Mth.clamp(t, 0, 1);
        int r = (int) Mth.lerp(t, (c1 >> 16) & 0xFF, (c2 >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (c1 >> 8) & 0xFF, (c2 >> 8) & 0xFF);
        int b = (int) Mth.lerp(t, c1 & 0xFF, c2 & 0xFF);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Replaces the alpha byte of rgb with a scaled to 0..255 and clamped. Example: a = 0.34 gives
     * 86 (86.7 truncated), and any a above 1 gives 255.
     */
    static int argb(int rgb, float a) {
        return (Mth.clamp((int) (a * 255), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /** Cube with a world-space centre, queued for this frame. ink<0 = auto. */
    static void cube(Vec3 w, double hs, int rgb, float a, float ink) {
        // Tiny or nearly transparent cubes are dropped before any buffer space is used.
        if (hs <= 0.004 || a <= 0.01f) return;
        double d = w.distanceTo(cam);
        // The near-camera cutoffs grow with the cube: for hs = 0.2, a centre closer than 0.7 is
        // skipped and one closer than 1.4 loses its outline.
        if (d < hs + 1.2) {
            // too close: skip the cube entirely, or at least drop its outline
            if (d < hs + 0.5) return;
            ink = 0;
        }
        // Capacity doubles from 512 cubes up to 4096; once 4096 are queued, further cubes this
        // frame are dropped, since growth is refused at 4000 or more.
        if (nCubes * 9 + 9 > cubes.length) {
            if (nCubes >= 4000) return;
            cubes = Arrays.copyOf(cubes, cubes.length * 2);
        }
        int j = nCubes++ * 9;
        cubes[j] = (float) (w.x - cam.x);
        cubes[j + 1] = (float) (w.y - cam.y);
        cubes[j + 2] = (float) (w.z - cam.z);
        cubes[j + 3] = (float) hs;
        // Colour channels are stored as 0..1 floats; any alpha byte in rgb is ignored and a
        // supplies the alpha.
        cubes[j + 4] = ((rgb >> 16) & 0xFF) / 255f;
        cubes[j + 5] = ((rgb >> 8) & 0xFF) / 255f;
        cubes[j + 6] = (rgb & 0xFF) / 255f;
        cubes[j + 7] = a;
        // A negative ink asks Ink.width for a width from the half-size, the camera distance and a
        // position-derived value; zero or positive ink is stored as given.
        cubes[j + 8] = ink < 0 ? Ink.width((float) hs, (float) d, (float) (w.x * 3.1 + w.z)) : ink;
    }

    /** Oriented box: centre c, local axes a,b,f scaled by la,lb,lf. ink<0 = auto. */
    static void box(Vec3 c, Vec3 a, Vec3 b, Vec3 f, double la, double lb, double lf, int rgb, float alpha, float ink) {
        // Any non-positive half-extent or near-zero alpha drops the box.
        if (alpha <= 0.01f || la <= 0 || lb <= 0 || lf <= 0) return;
        // Capacity doubles from 128 boxes to 1024; after that, new boxes this frame are dropped.
        if (nBoxes * 17 + 17 > boxes.length) {
            if (nBoxes >= 1000) return;
            boxes = Arrays.copyOf(boxes, boxes.length * 2);
        }
        // Auto ink is based on the smallest half-extent.
        if (ink < 0) ink = Ink.width((float) Math.min(la, Math.min(lb, lf)), (float) c.distanceTo(cam), (float) (c.x + c.y));
        // The test radius is the box's half-diagonal plus 0.3: half-extents of 1 give about 2.03,
        // so a camera within that distance of the centre removes the outline even when one was
        // given explicitly.
        if (c.distanceTo(cam) < Math.sqrt(la * la + lb * lb + lf * lf) + 0.3) ink = 0; // camera near or inside: no outline
        int j = nBoxes++ * 17;
        boxes[j] = (float) (c.x - cam.x);
        boxes[j + 1] = (float) (c.y - cam.y);
        boxes[j + 2] = (float) (c.z - cam.z);
        // Axes are stored pre-scaled, so each stored vector's length is that axis's half-extent;
        // obox recovers it with a square root.
        Vec3[] ax = {a.scale(la), b.scale(lb), f.scale(lf)};
        for (int i = 0; i < 3; i++) {
            boxes[j + 3 + i * 3] = (float) ax[i].x;
            boxes[j + 4 + i * 3] = (float) ax[i].y;
            boxes[j + 5 + i * 3] = (float) ax[i].z;
        }
        boxes[j + 12] = ((rgb >> 16) & 0xFF) / 255f;
        boxes[j + 13] = ((rgb >> 8) & 0xFF) / 255f;
        boxes[j + 14] = (rgb & 0xFF) / 255f;
        boxes[j + 15] = alpha;
        boxes[j + 16] = ink;
    }

    /**
     * UV per corner k, matching the corner order obox uses: (-,-), (+,-), (+,+), (-,+) over the
     * two in-plane axes.
     */
    private static final float[] FU = {0, 1, 1, 0};
    private static final float[] FV = {1, 1, 0, 0};
    /**
     * Fixed light direction for shading box faces.
     */
    private static final Vector3f LIGHT = new Vector3f(0.35f, 1.0f, 0.55f).normalize();

    /** One oriented box: an optional inflated ink shell on the far faces, then the shaded near faces. */
    private static void obox(VertexConsumer buf, PoseStack.Pose pose, float[] d, int j) {
        // All coordinates are camera-relative, so the camera sits at the origin during the facing
        // tests below.
        float cx = d[j], cy = d[j + 1], cz = d[j + 2];
        float r = d[j + 12], g = d[j + 13], b = d[j + 14], a = d[j + 15], ink = d[j + 16];
        // Pass 0 is the outline and runs only for a positive ink width; pass 1 always draws the
        // fill.
        for (int pass = ink > 0 ? 0 : 1; pass < 2; pass++) {
            for (int i = 0; i < 3; i++) {
                int ia = (i + 1) % 3, ib = (i + 2) % 3;
                float nx = d[j + 3 + i * 3], ny = d[j + 4 + i * 3], nz = d[j + 5 + i * 3];
                // h is this axis's half-extent; a collapsed axis has no faces and is skipped.
                float h = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (h < 1e-6f) continue;
                float ux = nx / h, uy = ny / h, uz = nz / h; // face-plane normal
                // the outline pass grows the box by the ink width; fills stay flush
                float s0 = pass == 0 ? (h + ink) / h : 1f;
                float t0 = pass == 0 ? grow(d, j, ia, ink) : 1f;
                float t1 = pass == 0 ? grow(d, j, ib, ink) : 1f;
                for (int sign = -1; sign <= 1; sign += 2) {
                    float fx = cx + sign * nx * s0, fy = cy + sign * ny * s0, fz = cz + sign * nz * s0;
                    // Dot of (camera - face centre) with the outward normal sign*u; a positive
                    // value means the camera is in front of that face.
                    float side = -(fx * ux + fy * uy + fz * uz) * sign; // camera-relative to plane
                    // The outline keeps only faces turned away from the camera, so the inflated
                    // shell sits behind the fill and shows only as a rim around its silhouette;
                    // the fill keeps only front faces.
                    if ((pass == 0) == (side > 0)) continue; // far faces for the outline, near otherwise
                    float aax = d[j + 3 + ia * 3] * t0, aay = d[j + 4 + ia * 3] * t0, aaz = d[j + 5 + ia * 3] * t0;
                    float bbx = d[j + 3 + ib * 3] * t1, bby = d[j + 4 + ib * 3] * t1, bbz = d[j + 5 + ib * 3] * t1;
                    float cr, cg, cb;
                    if (pass == 0) {
                        // Same channels as INK: 0x23 = 35, 0x21 = 33, 0x2A = 42.
                        cr = 35 / 255f;
                        cg = 33 / 255f;
                        cb = 42 / 255f;
                    } else {
                        // Brightness runs from 0.72 for faces edge-on to LIGHT up to 1.0 for faces
                        // along it; the sign is removed so opposite faces shade the same.
                        float shade = 0.72f + 0.28f * Math.abs(sign * (ux * LIGHT.x + uy * LIGHT.y + uz * LIGHT.z));
                        cr = Math.min(1, r * shade);
                        cg = Math.min(1, g * shade);
                        cb = Math.min(1, b * shade);
                    }
                    for (int k = 0; k < 4; k++) {
                        // k = 0..3 gives the corner signs (-,-), (+,-), (+,+), (-,+), walking the
                        // face's perimeter.
                        float sa = k == 1 || k == 2 ? 1 : -1, sb = k >= 2 ? 1 : -1;
                        buf.addVertex(pose,
                                        fx + sa * aax + sb * bbx,
                                        fy + sa * aay + sb * bby,
                                        fz + sa * aaz + sb * bbz)
                                .setUv(FU[k], FV[k]).setColor(cr, cg, cb, a).setLight(FULL);
                    }
                }
            }
        }
    }

    /**
     * Scale that widens an in-plane axis by width; a degenerate axis returns 1 so it stays zero
     * instead of dividing by zero. Example: h = 0.5 and width 0.05 give 1.1.
     */
    private static float grow(float[] d, int j, int i, float width) {
        float nx = d[j + 3 + i * 3], ny = d[j + 4 + i * 3], nz = d[j + 5 + i * 3];
        float h = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        return h < 1e-6f ? 1f : (h + width) / h;
    }

    /** Camera-facing translucent ribbon (no ink — for heat-glow edges). */
    static void glowLine(Vec3 a, Vec3 b, double width, int ca, int cb) {
        // The widening direction is perpendicular both to the line and to the direction from a to
        // the camera, so the ribbon faces the viewer. Example: a line along x seen from +y widens
        // along z.
        Vec3 s = b.subtract(a).cross(cam.subtract(a));
        // Nothing is drawn when the line has zero length or points straight at the camera, since
        // the cross product then vanishes.
        if (s.lengthSqr() < 1e-9) return;
        s = s.normalize().scale(width / 2);
        // Colour ca sits at end a and cb at end b, so the ribbon blends between them along its
        // length.
        GLOW_Q.vertex(a.subtract(s), 0, 0, ca, UP);
        GLOW_Q.vertex(a.add(s), 0, 0, ca, UP);
        GLOW_Q.vertex(b.add(s), 0, 0, cb, UP);
        GLOW_Q.vertex(b.subtract(s), 0, 0, cb, UP);
    }

    /** Camera-facing translucent disc: centre colour at {@code at}, edge colour at radius. */
    static void glowDisc(Vec3 at, double r, int center, int edge) {
        // The disc lies in the plane facing the camera; a centre at the camera itself is skipped.
        Vec3 to = cam.subtract(at);
        if (to.lengthSqr() < 1e-9) return;
        Vec3 n = to.normalize();
        Vec3 u = side(n);
        Vec3 v = n.cross(u);
        // Eighteen wedges, each queued as a quad with the centre repeated, so a disc costs 72
        // vertices in the glow stream.
        final int seg = 18;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg;
            double a1 = Math.PI * 2 * (i + 1) / seg;
            GLOW_Q.vertex(at, 0, 0, center, UP);
            GLOW_Q.vertex(at.add(u.scale(Math.cos(a0) * r)).add(v.scale(Math.sin(a0) * r)), 0, 0, edge, UP);
            GLOW_Q.vertex(at.add(u.scale(Math.cos(a1) * r)).add(v.scale(Math.sin(a1) * r)), 0, 0, edge, UP);
            GLOW_Q.vertex(at, 0, 0, center, UP);
        }
    }

    public static int fireSprites; // fire-sprite planes this frame

    /** World-locked fire sprite: one plane turned about the vertical axis to face the camera; {@code base} is at the feet. */
    public static void fireSprite(Vec3 base, double w, double h) {
        // Sprites narrower or shorter than 0.02 are skipped.
        if (w <= 0.02 || h <= 0.02) return;
        // skipped when the camera stands inside the flame
        Vec3 to = cam.subtract(base);
        double rad2 = to.x * to.x + to.z * to.z;
        // Skips when the camera is within 0.6 horizontally and its squared distance is under half
        // of (h + 0.6)^2; for h = 1 that is a distance under about 1.13.
        if (to.lengthSqr() < (h + 0.6) * (h + 0.6) * 0.5 && rad2 < 0.6 * 0.6) return;
        // Uses the fire block's north-face sprite from the cached lookup; a failed lookup leaves
        // it null and the sprite is dropped.
        TextureAtlasSprite sp = sprites(Blocks.FIRE.defaultBlockState())[Direction.NORTH.ordinal()];
        if (sp == null) return;
        // billboarded only horizontally so the flame stays upright
        Vec3 r = rad2 < 1e-6 ? new Vec3(1, 0, 0) : new Vec3(-to.z, 0, to.x).scale(1 / Math.sqrt(rad2));
        Vec3 a = base.add(r.scale(w / 2));
        Vec3 b = base.subtract(r.scale(w / 2));
        Vec3 n = new Vec3(to.x, 0, to.z).normalize();
        float u0 = sp.getU(0), u1 = sp.getU(1), v0 = sp.getV(0), v1 = sp.getV(1);
        // Colour -1 sets every channel to 0xFF, so the texture is drawn untinted and opaque; v1 is
        // at the base and v0 at the top.
        BLOCK_Q.vertex(b, u0, v1, -1, n);
        BLOCK_Q.vertex(a, u1, v1, -1, n);
        BLOCK_Q.vertex(a.add(0, h, 0), u1, v0, -1, n);
        BLOCK_Q.vertex(b.add(0, h, 0), u0, v0, -1, n);
        fireSprites++;
    }

    // ─── Segmented tapered beams ─────────────────────────────────────────────

    /**
     * One tapered beam segment from s0 to s1 along f, plus an optional ink
     * hull drawn inside-out around it.
     */
    private static void beamSeg(Quads q, Vec3 origin, Vec3 f, Vec3 u, Vec3 v,
                                double s0, double s1, double h0, double h1,
                                int rgb, float fade, double ink, boolean a0, boolean a1) {
        // Segments shorter than 0.005 or thinner than 0.002 are skipped and not counted.
        if (s1 - s0 <= 0.005 || Math.max(h0, h1) <= 0.002) return;
        beamBoxes++;
        // The thicker end's half-size sets the texture scale for both the body and its hull.
        double scale = Math.max(h0, h1);
        seg(q, origin, f, u, v, s0, s1, h0, h1, rgb, fade, scale, a0, a1, false);
        if (ink <= 0) return;
        // no ink hull when the camera is inside it
        Vec3 rel = cam.subtract(origin);
        double cf = rel.dot(f);
        // The hull extends by the ink width only at ends that have caps, so joins between segments
        // stay open.
        double fs0 = s0 - (a0 ? ink : 0);
        double fs1 = s1 + (a1 ? ink : 0);
        // Camera-inside test for the hull: the camera's distance along f must lie between the
        // hull's ends, and its offsets along u and v within the half-size interpolated there plus
        // ink. Example: h0 = 0.2, h1 = 0.4, camera halfway along and ink 0.05 give a limit of
        // 0.35.
        if (cf >= fs0 && cf <= fs1) {
            double hAt = h0 + (h1 - h0) * Mth.clamp((cf - s0) / (s1 - s0), 0, 1) + ink;
            if (Math.abs(rel.dot(u)) <= hAt && Math.abs(rel.dot(v)) <= hAt) return;
        }
        // The hull is an opaque ink frustum drawn with invert, so only its far faces remain and
        // the beam covers all but the rim; the fade offset is 0 since the ink stream writes no
        // UVs.
        seg(INK_Q, origin, f, u, v, fs0, fs1, h0 + ink, h1 + ink, argb(INK, 1), 0, scale, a0, a1, true);
    }

    // per-face corner signs (u, v) for the four sides
    private static final int[][] SIDES = {
            {1, -1, 1, 1}, {-1, -1, -1, 1}, {-1, 1, 1, 1}, {-1, -1, 1, -1}};

    /**
     * Colours of the charging block, its glow and its dust in graniteCharge.
     */
    private static final int GRANITE = 0x2F7BFF;
    private static final int GRANITE_LIGHT = 0xA1C4FF;

    /**
     * One square frustum between the cross-sections at s0 and s1: four side
     * quads plus optional end caps. The V coordinate scrolls along the length,
     * scaled by the segment's girth.
     */
    private static void seg(Quads q, Vec3 origin, Vec3 f, Vec3 u, Vec3 v,
                            double s0, double s1, double h0, double h1, int rgb, float fade, double invScale,
                            boolean a0, boolean a1, boolean invert) {
        // c0 and c1 are the centres of the two cross-sections at distances s0 and s1 along f.
        Vec3 c0 = origin.add(f.scale(s0));
        Vec3 c1 = origin.add(f.scale(s1));
        // V advances half a unit per block of length divided by the girth and is offset by fade,
        // which callers use as a scroll: with invScale = 0.5, V grows by 1.0 per block.
        float t0 = fade + (float) (s0 * 0.5 / invScale);
        float t1 = fade + (float) (s1 * 0.5 / invScale);
        // Each hint is the outward direction of the matching SIDES row: +u, -u, +v, -v; face()
        // uses it to wind the quad outward.
        Vec3[] hints = {u, u.reverse(), v, v.reverse()};
        for (int i = 0; i < 4; i++) {
            int[] sd = SIDES[i];
            // Corners run along one long edge from c0 to c1 and back along the other, so each side
            // quad spans the frustum between the two half-sizes.
            Vec3 p0 = c0.add(u.scale(sd[0] * h0)).add(v.scale(sd[1] * h0));
            Vec3 p1 = c1.add(u.scale(sd[0] * h1)).add(v.scale(sd[1] * h1));
            Vec3 p2 = c1.add(u.scale(sd[2] * h1)).add(v.scale(sd[3] * h1));
            Vec3 p3 = c0.add(u.scale(sd[2] * h0)).add(v.scale(sd[3] * h0));
            face(q, p0, p1, p2, p3, 0, t0, 0, t1, 1, t1, 1, t0, hints[i], rgb, invert);
        }
        // End caps are optional so adjoining segments don't draw internal faces; the start cap
        // faces -f and the end cap +f.
        if (a0) {
            face(q, corner(c0, u, v, h0, -1, -1), corner(c0, u, v, h0, 1, -1),
                    corner(c0, u, v, h0, 1, 1), corner(c0, u, v, h0, -1, 1),
                    0, 0, 1, 0, 1, 1, 0, 1, f.reverse(), rgb, invert);
        }
        if (a1) {
            face(q, corner(c1, u, v, h1, -1, -1), corner(c1, u, v, h1, 1, -1),
                    corner(c1, u, v, h1, 1, 1), corner(c1, u, v, h1, -1, 1),
                    0, 0, 1, 0, 1, 1, 0, 1, f, rgb, invert);
        }
    }

    /**
     * Corner of a square cross-section: the centre plus su·h along u and sv·h along v.
     */
    private static Vec3 corner(Vec3 c, Vec3 u, Vec3 v, double h, int su, int sv) {
        return c.add(u.scale(su * h)).add(v.scale(sv * h));
    }

    /**
     * Emit one planar quad wound so its normal points along {@code hint}.
     * With {@code invert}, faces turned toward the camera are skipped so only
     * the back of the hull shows.
     */
    private static void face(Quads q, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                             float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3,
                             Vec3 hint, int rgb, boolean invert) {
        // Geometric normal from the two edges leaving p0; a zero-area quad falls back to the hint.
        Vec3 n = p1.subtract(p0).cross(p3.subtract(p0));
        if (n.lengthSqr() < 1e-12) n = hint;
        n = n.normalize();
        // If the corners wind against the hint, the normal is reversed and the vertices are
        // emitted in reverse order, so callers may pass corners in either order.
        boolean flip = n.dot(hint) < 0;
        if (flip) n = n.reverse();
        if (invert) {
            // For inside-out hulls, faces whose front looks at the camera are dropped, leaving the
            // far side.
            Vec3 fc = p0.add(p1).add(p2).add(p3).scale(0.25);
            if (cam.subtract(fc).dot(n) > 0) return;
        }
        if (!flip) {
            q.vertex(p0, u0, v0, rgb, n);
            q.vertex(p1, u1, v1, rgb, n);
            q.vertex(p2, u2, v2, rgb, n);
            q.vertex(p3, u3, v3, rgb, n);
        } else {
            q.vertex(p0, u0, v0, rgb, n);
            q.vertex(p3, u3, v3, rgb, n);
            q.vertex(p2, u2, v2, rgb, n);
            q.vertex(p1, u1, v1, rgb, n);
        }
    }

    /**
     * A beam that flares from {@code mouth} to {@code h} over three segments,
     * then runs straight to {@code len}, with a cap at the end of the flare.
     */
    private static void beam(Quads q, Vec3 o, Vec3 f, Vec3 u, Vec3 v,
                             double len, double h, double mouth, double flare, int rgb, float fade, double invScale) {
        // The flare cannot be longer than the beam.
        flare = Math.min(flare, len);
        double ps = 0;
        double ph = mouth;
        // Three flare segments at thirds of the flare length. Half-size follows mouth + (h -
        // mouth)(1 - (1 - t)^2): at t = 1/3, 2/3 and 1 the growth fraction is 5/9, 8/9 and 1, so
        // most of the widening happens early.
        for (int i = 1; i <= 3; i++) {
            double t = i / 3.0;
            double s = flare * t;
            double hh = mouth + (h - mouth) * (1 - (1 - t) * (1 - t)); // front-loaded bulge
            // Only the first segment has a start cap; the third gets an end cap only when the
            // flare already reaches the full length. The last argument arrives at beamSeg as its
            // ink width.
            beamSeg(q, o, f, u, v, ps, s, ph, hh, rgb, fade, invScale, i == 1, i == 3 && flare >= len - 0.001);
            ps = s;
            ph = hh;
        }
        // A straight section of constant half-size h runs from the flare's end to len with an end
        // cap; a cap facing +f is also drawn at the flare's end.
        if (len > flare + 0.001) {
            beamSeg(q, o, f, u, v, flare, len, h, h, rgb, fade, invScale, false, true);
            Vec3 c = o.add(f.scale(flare));
            face(q, corner(c, u, v, h, -1, -1), corner(c, u, v, h, 1, -1),
                    corner(c, u, v, h, 1, 1), corner(c, u, v, h, -1, 1),
                    0, 0, 1, 0, 1, 1, 0, 1,
                    f, rgb, false);
        }
    }

    /** A square ring lying in the beam's cross-section plane. */
    private static void squareRing(Vec3 c, Vec3 u, Vec3 v, Vec3 f, double r, double hs, int rgb, float a) {
        // Two bars at ±r along u run along v with half-length r + hs, covering the corners; the
        // two at ±r along v use r - hs along u to fit between them. Example: r = 1, hs = 0.1 gives
        // u-bars spanning v from -1.1 to 1.1 and v-bars spanning u from -0.9 to 0.9, meeting the
        // u-bars' inner faces.
        box(c.add(u.scale(r)), u, v, f, hs, r + hs, hs, rgb, a, -1);
        box(c.subtract(u.scale(r)), u, v, f, hs, r + hs, hs, rgb, a, -1);
        box(c.add(v.scale(r)), u, v, f, r - hs, hs, hs, rgb, a, -1);
        box(c.subtract(v.scale(r)), u, v, f, r - hs, hs, hs, rgb, a, -1);
    }

    /**
     * Continuous granite beam from {@code from} toward {@code to0}: a flared
     * core with a glow sheath, drifting streaks, grit cubes, travelling
     * square rings, and an impact burst once it reaches full length.
     */
    static void graniteBeam(Vec3 from, Vec3 to0, float size, float age, int life, long seed, boolean selfCast, int cr, int hr) {
        Vec3 d = to0.subtract(from);
        double full = d.length();
        // Beams shorter than 0.1 draw nothing, which also avoids dividing by a near-zero length.
        if (full < 0.1) return;
        Vec3 f = d.scale(1 / full);
        // t is the fraction of life used, with life floored at 1 to avoid dividing by zero.
        float t = Mth.clamp(age / Math.max(1, life), 0, 1);
        // The tip advances along ease(age / 4), so the beam reaches full length at age 4.
        double len = full * ease(Math.min(1, age / 4));
        // fade stays 1 until 66% of life, then falls linearly to 0 at the end: t = 0.83 gives 0.5.
        float fade = t < 0.66f ? 1 : 1 - (t - 0.66f) / 0.34f;
        // Width ramps in over the first 1.5 age units and shrinks to 15% as fade goes to 0; at
        // fade 0.5 and full ramp, w is 0.575 × size.
        double w = size * Math.min(1, age / 1.5f) * (0.15 + 0.85 * fade);
        if (w < 0.02) return;
        Vec3 to = from.add(f.scale(len)); // current tip of the extending beam
        // u and v form the fixed basis around f; ur and vr are that basis rotated by spin, used
        // for the core and the streaks so they turn with it.
        Vec3 u = side(f);
        Vec3 v = f.cross(u).normalize();
        double spin = age * 0.11;
        Vec3 ur = u.scale(Math.cos(spin)).add(v.scale(Math.sin(spin)));
        Vec3 vr = f.cross(ur).normalize();
        double hc = w * 0.6 * (1 + 0.04 * Math.sin(age * 3.3));
        double hg = w * 0.95;
        // thinner outline when the beam is cast by the viewer
        double ink = selfCast ? Math.max(0.03, hc * 0.05) : Math.max(0.06, hc * 0.12);
        float scroll = -age * 0.09f;
        double flare = 1.2 + hc * 2.4;
        // The core is opaque in cr, with a mouth half-size of at most 0.13; scroll travels as
        // seg's V offset and ink as the last argument.
        beam(BEAM_Q, from, f, ur, vr, len, hc, Math.min(hc, 0.13), flare, 0xFF000000 | cr, scroll, ink);
        glowLine(from.add(f.scale(Math.min(len, flare))), to,
                w * 2.6, argb(hr, 0.34f * fade), argb(cr, 0.14f * fade));
        // glow sheath, counter-rotating around the core
        double sh = hc * (1.9 + 0.12 * Math.sin(age * 1.7));
        Vec3 us = u.scale(Math.cos(-spin * 1.6)).add(v.scale(Math.sin(-spin * 1.6)));
        Vec3 vs = f.cross(us).normalize();
        // The sheath starts 60% of the way along the flare, is about 1.9 times the core, passes
        // ink 0 so it gets no hull, and scrolls 1.7 times as fast.
        beam(SHEATH_Q, from.add(f.scale(Math.min(len, flare * 0.6))), f, us, vs,
                Math.max(0, len - flare * 0.6), sh, sh * 0.7, flare, argb(hr, 0.32f * fade), scroll * 1.7f, 0);
        // flickering streaks trailing off the core
        if (!selfCast || len > 6) {
            // flick changes every 2 age units, picking a new random set of streaks; between
            // changes the streaks hold still.
            int flick = (int) (age / 2);
            for (int i = 0; i < 7; i++) {
                // Streak starts are spread over the beam and shifted 5 blocks out for the caster's
                // own beam, 1 otherwise; starts past the current tip are skipped.
                double s0 = hash(seed + flick, i) * Math.max(1, len - 4) + (selfCast ? 5 : 1);
                if (s0 > len) continue;
                double ang = hash(seed + flick, i + 40) * Math.PI * 2;
                Vec3 p0 = from.add(f.scale(s0))
                        .add(ur.scale(Math.cos(ang) * hc)).add(vr.scale(Math.sin(ang) * hc));
                // Each streak is four linked boxes, each step 0.7 further along f with a random
                // angle jitter and an outward-growing radius; each box spans from the previous
                // point to the next, oriented along that step with half-length dl / 2.
                for (int k = 0; k < 4; k++) {
                    double ang2 = ang + (hash(seed + flick, i * 7 + k + 80) - 0.5) * 1.6;
                    double r2 = hc * (1.1 + 0.5 * hash(seed + flick, i * 7 + k + 120)) + w * 0.5 * k / 4;
                    Vec3 p1 = from.add(f.scale(s0 + 0.7 * (k + 1)))
                            .add(ur.scale(Math.cos(ang2) * r2)).add(vr.scale(Math.sin(ang2) * r2));
                    Vec3 dd = p1.subtract(p0);
                    double dl = dd.length();
                    if (dl > 0.001) {
                        Vec3 df = dd.scale(1 / dl);
                        Vec3 da = side(df);
                        box(p0.add(dd.scale(0.5)), da, df.cross(da).normalize(), df,
                                0.035 + w * 0.012, 0.035 + w * 0.012, dl * 0.5, hr, fade, -1);
                    }
                    p0 = p1;
                }
            }
        }
        // spinning block at the muzzle
        double mb = Math.max(0.12, Math.min(0.22, hc * 0.2)) * (1 + 0.08 * Math.sin(age * 2.1));
        double ms = age * 0.2;
        Vec3 ma = u.scale(Math.cos(ms)).add(v.scale(Math.sin(ms)));
        box(from, ma, f.cross(ma).normalize(), f, mb, mb, mb, cr, 1f, -1);
        if (!selfCast) glowDisc(from, w * 1.6, argb(hr, 0.55f * fade), argb(cr, 0));
        // launch burst: only in the first few ticks
        if (age < 7 && !selfCast) {
            float k = age / 7;
            for (int i = 0; i < 10; i++) {
                double ang = Math.PI * 2 * (i + hash(seed, i) * 0.4) / 10;
                Vec3 out = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
                cube(from.add(out.scale(0.3 + w * 2.2 * ease(k))).add(f.scale(0.6 * k)),
                        w * 0.12 * (1 - k) + 0.03, i % 3 == 0 ? hr : cr, 1, -1);
            }
        }
        // grit cubes drifting outward along the flow
        int n = (int) Math.min(56, len * 1.1);
        for (int i = 0; i < n; i++) {
            // ph cycles from 0 to 1 about every 11 age units with a per-cube offset; as it rises
            // each cube moves up to 4 blocks forward, drifts outward, shrinks, shifts from cr
            // toward hr and fades to half alpha.
            double ph = (age * 0.09 + hash(seed, i)) % 1.0;
            double s = Math.min(len, hash(seed, i + 100) * len + ph * 4);
            double ang = hash(seed, i + 200) * Math.PI * 2;
            Vec3 out = ur.scale(Math.cos(ang)).add(vr.scale(Math.sin(ang)));
            cube(from.add(f.scale(s)).add(out.scale(hc * 1.15 + ph * w * 1.4)),
                    w * 0.13 * (1 - ph) + 0.02, lerpRgb(cr, hr, (float) ph), (float) (1 - ph * 0.5) * fade, -1);
        }
        // square rings travelling along the beam
        for (int k = 0; k < 4; k++) {
            // Four rings evenly spaced in phase travel over the full distance; rings ahead of the
            // current tip are skipped, and each widens and fades as it moves.
            double ph = (age * 0.07 + k / 4.0) % 1.0;
            if (ph * full > len) continue;
            squareRing(from.add(f.scale(ph * full)), u, v, f, hg * (1.15 + 0.9 * ph), Math.max(0.04, w * 0.07 * (1 - 0.5 * ph)), hr, (float) (1 - ph) * fade);
        }
        // The impact appears only once the beam has reached full length, which, since ease(1) = 1,
        // holds from age 4 on.
        if (len >= full - 0.01) {
            // impact: a spinning block at the end point with a glow and debris
            double eb = hc * (1.6 + 0.15 * Math.sin(age * 2.7));
            double es = -age * 0.17;
            Vec3 ea = u.scale(Math.cos(es)).add(v.scale(Math.sin(es)));
            box(to, ea, f.cross(ea).normalize(), f, eb, eb, eb, cr, fade, -1);
            glowDisc(to, w * 4.2, argb(hr, 0.65f * fade), argb(cr, 0));
            for (int i = 0; i < 14; i++) {
                double ph = (age * 0.11 + hash(seed, i + 300)) % 1.0;
                // The y component is offset by -0.4 rather than -0.5, tilting debris upward, and
                // subtracting 0.6·f before renormalising biases it back along the beam.
                Vec3 out = new Vec3(hash(seed, i + 310) - 0.5, hash(seed, i + 320) - 0.4, hash(seed, i + 330) - 0.5)
                        .normalize().subtract(f.scale(0.6)).normalize(); // biased back against the beam
                cube(to.add(out.scale(eb + ph * w * 3.2)), w * 0.2 * (1 - ph) + 0.03,
                        lerpRgb(cr, 0x9AA0AA, (float) ph), fade, -1);
            }
        }
    }

    /**
     * Charging granite block at {@code tip}: it pulses and spins while dust
     * streams in and glints orbit it. {@code forecast} shrinks it.
     */
    static void graniteCharge(Vec3 tip, float prog, boolean forecast, int id) {
        // Size eases in with prog: r goes from 0.06 to 0.26 at full charge, and forecast scales it
        // by 0.3 (0.078 at full).
        float g = ease(prog);
        double r = (0.06 + 0.20 * g) * (forecast ? 0.3 : 1);
        double pulse = 1 + 0.07 * Math.sin(time * 1.6) + 0.04 * Math.sin(time * 3.7); // keyed to world time, not prog
        // The block's axes tumble slowly with world time; ay is built perpendicular to ax so the
        // box stays square.
        double a1 = time * 0.13, a2 = time * 0.07;
        Vec3 ax = new Vec3(Math.cos(a1), Math.sin(a2) * 0.4, Math.sin(a1)).normalize();
        Vec3 ay = side(ax).cross(ax).normalize();
        box(tip, ax, ay, ax.cross(ay).normalize(), r * pulse, r * pulse, r * pulse,
                GRANITE, 1f, forecast ? 0.012f : -1);
        glowDisc(tip, r * 3.4, argb(GRANITE_LIGHT, 0.4f), argb(GRANITE, 0));
        // Seeding from id keeps each charge's dust directions distinct yet stable from frame to
        // frame.
        long sd = id * 131L;
        for (int i = 0; i < 12; i++) { // dust streaming inward
            double ph = (time * 0.07 + hash(sd, i)) % 1.0;
            Vec3 dir = new Vec3(hash(sd, i * 3) - 0.5, hash(sd, i * 3 + 1) - 0.4, hash(sd, i * 3 + 2) - 0.5).normalize();
            // Dust travels inward from 3.4 blocks outside the surface (0.5 in forecast) to the
            // surface as ph goes from 0 to 1, with alpha sin(π·ph) so it fades in and out.
            double dd = forecast ? 0.5 * (1 - ph) + r : 3.4 * (1 - ph) + r;
            cube(tip.add(dir.scale(dd)), (forecast ? 0.02 : 0.05) * (0.5 + ph) * (0.4 + 0.6 * g),
                    i % 3 == 0 ? GRANITE_LIGHT : GRANITE, (float) Math.sin(Math.PI * ph) * (0.5f + 0.5f * g), -1);
        }
        // Glint count grows from 2 at no charge to 5 at full, as 2 + (int)(3g).
        for (int k = 0; k < 2 + (int) (3 * g); k++) { // orbiting glints
            double ang = time * (0.3 + 0.07 * k) + k * 2.1;
            Vec3 o = new Vec3(Math.cos(ang), Math.sin(ang * 1.3) * 0.6, Math.sin(ang)).normalize().scale(r * 1.9);
            cube(tip.add(o), r * 0.22, GRANITE_LIGHT, 1, -1);
        }
    }

    // ─── Meteor ──────────────────────────────────────────────────────────────

    private static final BlockState MAGMA = Blocks.MAGMA_BLOCK.defaultBlockState();
    /**
     * Rock types for non-leading voxels, picked by hash; the repeats give netherrack and
     * blackstone twice the weight of basalt and magma.
     */
    private static final BlockState[] ROCK = {
            Blocks.NETHERRACK.defaultBlockState(),
            Blocks.BLACKSTONE.defaultBlockState(),
            Blocks.BASALT.defaultBlockState(),
            Blocks.NETHERRACK.defaultBlockState(),
            Blocks.BLACKSTONE.defaultBlockState(),
            MAGMA};

    /** Voxel asteroid, cached per (seed, size): cell list + occupancy grid. */
    private record Shape(int n, boolean[] in, int[] cells) {
        /**
         * Occupancy lookup for lattice coordinates in [-n, n]; anything outside the grid counts as
         * empty, so border voxels expose their outer faces.
         */
        boolean has(int i, int j, int k) {
            int w = 2 * n + 1;
            return Math.abs(i) <= n && Math.abs(j) <= n && Math.abs(k) <= n
                    && in[(i + n) * w * w + (j + n) * w + (k + n)];
        }
    }

    /**
     * Shapes keyed from seed and radius; the whole cache is cleared once it holds more than 24,
     * after which each shape is rebuilt on its next use.
     */
    private static final Map<Long, Shape> SHAPES = new HashMap<>();

    private static Shape shape(long seed, double rv) {
        if (SHAPES.size() > 24) SHAPES.clear();
        // The key uses the radius in tenths; the lattice itself is seeded by seed only.
        return SHAPES.computeIfAbsent(seed * 31 + (long) (rv * 10), key -> {
            // The grid half-width covers the largest noisy radius rv + 0.55: rv = 2.6 gives n = 4
            // (a 9^3 grid) and rv = 3.6 gives n = 5 (11^3).
            int n = (int) Math.ceil(rv + 0.6);
            int w = 2 * n + 1;
            boolean[] in = new boolean[w * w * w];
            List<Integer> cells = new ArrayList<>();
            for (int i = -n; i <= n; i++)
                for (int j = -n; j <= n; j++)
                    for (int q = -n; q <= n; q++) {
                        // Flat index used by has() and the cell list: x-major, then y, then z.
                        int idx = (i + n) * w * w + (j + n) * w + (q + n);
                        double rr = rv + (hash(seed, idx) - 0.5) * 1.1; // noisy radius: a chipped mass, not a sphere
                        if (i * i + j * j + q * q <= rr * rr) {
                            in[idx] = true;
                            cells.add(idx);
                        }
                    }
            return new Shape(n, in, cells.stream().mapToInt(Integer::intValue).toArray());
        });
    }

    private static final Direction[] DIRS = Direction.values();
    private static final Map<BlockState, TextureAtlasSprite[]> SPRITES = new HashMap<>();
    static final int FUGA_HOT = 0xFFF6D8;
    static final int FUGA_GOLD = 0xFFD04A;
    static final int FUGA_FIRE = 0xFF7A14;
    static final int FUGA_DEEP = 0xD8380C;
    static final int SMOKE = 0x3A302C;

    /** Per-direction sprite of a block state, falling back to its particle sprite. */
    private static TextureAtlasSprite[] sprites(BlockState state) {
        // Looked up once per block state and cached, including a failed lookup, whose array keeps
        // null entries that callers check.
        return SPRITES.computeIfAbsent(state, s -> {
            TextureAtlasSprite[] out = new TextureAtlasSprite[6];
            try {
                BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(s);
                List<BlockStateModelPart> parts = new ArrayList<>();
                // A fixed random seed makes the chosen model parts, and so the sprites, the same
                // every time.
                model.collectParts(RandomSource.create(42), parts);
                TextureAtlasSprite fallback = model.particleMaterial().sprite();
                Map<Direction, BakedQuad> found = new EnumMap<>(Direction.class);
                // The first quad found for each direction across the parts wins; directions with
                // no quad use the particle sprite.
                for (BlockStateModelPart part : parts)
                    for (Direction d : DIRS)
                        if (!found.containsKey(d)) {
                            List<BakedQuad> q = part.getQuads(d);
                            if (!q.isEmpty()) found.put(d, q.getFirst());
                        }
                for (Direction d : DIRS) out[d.ordinal()] = found.containsKey(d) ? found.get(d).materialInfo().sprite() : fallback;
            } catch (RuntimeException e) {
                JJK.LOGGER.debug("No meteor sprites for {}", s, e);
            }
            return out;
        });
    }

    /** Meteor at {@code pos} with its trail back to {@code start}. */
    static void meteor(Vec3 start, Vec3 pos, Vec3 dir, double R, float size, float age, long seed, int c1, int c2) {
        // Draws the trail, flying from start toward pos along dir.
        meteor(start, pos, dir, R, size, age, seed, c1, c2, true);
    }

    /** Meteor forming overhead while charging: no trail, growing with the charge. */
    static void meteorForge(Vec3 above, float prog, float age, int id) {
        // The forming meteor sits at one point with no trail, pointing straight down; size 10 to
        // 14 always counts as grand, its radius eases from 25% to 100% of half its size as prog
        // goes from 0 to 1, and it spins at 0.6 of age.
        int rock = 0xFFE58A;
        float size = 10 + 4 * prog;
        meteor(above, above, new Vec3(0, -1, 0), size * 0.5 * (0.25 + 0.75 * ease(prog)),
                size, age * 0.6f, id * 7919L, 0xFFA319, rock, false);
    }

    private static void meteor(Vec3 start, Vec3 pos, Vec3 dir, double R, float size, float age, long seed, int c1, int c2, boolean trail) {
        // Size 8 or more uses the larger lattice radius 3.6.
        boolean grand = size >= 8;
        double rv = grand ? 3.6 : 2.6;
        Shape sh = shape(seed, rv);
        // vs is the voxel edge in world units, scaling the lattice radius rv to R: R = 5.2 with rv
        // = 2.6 gives 2-block voxels.
        double vs = R / rv;
        Vec3 sd = side(dir);
        // Tumble about the side axis, with a seeded starting angle, plus a slower roll about dir;
        // grand meteors tumble slower.
        Quaternionf q = new Quaternionf()
                .rotateAxis((float) (age * (grand ? 0.035 : 0.06) + hash(seed, 1) * 6.28), (float) sd.x, (float) sd.y, (float) sd.z)
                .rotateAxis((float) (age * 0.02), (float) dir.x, (float) dir.y, (float) dir.z);
        // outline width grows with distance, floored and capped by the voxel size
        double camDist = pos.distanceTo(cam);
        // Example: camDist 100 and vs = 1 give min(0.3, 0.22) = 0.22, then × 1.15 ≈ 0.253; nearby
        // meteors use the 0.05 floor, 0.0575 after scaling.
        double ink = Math.max(0.05, Math.min(vs * 0.3, 0.0022 * camDist)) * 1.15;
        int w = 2 * sh.n + 1;
        Vector3f tmp = new Vector3f();
        int drawn = 0;
        for (int idx : sh.cells) {
            // Unpacks the flat cell index back into lattice coordinates, the inverse of the
            // packing in shape().
            int i = idx / (w * w) - sh.n;
            int j = (idx / w) % w - sh.n;
            int k = idx % w - sh.n;
            // rotate the lattice to world space first: visibility and winding are judged there
            q.transform(tmp.set(i, j, k));
            Vec3 off = new Vec3(tmp.x, tmp.y, tmp.z).scale(vs);
            Vec3 c = pos.add(off);
            // fr is how far the voxel lies toward the flight direction; voxels more than 0.42
            // toward the front are magma.
            double fr = off.lengthSqr() < 1e-6 ? 0 : off.normalize().dot(dir);
            BlockState st = fr > 0.42 ? MAGMA : ROCK[(int) (hash(seed, idx + 7) * ROCK.length) % ROCK.length];
            TextureAtlasSprite[] spr = sprites(st);
            boolean any = false;
            for (Direction d : DIRS) {
                // Face culling is done in lattice space, so only faces with no neighbouring voxel
                // are emitted.
                if (sh.has(i + d.getStepX(), j + d.getStepY(), k + d.getStepZ())) continue;
                any = true;
                Vec3 n = rot(q, d.getStepX(), d.getStepY(), d.getStepZ(), tmp);
                int ax = d.getAxis().ordinal();
                int ia = (ax + 1) % 3, ib = (ax + 2) % 3;
                int sgn = d.getAxisDirection().getStep();
                // The two in-plane axes swap for negative-facing directions, so corners from the
                // same ± pattern wind consistently outward on both sides of an axis: ta × tb
                // equals the face normal in both cases.
                Vec3 ta = unit(q, sgn > 0 ? ia : ib, tmp).scale(vs / 2);
                Vec3 tb = unit(q, sgn > 0 ? ib : ia, tmp).scale(vs / 2);
                Vec3 fc = c.add(n.scale(vs / 2));
                // visible faces get the block texture, hidden ones the ink shell
                boolean seen = cam.subtract(fc).dot(n) > 0;
                if (seen) {
                    TextureAtlasSprite sp = spr[d.ordinal()];
                    if (sp == null) continue;
                    int col = -1;
                    if (st != MAGMA) {
                        // leading faces tint hot, trailing faces cool and dark
                        float hk = (float) Mth.clamp(n.dot(dir) * 0.55 + 0.1, 0, 0.6);
                        float dk = (float) Mth.clamp(-n.dot(dir) * 0.35, 0, 0.35);
                        col = 0xFF000000 | lerpRgb(lerpRgb(0xFFFFFF, 0x6A5A56, dk), 0xFFA060, hk);
                    }
                    float u0 = sp.getU(0), u1 = sp.getU(1);
                    float v0 = sp.getV(0), v1 = sp.getV(1);
                    BLOCK_Q.vertex(fc.subtract(ta).subtract(tb), u0, v1, col, n);
                    BLOCK_Q.vertex(fc.add(ta).subtract(tb), u1, v1, col, n);
                    BLOCK_Q.vertex(fc.add(ta).add(tb), u1, v0, col, n);
                    BLOCK_Q.vertex(fc.subtract(ta).add(tb), u0, v0, col, n);
                } else {
                    // ink: the hidden face pushed out and grown by the outline width
                    double g = (vs / 2 + ink) / (vs / 2);
                    Vec3 hc = c.add(n.scale(vs / 2 + ink));
                    Vec3 ha = ta.scale(g);
                    Vec3 hb = tb.scale(g);
                    int col = argb(INK, 1);
                    INK_Q.vertex(hc.subtract(ha).subtract(hb), 0, 0, col, n);
                    INK_Q.vertex(hc.add(ha).subtract(hb), 0, 0, col, n);
                    INK_Q.vertex(hc.add(ha).add(hb), 0, 0, col, n);
                    INK_Q.vertex(hc.subtract(ha).add(hb), 0, 0, col, n);
                }
            }
            // Counts voxels with any exposed face; rockVoxels therefore reports the last meteor
            // drawn this frame.
            if (any) drawn++;
        }
        rockVoxels = drawn;
        Vec3 u = sd;
        Vec3 v = dir.cross(u).normalize();
        // plasma
        int np = grand ? 26 : 16;
        for (int i = 0; i < np; i++) {
            double ph = (age * 0.22 + hash(seed, i + 40)) % 1.0;
            double ang = hash(seed, i + 60) * Math.PI * 2 + age * 0.05;
            double rad = R * (0.35 + 0.85 * ph) * (0.6 + 0.5 * hash(seed, i + 80));
            Vec3 at = pos.add(dir.scale(R * (1.05 - 1.6 * ph)))
                    .add(u.scale(Math.cos(ang) * rad)).add(v.scale(Math.sin(ang) * rad));
            cube(at, vs * (0.34 - 0.22 * ph) * (0.7 + 0.6 * hash(seed, i + 90)), fire((float) (0.82 - 0.5 * ph)), 1, -1);
            // flame planes rising off the hull
            if (i % 4 == 0) fireSprite(at.subtract(0, vs * 0.8, 0), vs * (1.6 - ph), vs * (2.4 - 1.4 * ph));
        }
        glowDisc(pos, R * 3.4, argb(0xFFB060, 0.5f), argb(0xFF6A1A, 0));
        if (!trail) return;
        // tail of plasma puffs + fire planes behind the meteor
        double D = pos.distanceTo(start);
        // L is the trail length: the travelled distance, capped at 30 + 9·size and at least 1;
        // points up to 1.4·L behind the meteor are considered.
        double L = Math.max(1, Math.min(D, 30 + 9 * size));
        double sp = R * 0.42;
        // k1 is the last point at or before the meteor and k0 the first within 1.4·L. Example: D =
        // 50, size 4 and R = 2 give sp = 0.84, L = 50, k1 = 59, and k0 = 0 since the lower bound
        // is negative.
        int k1 = (int) Math.floor(D / sp);
        int k0 = Math.max(0, (int) Math.ceil((D - L * 1.4) / sp));
        for (int k = k0; k <= k1; k++) {
            double b = D - k * sp;
            // Points closer than 0.7·R behind the centre lie inside the body and are skipped.
            if (b < R * 0.7) continue; // not behind the body
            // f is the point's relative distance behind the meteor: hot puffs below 0.55, fire
            // sprites below 0.4 on every third point, and sooty puffs above 0.22 on every second.
            double f = b / L;
            // Each base rises 0.012 per block behind, so older trail drifts upward.
            Vec3 base = start.add(dir.scale(k * sp)).add(0, b * 0.012, 0);
            if (f < 0.55) for (int i = 0; i < 3; i++) {
                double h = hash(seed, k * 11 + i);
                double h2 = hash(seed, k * 11 + i + 5);
                double h3 = hash(seed, k * 13 + i + 3);
                double a = h * Math.PI * 2 + time * 0.08;
                double jr = R * (0.45 + 1.1 * f) * h2;
                Vec3 at = base.add(u.scale(Math.cos(a) * jr)).add(v.scale(Math.sin(a) * jr));
                double hs = R * (0.3 - 0.36 * f) * (0.6 + 0.7 * h3) * (0.85 + 0.15 * Math.sin(time * 0.8 + k + i));
                cube(at, Math.max(0.08, hs), fire((float) (1.0 - f / 0.55 * 0.8)), 1, -1);
            }
            if (f < 0.4 && k % 3 == 0) fireSprite(base.add(u.scale((hash(seed, k + 900) - 0.5) * R)).add(0, -R * 0.4, 0),
                    R * (1.3 - 1.6 * f), R * (2.0 - 2.4 * f));
            // cooling sooty puffs in the far tail
            if (f > 0.22 && k % 2 == 0) for (int i = 0; i < 2; i++) {
                double h = hash(seed, k * 17 + i + 400);
                double h2 = hash(seed, k * 17 + i + 401);
                double a = h * Math.PI * 2;
                double jr = R * (0.3 + 0.9 * Math.min(1, f)) * h2;
                Vec3 at = base.add(u.scale(Math.cos(a) * jr)).add(v.scale(Math.sin(a) * jr))
                        .add(0, b * 0.01, 0);
                float sf = (float) Mth.clamp((f - 0.22) / 1.18, 0, 1);
                cube(at, R * (0.35 + 0.55 * Math.min(1.2, f)) * (0.7 + 0.6 * hash(seed, k * 17 + i + 402)),
                        lerpRgb(SMOKE, 0x8A827C, sf), 0.85f * (1 - sf), 0);
            }
        }
    }

    /**
     * Rotates a vector by q through the shared scratch vector and returns a fresh Vec3, so callers
     * may reuse tmp immediately.
     */
    private static Vec3 rot(Quaternionf q, float x, float y, float z, Vector3f tmp) {
        q.transform(tmp.set(x, y, z));
        return new Vec3(tmp.x, tmp.y, tmp.z);
    }

    /**
     * World direction of lattice axis 0, 1 or 2 after rotation.
     */
    private static Vec3 unit(Quaternionf q, int axis, Vector3f tmp) {
        return rot(q, axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0, tmp);
    }

    /** Fire colour curve: pale core → gold → orange → embers → smoke. */
    static int fire(float heat) {
        // Piecewise heat ramp: heat 0.7 lies in the 0.6..0.85 band at (0.7 - 0.6) / 0.25 = 0.4.
        // Heat above 1 clamps to the palest colour and heat at or below 0 to the darkest.
        if (heat > 0.85f) return lerpRgb(0xFFD23A, 0xFFF4A8, (heat - 0.85f) / 0.15f);
        if (heat > 0.6f) return lerpRgb(0xFF7A14, 0xFFD23A, (heat - 0.6f) / 0.25f);
        if (heat > 0.32f) return lerpRgb(0xD8380C, 0xFF7A14, (heat - 0.32f) / 0.28f);
        if (heat > 0.12f) return lerpRgb(0x6A1806, 0xD8380C, (heat - 0.12f) / 0.2f);
        return lerpRgb(0x3A302C, 0x6A1806, heat / 0.12f);
    }

    /** Rising flame column of cubes above {@code at}. */
    static void flame(Vec3 at, double r, double h, double hs, int n, long seed, float speed) {
        // Each cube cycles ph with time × speed; as it rises to height h its ring radius shrinks
        // by up to 60%, its size by up to 75%, and its colour cools along fire().
        for (int i = 0; i < n; i++) {
            double ph = (time * speed + hash(seed, i)) % 1.0;
            double a = hash(seed, i + 50) * Math.PI * 2;
            double rr = r * (0.3 + 0.7 * hash(seed, i + 70)) * (1 - 0.6 * ph);
            Vec3 p = at.add(Math.cos(a) * rr, h * ph, Math.sin(a) * rr);
            cube(p, hs * (1 - 0.75 * ph) * (0.7 + 0.5 * hash(seed, i + 90)), fire((float) (1 - ph * 0.85)), 1, -1);
        }
    }

    // ─── Flame jets: particles live in parallel arrays, stepped by the
    // frame hook and drawn with the rest of the frame ─────────────────────────

    private static final int JMAX = 900;
    /**
     * Particle state as parallel arrays: position, velocity, age and life in seconds, half-size,
     * two colours and a splash flag. Entries 0..jn-1 are live.
     */
    private static final double[] JX = new double[JMAX], JY = new double[JMAX], JZ = new double[JMAX];
    private static final float[] JVX = new float[JMAX], JVY = new float[JMAX], JVZ = new float[JMAX];
    private static final float[] JAGE = new float[JMAX], JLIFE = new float[JMAX], JSIZE = new float[JMAX];
    private static final int[] JC1 = new int[JMAX], JC2 = new int[JMAX];
    private static final boolean[] JHIT = new boolean[JMAX];
    private static int jn;
    /**
     * Shared random source for spawning and splash scatter.
     */
    private static final RandomSource RND = RandomSource.create();
    private static long lastNs;
    private static float dt;

    /** Spawns this frame's share of jet particles from the entity's mouth along its view. */
    static void flameJet(Minecraft mc, int boss, float stealStep, float prog, float chargeTicks,
                         int c1, int c2) {
        // Spawns nothing past prog 4.5 or when dt is 0, which includes the first frame.
        if (prog > 4.5f || dt <= 0) return;
        Entity be = mc.level.getEntity(boss);
        if (!(be instanceof LivingEntity b) || !b.isAlive()) return;
        // Partial-tick interpolation avoids aim snapping; chargeTicks is used as that partial
        // tick.
        Vec3 look = b.getViewVector(chargeTicks); // interpolated: no aim-snap
        Vec3 eye = b.getEyePosition(chargeTicks);
        // in first person, push the spawn point further out and lower
        boolean fp = be == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        // First person pushes the spawn point 1.9 ahead of and 0.55 below the eye; otherwise 0.95
        // and 0.32.
        Vec3 from = eye.add(look.scale(fp ? 1.9 : 0.95)).add(0, fp ? -0.55 : -0.32, 0);
        float rate = FxBudget.high() ? 260 : FxBudget.low() ? 110 : 180; // particles / s
        // Adding a random fraction before truncating makes the count average rate·dt: at 180/s and
        // 10 ms, 1.8 becomes 1 or 2 with a mean of 1.8.
        int count = (int) (rate * dt + RND.nextFloat());
        double speed = stealStep * 3.6;
        // aim basis for the spread
        Vec3 u = side(look);
        Vec3 v = look.cross(u).normalize();
        // Spawning stops once all 900 slots are in use.
        for (int i = 0; i < count && jn < JMAX; i++) {
            // Gaussian angular spread of about 0.14 around the look direction; speed varies from
            // 0.8 to 1.15 times stealStep·3.6.
            double a = RND.nextGaussian() * 0.14, bb = RND.nextGaussian() * 0.14;
            Vec3 d = look.add(u.scale(a)).add(v.scale(bb)).normalize()
                    .scale(speed * (0.8 + 0.35 * RND.nextDouble()));
            // back gives each particle a random head start within this frame, advancing it by 60%
            // of that along its velocity, so a frame's batch doesn't spawn in one clump.
            double back = RND.nextDouble() * dt;
            Vec3 at = from.add(d.scale(back * 0.6))
                    .add(u.scale(RND.nextGaussian() * 0.06)).add(v.scale(RND.nextGaussian() * 0.06));
            int j = jn++;
            JX[j] = at.x;
            JY[j] = at.y;
            JZ[j] = at.z;
            JVX[j] = (float) d.x;
            JVY[j] = (float) d.y;
            JVZ[j] = (float) d.z;
            JAGE[j] = (float) back;
            // Lifetime of 0.5 to 0.8 s.
            JLIFE[j] = 0.5f + 0.3f * RND.nextFloat();
            JSIZE[j] = (0.11f + 0.02f * stealStep) * (0.7f + 0.6f * RND.nextFloat());
            JC1[j] = c1;
            JC2[j] = c2;
            JHIT[j] = false;
        }
    }

    private static void stepJets(float dt) {
        // Nothing to do with no particles or no elapsed time.
        if (jn == 0 || dt <= 0) return;
        ClientLevel level = Minecraft.getInstance().level;
        // Frame-rate independent drag: velocity keeps e^(-3.2·dt) each step, about 0.726 at dt =
        // 0.1.
        float dragFac = (float) Math.exp(-3.2 * dt);
        BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
        for (int j = 0; j < jn; j++) {
            // Splashed particles age 1.6 times faster.
            JAGE[j] += dt * (JHIT[j] ? 1.6f : 1f);
            if (JAGE[j] >= JLIFE[j] || level == null) {
                // Swap-remove: the last particle moves into slot j and j is re-examined, so order
                // is not preserved; with no level every particle is removed.
                int last = --jn; // swap-remove
                JX[j] = JX[last];
                JY[j] = JY[last];
                JZ[j] = JZ[last];
                JVX[j] = JVX[last];
                JVY[j] = JVY[last];
                JVZ[j] = JVZ[last];
                JAGE[j] = JAGE[last];
                JLIFE[j] = JLIFE[last];
                JSIZE[j] = JSIZE[last];
                JC1[j] = JC1[last];
                JC2[j] = JC2[last];
                JHIT[j] = JHIT[last];
                j--;
                continue;
            }
            float t = JAGE[j] / JLIFE[j];
            JVX[j] *= dragFac;
            JVY[j] *= dragFac;
            JVZ[j] *= dragFac;
            // After 45% of life, particles gain 3 units/s² of upward velocity.
            if (t > 0.45f) JVY[j] += 3 * dt; // flames lift as they cool
            double nx = JX[j] + JVX[j] * dt, ny = JY[j] + JVY[j] * dt, nz = JZ[j] + JVZ[j] * dt;
            // Only unsplashed particles test the target block; after one splash they move without
            // collision checks.
            if (!JHIT[j]) {
                bp.set(nx, ny, nz);
                BlockState st = level.getBlockState(bp);
                if (!st.isAir() && !st.getCollisionShape(level, bp).isEmpty()) {
                    // On hitting a solid block the particle doesn't move this step; its velocity
                    // is reversed to a tenth, given random sideways scatter of up to ±1.5 and a
                    // small upward kick.
                    JHIT[j] = true; // splash: bounce back and scatter along the surface
                    JVX[j] = JVX[j] * -0.1f + (RND.nextFloat() - 0.5f) * 3;
                    JVY[j] = Math.abs(JVY[j]) * 0.15f + 0.6f;
                    JVZ[j] = JVZ[j] * -0.1f + (RND.nextFloat() - 0.5f) * 3;
                    continue;
                }
            }
            JX[j] = nx;
            JY[j] = ny;
            JZ[j] = nz;
        }
    }

    private static void drawJets() {
        // Reports all live particles, including those drawn as sprites.
        jetCubes = jn;
        for (int j = 0; j < jn; j++) {
            float t = JAGE[j] / JLIFE[j];
            int c1 = JC1[j], c2 = JC2[j];
            // grows through the flame phase, then swells into smoke and fades
            double hs = 0.04 + (JSIZE[j] - 0.04) * ease(Math.min(1, t / 0.55f));
            float a = 1;
            float ink = -1;
            int col;
            // Colour passes through fixed stops and c1 at life fractions 0.10, 0.30, 0.52 and
            // 0.74, then turns to smoke.
            if (t < 0.10f) {
                col = lerpRgb(0xFFF29A, 0xFFE040, t / 0.10f);
            } else if (t < 0.30f) {
                col = lerpRgb(0xFFE040, c1, (t - 0.10f) / 0.20f);
            } else if (t < 0.52f) {
                col = lerpRgb(c1, 0xF0500C, (t - 0.30f) / 0.22f);
            } else if (t < 0.74f) {
                col = lerpRgb(0xF0500C, 0x8A1E08, (t - 0.52f) / 0.22f);
            } else { // smoke: fading, no outline
                float s = (t - 0.76f) / 0.24f;
                col = lerpRgb(SMOKE, 0x5A524C, s);
                a = 0.8f * (1 - s);
                ink = 0;
                hs *= 1 + 0.4 * s;
            }
            // during the flame phase a share of the parcels draw as fire sprites, the rest as cubes
            if (j % 3 != 0 && (!JHIT[j] || j % 3 == 2) || t <= 0.22f || t >= 0.76f) {
                cube(new Vec3(JX[j], JY[j], JZ[j]), hs, col, a, ink);
            } else {
                // The sprite's base sits 1.6 half-sizes below the particle, and it is 4.2
                // half-sizes wide by 5.5 tall.
                fireSprite(new Vec3(JX[j], JY[j] - hs * 1.6, JZ[j]), hs * 4.2, hs * 5.5);
            }
        }
    }

    /**
     * No instances; all state is static and shared by the emitters.
     */
    private BlockFx() {}
}
