package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.fx.voxel.VoxDraw;

import java.util.ArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class PenStrokes {
    static final RenderType PEN = RenderType.create(
        "jjk_pen",
        RenderSetup.builder(FxRender.SOFT_PIPELINE).withTexture("Sampler0", VoxDraw.TEX).useLightmap()
            .setOitPipelines(FxRender.SOFT_OIT).createRenderSetup());
    static final RenderType STROKE = RenderType.create("jjk_pen_ink",
        RenderSetup.builder(FxRender.FIRE_PIPELINE).withTexture("Sampler0", VoxDraw.TEX).useLightmap()
            .setOitPipelines(FxRender.SOFT_OIT).createRenderSetup());

    /**
     * Strokes live in LIVE oldest-first because next() always appends, so index 0 is the one
     * recycled once the cap is reached.
     */
    static final int MAX = 220;  // live stroke cap; the oldest is recycled beyond it
    static final int PTS = 14;
    private static final float STAR_FPS = 30.0F;
    private static final int FULL = 15728880;
    private static final float PENCIL = 0.16F;

    /**
     * Pooled and reused, so every emitter must set every field its render path reads; next()
     * resets only arc, star and born.
     */
    static final class Stroke {
        final double[] x = new double[PTS];  // control points in world space
        final double[] y = new double[PTS];
        final double[] z = new double[PTS];
        /**
         * Only indices 0..spikes-1 are read, and spikes is clamped to at most 13, so PTS = 14
         * always covers them.
         */
        final float[] wob = new float[PTS];                   // seeded spike length factors 0.75..1.25 (stars)
        int n;
        float width, ink, r, g, b, life, drawOn, taper, radius;  // taper: speed flag for lines, rotation for stars
        double cx, cy, cz;                             // centre used for distance, outward growth and stars
        boolean star, arc, colour;                     // colour: an explicit colour was given
        long born;
        int spikes;
    }

    private static final ArrayList<Stroke> LIVE = new ArrayList<>();
    private static final ArrayList<Stroke> FREE = new ArrayList<>();
    /**
     * Counts every stroke handed out, including recycled ones, so it can exceed live() and MAX.
     */
    public static int started;

    public static int live() { return LIVE.size(); }
    /** Returns every live stroke to the pool. */
    static void clear() { FREE.addAll(LIVE); LIVE.clear(); }

    /**
     * Order of preference: pooled stroke, then the oldest live one once MAX is reached, and a new
     * allocation only below the cap.
     */
    private static Stroke next() {
        Stroke s = null;
        if (!FREE.isEmpty()) s = FREE.removeLast(); // reuse pooled strokes
        else if (LIVE.size() >= MAX) s = LIVE.removeFirst(); // recycle the oldest
        else s = new Stroke();
        s.arc = false; s.star = false;
        s.born = System.nanoTime();
        LIVE.add(s);
        started++;
        return s;
    }
    private static void colour(Stroke s, int color, boolean coloured) {
        s.colour = coloured;
        s.r = ((color >> 16) & 0xFF) / 255f; s.g = ((color >> 8) & 0xFF) / 255f; s.b = (color & 0xFF) / 255f;
    }

    /** A straight ink stroke. {@code speed} tapers it toward the start and pushes it forward as it ages (motion lines). */
    public static void line(Vec3 a, Vec3 b, float width, int color, float life, float drawOn, boolean speed) {
        // Strokes away from the viewer are dropped before taking a slot, so they never recycle a
        // visible one.
        if (!Emit.near(a)) return;
        Stroke s = next();
        s.n = 2;
        s.x[0] = a.x; s.y[0] = a.y; s.z[0] = a.z; s.x[1] = b.x; s.y[1] = b.y; s.z[1] = b.z;
        s.cx = (a.x + b.x) * 0.5; s.cy = (a.y + b.y) * 0.5; s.cz = (a.z + b.z) * 0.5;
        // A negative colour means no ink outline and the default dark fill, with colour left
        // false. For example, width 0.5 gives ink 0.08.
        s.width = width; s.ink = color < 0 ? 0 : width * PENCIL;
        colour(s, color < 0 ? 0x23212A : color, color >= 0);
        s.life = life; s.drawOn = drawOn; s.taper = speed ? 1 : 0;
    }

    /** An arc of {@code radius} around {@code centre} in the ax/ay plane, bowed outward in the middle. */
    public static void arc(Vec3 centre, Vec3 ax, Vec3 ay, float radius, float startAngle, float endAngle,
                    float width, int color, float life) {
        if (!Emit.near(centre)) return;
        Stroke s = next();
        s.n = PTS; s.arc = true;
        for (int i = 0; i < PTS; i++) {
            float u = i / (float) (PTS - 1);
            float ang = Mth.lerp(u, startAngle, endAngle);
            // The radius factor runs from 0.92 at both ends to 1.04 at u = 0.5.
            float rr = radius * (0.92f + 0.12f * Mth.sin(u * Mth.PI)); // bowed outward mid-arc
            Vec3 p = centre.add(ax.scale(Math.cos(ang) * rr)).add(ay.scale(Math.sin(ang) * rr));
            s.x[i] = p.x; s.y[i] = p.y; s.z[i] = p.z;
        }
        s.cx = centre.x; s.cy = centre.y; s.cz = centre.z;
        s.width = width; s.ink = color < 0 ? 0 : width * PENCIL;
        colour(s, color < 0 ? 0x23212A : color, color >= 0);
        s.life = life; s.drawOn = 0.3f; s.taper = 0;
    }

    /** An impact burst: speed lines radiating from {@code at} in the view plane. */
    public static void burst(Vec3 at, float r0, float r1, int n, float width, int color, float life) {
        // Only the centre is culled here; each line then goes through line(), which checks its own
        // start point.
        if (!Emit.near(at)) return;
        Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
        Vector3fc up = cam.upVector(), left = cam.leftVector();
        float spin = Emit.R.nextFloat() * Mth.TWO_PI;
        for (int i = 0; i < n; i++) {
            // Spokes are evenly spaced from a random start angle, each jittered by up to ±0.2 rad.
            // n <= 0 emits nothing.
            float ang = spin + Mth.TWO_PI * i / n + (Emit.R.nextFloat() - 0.5f) * 0.4f;
            float c = Mth.cos(ang), sn = Mth.sin(ang);
            // The direction lies in the camera's left/up plane, so the burst always faces the
            // viewer.
            Vec3 d = new Vec3(left.x() * c + up.x() * sn, left.y() * c + up.y() * sn, left.z() * c + up.z() * sn);
            float a = r0 * Emit.rf(0.8f, 1.2f), b = r1 * Emit.rf(0.7f, 1.15f);
            line(at.add(d.scale(a)), at.add(d.scale(b)), width * Emit.rf(0.7f, 1.2f), color,
                life * Emit.rf(0.8f, 1.15f), 0.15f, true);
        }
    }

    /** A spiky star billboard at {@code at}, filled with {@code fill}. */
    public static void star(Vec3 at, float radius, int spikes, int fill, float life) {
        if (!Emit.near(at)) return;
        Stroke s = next();
        s.star = true; s.n = 1;
        s.cx = at.x; s.cy = at.y; s.cz = at.z;
        s.spikes = Mth.clamp(spikes, 5, 13);
        s.radius = radius;
        for (int i = 0; i < PTS; i++) s.wob[i] = Emit.rf(0.75f, 1.25f);
        s.ink = radius * 0.045f;
        colour(s, fill, true);
        s.life = life; s.drawOn = 0.12f; s.taper = Emit.R.nextFloat() * Mth.TWO_PI;
    }

    /** Moves {@code at} up to {@code by} toward the camera, at most halfway. */
    public static Vec3 front(Vec3 at, double by) {
        Vec3 to = Minecraft.getInstance().gameRenderer.mainCamera().position().subtract(at);
        double d = to.length();
        // Avoids dividing by a near-zero distance when the point sits on the camera.
        if (d < 1e-3) return at;
        // Capped at half the distance so the point never reaches or passes the camera. With d = 4
        // and by = 3, it moves 2.
        return at.add(to.scale(Math.min(by, d * 0.5) / d));
    }

    private static void vtx(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z, float r, float g, float b) {
        buf.addVertex(pose, x, y, z).setUv(0.5f, 0.5f).setColor(r, g, b, 1f).setLight(0xF000F0);
    }

    // ---------------- rendering ----------------

    private PenStrokes() {}

    /// Quads drawn in the last render pass.
    public static int quads;
    /** Force every stroke to this age in [0,1] (-1 = realtime). */
    public static float debugT = -1f;

    private static Vec3 cam = Vec3.ZERO;
    private static long now;
    private static float pull; // scale toward the camera, layering the bands in depth

    public static void submit(net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent event) {
        ClientGuard.pose("PenStrokes.submit", event.getPoseStack(), event, ev -> {
            if (LIVE.isEmpty()) return;
            now = System.nanoTime();
            // Expired strokes go back to the pool before drawing. While debugT is set, nothing
            // expires.
            LIVE.removeIf(s -> {
                boolean dead = debugT < 0 && (now - s.born) / 1e9f >= s.life;
                if (dead) FREE.add(s);
                return dead;
            });
            if (LIVE.isEmpty()) return;
            cam = ev.getLevelRenderState().cameraRenderState.pos;
            FxRender.afterTerrain(ev.getSubmitNodeCollector(), ev.getPoseStack(), STROKE, PenStrokes::render);
        });
    }

    private static void render(PoseStack.Pose pose, VertexConsumer buf) {
        quads = 0;
        for (Stroke s : LIVE) {
            // Age as a fraction of life, clamped to 0..1.
            float t = debugT >= 0 ? debugT : Mth.clamp((now - s.born) / 1e9f / s.life, 0, 1);
            double d = Math.sqrt(sq(s.cx - cam.x) + sq(s.cy - cam.y) + sq(s.cz - cam.z));
            // The outline never gets thinner than 0.0012 per metre (0.12 at 100 m), so distant
            // strokes keep a visible edge. Zero ink stays zero, meaning no outline.
            float ink = s.ink <= 0 ? 0 : Math.max(s.ink, (float) d * MIN_INK);
            if (s.star) star(buf, pose, s, t, ink, (float) d);
            else stroke(buf, pose, s, t, ink);
        }
    }

    /** Minimum ink outline width per metre of distance. */
    private static final float MIN_INK = 0.0012f;

    private static final Vector3f P0 = new Vector3f(), SIDE = new Vector3f();

    /**
     * Draws a stroke as camera-facing ribbons: a dark ink outline, the colour band on top and,
     * for coloured arcs, a lighter inner band. The head draws on over {@code drawOn}, the tail
     * catches up after 55% of the life.
     */
    private static void stroke(VertexConsumer buf, PoseStack.Pose pose, Stroke s, float t, float ink) {
        float head = s.drawOn <= 0 ? 1 : Math.min(1, t / s.drawOn);
        // The tail starts at 55% of life and eases in quadratically. At t = 0.775 it is 0.25.
        float tail = t < 0.55f ? 0 : (t - 0.55f) / 0.45f;
        tail *= tail;
        // Nothing is left to draw once the tail reaches the head.
        if (head <= tail) return;
        float push = s.taper > 0 ? 0.35f * t : 0; // speed lines drift forward as they age
        // Segment count must stay at most PTS + 1 to fit the VX..SZ arrays. Lines use 6, arcs use
        // up to 13.
        int segs = s.n == 2 ? 6 : s.n - 1;  // straight lines get 6 segments, arcs one per control point
        float k = 0.0015f;
        // Each later band is scaled a little closer to the camera so it lands on top of the one
        // before. At 10 m, k moves the colour band about 1.5 cm in front of the ink.
        pull = 1; if (ink > 0) ribbon(buf, pose, s, segs, head, tail, push, ink, 1, 0, 0.13725491f, 0.12941177f, 0.16470589f);
        pull = 1 - k; ribbon(buf, pose, s, segs, head, tail, push, 0, 1, 0, s.r, s.g, s.b);
        // coloured arcs get a third, lighter band pushed outward
        if (s.arc && s.colour) {
            pull = 1 - 2 * k;
            ribbon(buf, pose, s, segs, head, tail, push, 0, 0.30f, 0.24f,
                Mth.lerp(0.55f, s.r, 1), Mth.lerp(0.55f, s.g, 1), Mth.lerp(0.55f, s.b, 1));
        }
    }

    private static final float[] VX = new float[PTS + 2], VY = new float[PTS + 2], VZ = new float[PTS + 2];
    private static final float[] VW = new float[PTS + 2];
    private static final float[] SX = new float[PTS + 2], SY = new float[PTS + 2], SZ = new float[PTS + 2];

    /** One coloured band at {@code width * thin}, grown outward by {@code grow} both sides. */
    private static void ribbon(VertexConsumer buf, PoseStack.Pose pose, Stroke s, int segs, float head, float tail,
                    float push, float grow, float thin, float out, float r, float g, float b) {
        for (int i = 0; i <= segs; i++) {
            // Samples only the visible tail..head span, so the band shortens as it draws on and
            // fades.
            float u = Mth.lerp(i / (float) segs, tail, head);
            at(s, u, push, out, P0);
            VX[i] = P0.x; VY[i] = P0.y; VZ[i] = P0.z;
            // VW holds the half-width, because the side vector is applied to both edges.
            VW[i] = (width(s, u) * thin * hand(s, i) + grow) * 0.5f; // uneven, hand-drawn width
        }
        // a grown band also extends past both ends by its growth
        if (grow > 0) { tip(0, 1, grow); tip(segs, segs - 1, grow); }
        for (int i = 0; i <= segs; i++) { // side vector perpendicular to the tangent and the view direction
            int i0 = Math.max(0, i - 1), i1 = Math.min(segs, i + 1);
            float dx = VX[i1] - VX[i0], dy = VY[i1] - VY[i0], dz = VZ[i1] - VZ[i0];
            // Positions are camera-relative, so the negated point is the view direction, and the
            // cross product lies in the screen plane.
            float mx = -VX[i], my = -VY[i], mz = -VZ[i];
            SIDE.set(dy * mz - dz * my, dz * mx - dx * mz, dx * my - dy * mx);
            // A tangent parallel to the view gives a zero cross product. In that case the previous
            // side is reused, or up for the first vertex.
            if (SIDE.lengthSquared() < 1e-12f) SIDE.set(i > 0 ? SX[i - 1] : 0, i > 0 ? SY[i - 1] : 1, i > 0 ? SZ[i - 1] : 0);
            SIDE.normalize();
            SX[i] = SIDE.x * VW[i]; SY[i] = SIDE.y * VW[i]; SZ[i] = SIDE.z * VW[i];
        }
        for (int i = 0; i < segs; i++) {
            int j = i + 1;
            vtx(buf, pose, VX[i] - SX[i], VY[i] - SY[i], VZ[i] - SZ[i], r, g, b);
            vtx(buf, pose, VX[i] + SX[i], VY[i] + SY[i], VZ[i] + SZ[i], r, g, b);
            vtx(buf, pose, VX[j] + SX[j], VY[j] + SY[j], VZ[j] + SZ[j], r, g, b);
            vtx(buf, pose, VX[j] - SX[j], VY[j] - SY[j], VZ[j] - SZ[j], r, g, b);
            quads++;
        }
    }

    /** Moves end point {@code i} away from its neighbour {@code n} by {@code by}. */
    private static void tip(int i, int n, float by) {
        float dx = VX[i] - VX[n], dy = VY[i] - VY[n], dz = VZ[i] - VZ[n];
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l < 1e-5f) return;
        VX[i] += dx / l * by; VY[i] += dy / l * by; VZ[i] += dz / l * by;
    }

    /** Seeded 0.8→1.15 thickness factor per vertex. */
    private static float hand(Stroke s, int i) {
        // Depends only on the stroke's x/z centre and the vertex index, so the width pattern stays
        // fixed from frame to frame. The fractional part below lies in [0,1), giving a factor of
        // 0.8 to 1.15.
        float h = Mth.sin((float) (s.cx * 12.9898 + s.cz * 78.233) + i * 2.17f) * 43758.5453f;
        return 0.8f + 0.35f * (h - Mth.floor(h));
    }

    /** Width along the stroke: speed lines grow toward the tip, others swell in the middle. */
    private static float width(Stroke s, float u) {
        // Speed lines rise as u^0.6, then over the last 10% narrow to 0.4 at the tip. Other
        // strokes follow sin^0.55, which is zero at both ends.
        float k = s.taper > 0
            ? (float) Math.pow(u, 0.6) * (u > 0.9f ? (1 - u) / 0.1f * 0.6f + 0.4f : 1)
            : (float) Math.pow(Mth.sin(u * Mth.PI), 0.55);
        return s.width * k;
    }

    /**
     * Samples the stroke at fraction {@code u} into {@code dst}, relative to the camera and scaled
     * by {@code pull}, optionally pushed along a line and grown outward from the centre by
     * {@code out * width}.
     */
    private static void at(Stroke s, float u, float push, float out, Vector3f dst) {
        double x, y, z;
        if (s.n == 2) {
            x = Mth.lerp(u, s.x[0], s.x[1]);
            y = Mth.lerp(u, s.y[0], s.y[1]);
            z = Mth.lerp(u, s.z[0], s.z[1]);
            // The whole segment slides along its own direction. At the end of life (push 0.35) it
            // is displaced by 35% of its length.
            if (push > 0) { x += (s.x[1] - s.x[0]) * push; y += (s.y[1] - s.y[0]) * push; z += (s.z[1] - s.z[0]) * push; }
        } else {
            float f = u * (s.n - 1);
            // Clamping keeps u = 1 inside the last segment (k = 1) rather than indexing past the
            // last point.
            int i = Math.min(s.n - 2, (int) f);
            float k = f - i;
            x = Mth.lerp(k, s.x[i], s.x[i + 1]);
            y = Mth.lerp(k, s.y[i], s.y[i + 1]);
            z = Mth.lerp(k, s.z[i], s.z[i + 1]);
        }
        if (out > 0) {
            double ox = x - s.cx, oy = y - s.cy, oz = z - s.cz;
            double l = Math.sqrt(ox * ox + oy * oy + oz * oz);
            // A point at the centre has no outward direction and is left in place.
            if (l > 1e-4) {
                double m = width(s, u) * out / l;
                x += ox * m; y += oy * m; z += oz * m;
            }
        }
        // pull must be set by the caller before sampling, because it scales the camera-relative
        // position.
        dst.set((float) (x - cam.x) * pull, (float) (y - cam.y) * pull, (float) (z - cam.z) * pull);
    }

    /**
     * A spiky star in the view plane: a dark ink pass, then the fill colour, popping in and
     * shrinking away over its life.
     */
    private static void star(VertexConsumer buf, PoseStack.Pose pose, Stroke s, float t, float ink, float dist) {
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        Vector3fc up = camera.upVector(), left = camera.leftVector();

        // Frame-stepped at 30 fps.
        int frames = Math.max(3, Math.round(s.life * 30));
        // Rounding t up to whole frames holds each pose. A life of 0.5 gives 15 steps, and never
        // fewer than 3.
        t = Math.min(1f, (float) Math.ceil(t * frames) / frames);

        float pop = s.drawOn <= 0 ? 1 : Math.min(1, t / s.drawOn);
        float gone = t < 0.6f ? 0 : (t - 0.6f) / 0.4f;
        // The star pops from 0.55 to 1.0 of its radius, grows up to 0.25 more with age, then
        // shrinks quadratically to zero over the last 40%.
        float scale = s.radius * (0.55f + 0.45f * pop + 0.25f * t) * (1 - gone * gone);
        float spike = 1 - gone; // spikes retract as it fades

        if (scale <= 1e-3f) return;
        float cx = (float) (s.cx - cam.x), cy = (float) (s.cy - cam.y), cz = (float) (s.cz - cam.z);
        // lift the star toward the camera, more for small stars, never past 30% of the distance
        float lift = Math.min(0.3f * dist, 0.12f / (s.radius + 0.2f));
        float k = 0.0015f * Math.max(1, dist);

        int n = s.spikes * 2;
        for (int pass = 0; pass < 2; pass++) {
            float grow = pass == 0 ? ink : 0;
            // The factor m moves the star toward the camera by a fixed distance. The 0.05 floor
            // avoids blowing up when the star is very close.
            float m = 1 - (lift + (pass == 0 ? 0 : k)) / Math.max(0.05f, dist);
            float r = pass == 0 ? 0.13725491f : s.r, g = pass == 0 ? 0.12941177f : s.g, b = pass == 0 ? 0.16470589f : s.b;
            float px = cx * m, py = cy * m, pz = cz * m;
            float sm = scale * m, gm = grow * m;
            // each outline edge is a degenerate quad fanned from the centre
            for (int i = 0; i < n; i++) {
                float p0 = point(s, i, n, sm, gm, spike), p1 = point(s, i + 1, n, sm, gm, spike);
                float a0 = s.taper + Mth.TWO_PI * i / n, a1 = s.taper + Mth.TWO_PI * (i + 1) / n;
                float x0 = Mth.cos(a0) * p0, y0 = Mth.sin(a0) * p0, x1 = Mth.cos(a1) * p1, y1 = Mth.sin(a1) * p1;
                vtx(buf, pose, px, py, pz, r, g, b); vtx(buf, pose, px, py, pz, r, g, b);
                vtx(buf, pose, px + left.x() * x0 + up.x() * y0, py + left.y() * x0 + up.y() * y0, pz + left.z() * x0 + up.z() * y0, r, g, b);
                vtx(buf, pose, px + left.x() * x1 + up.x() * y1, py + left.y() * x1 + up.y() * y1, pz + left.z() * x1 + up.z() * y1, r, g, b);
                quads++;
            }
        }
    }

    /** Radius of star outline point {@code i}: valleys at a third of the scale, tips scaled by the seeded wobble. */
    private static float point(Stroke s, int i, int n, float scale, float grow, float spike) {
        // The modulo wraps i = n back to point 0, which closes the outline.
        int k = i % n;
        boolean tip = k % 2 == 0;
        float valley = scale * 0.32f;
        // Tips ease down to the valley radius as spike falls to 0.
        float reach = tip ? valley + (scale * s.wob[(k / 2) % PTS] - valley) * spike : valley;
        // The ink pass widens tips more than valleys, keeping the outline visible at the sharp
        // points.
        return reach + grow * (tip ? 1.3f : 1f);
    }

    private static double sq(double v) { return v * v; }
}
