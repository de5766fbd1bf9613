/*
 * Draws anime-style technique effects as custom geometry. Small static helpers turn
 * camera-relative points into quads on a VertexConsumer: discs, rings, spikes, strips, crescents
 * and ground pools. Public entry points combine them into orbs, flames, beams, meteors and domain
 * signs, submitted through FxRender.afterTerrain or submitCustomGeometry. The camera-facing
 * helpers read a shared static left/up basis, so every draw callback must call basis() before
 * using px/py/pz, fan, ring, ray or arc. intercept routes incoming FxPayloads by anime hint,
 * either forwarding them to other classes or starting short-lived moments held in a pooled LIVE
 * list. submit runs each frame: it drops expired moments back into FREE, then draws the rest in an
 * additive pass, a translucent pass and, when any lens is live, a glass pass.
 */
package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.domain.client.DomainShellRenderer;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.network.FxPayload;
import com.melberel.jjk.technique.projectionsorcery.client.FrameClient;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Anime-style technique effects: cel-shaded orbs, flames, beams and the
 * short-lived moments (bursts, lenses) drawn as custom geometry.
 */
public final class AnimeTechFx {

    /**
     * INK already carries a full alpha byte, so it can go straight onto vertices, as the meteor
     * outline does. CRIMSON and WHITE are plain rgb and need argb, light or solid before use.
     */
    static final int INK = 0xFF23212A;
    static final int CRIMSON = 0xD4182B;
    static final int WHITE = 0xFFFFFF;

    /** Anime is on for techniques (the category's own gate). */
    public static boolean on() {
        return AnimeStyle.on(AnimeStyle.Category.TECHNIQUES);
    }

    /**
     * Which {@link AnimeStyle} category governs this fx kind — slashes,
     * lightning, fire and smoke by kind, everything else techniques.
     */
    public static AnimeStyle.Category category(com.melberel.jjk.fx.FxKind kind) {
        return switch (kind) {
            case SLASH -> AnimeStyle.Category.SLASHES;
            case BOLT -> AnimeStyle.Category.LIGHTNING;
            case WISP -> AnimeStyle.Category.FIRE;
            case SMOKE -> AnimeStyle.Category.SMOKE;
            default -> AnimeStyle.Category.TECHNIQUES;
        };
    }

    /**
     * An emit's category: anime hints 2–4 (cuts and crescents) are slashes,
     * everything else goes by its kind.
     */
    public static AnimeStyle.Category category(com.melberel.jjk.fx.FxOptions o) {
        // Hint 2, 3 or 4 overrides the kind, so a BOLT emit with hint 3 is governed by SLASHES
        // rather than LIGHTNING. Any other hint falls through to the kind-based mapping.
        int h = o.animeHint();
        return h == 2 || h == 3 || h == 4
                ? AnimeStyle.Category.SLASHES : category(o.kind());
    }

    /** Opaque flat draw. */
    static final RenderType OPAQUE = DomainShellRenderer.FLAT;

    /** Additive glow draw. */
    static final RenderType ADD = DomainShellRenderer.GLOW_DEPTH;

    /** Translucent (alpha) draw. */
    static final RenderType ALPHA = DomainShellRenderer.TRANSLUCENT;

    /** Camera basis for the camera-facing shapes (left / up in world space). */
    static float lx, ly, lz, ux, uy, uz;

    static final int FIRE_CORE = 0xFFF6D0;
    static final int FIRE_Y = 0xFFC83A;
    static final int FIRE_O = 0xFF6A12;
    static final int FIRE_R = 0xC81E08;

    /** Snapshot the camera basis for this pass. */
    static void basis() {
        // The six floats below are static and shared by every helper, so each render callback
        // re-reads them at draw time instead of trusting a value captured earlier.
        var cam = net.minecraft.client.Minecraft.getInstance().gameRenderer.mainCamera();
        var l = cam.leftVector();
        var u = cam.upVector();
        lx = l.x();
        ly = l.y();
        lz = l.z();
        ux = u.x();
        uy = u.y();
        uz = u.z();
    }

    /**
     * Every vertex goes through the pose matrix, so all coordinates passed to the helpers are in
     * the pose's space, usually relative to the camera.
     */
    private static void v(VertexConsumer b, PoseStack.Pose p, float x, float y, float z, int argb) {
        b.addVertex(p, x, y, z).setColor(argb);
    }

    /** A point on a camera-facing circle around (cx,cy,cz). */
    static float px(float cx, float t, float r) {
        // Angle t is measured in the plane of the camera's left and up vectors. At t = 0 the point
        // lies r along left, and at t = π/2 it lies r along up. py and pz are the matching y and z
        // components.
        return cx + (lx * Mth.cos(t) + ux * Mth.sin(t)) * r;
    }

    static float py(float cy, float t, float r) {
        return cy + (ly * Mth.cos(t) + uy * Mth.sin(t)) * r;
    }

    static float pz(float cz, float t, float r) {
        return cz + (lz * Mth.cos(t) + uz * Mth.sin(t)) * r;
    }

    /** A camera-facing disc fan from the centre colour out to the rim colour. */
    static void fan(VertexConsumer b, PoseStack.Pose p, float cx, float cy, float cz,
            float r, int n, int cIn, int rim) {
        // Each of the n wedges is emitted as a quad whose first two vertices are both the centre,
        // which collapses it into a triangle. This lets the fan feed quad-based buffers: n = 20
        // gives 20 wedges and 80 vertices.
        float step = (float) (Math.PI * 2) / n;
        for (int i = 0; i < n; i++) {
            float t0 = i * step;
            float t1 = t0 + step;
            v(b, p, cx, cy, cz, cIn);
            v(b, p, cx, cy, cz, cIn);
            v(b, p, px(cx, t1, r), py(cy, t1, r), pz(cz, t1, r), rim);
            v(b, p, px(cx, t0, r), py(cy, t0, r), pz(cz, t0, r), rim);
        }
    }

    /**
     * A camera-facing annulus; {@code wob} makes the outer edge boil over
     * time {@code t}.
     */
    static void ring(VertexConsumer b, PoseStack.Pose p, float cx, float cy, float cz,
            float ri, float ro, int n, int ci, int co, float wob, float t) {
        // The inner edge stays a true circle of radius ri, and only the outer radius ro is scaled
        // per vertex by wobble.
        float step = (float) (Math.PI * 2) / n;
        for (int i = 0; i < n; i++) {
            float t0 = i * step;
            float t1 = t0 + step;
            // Both ends of a segment are wobbled at their own angles, so neighbouring segments
            // share edge positions and the boiling rim stays closed.
            float o0 = ro * wobble(t0, wob, t);
            float o1 = ro * wobble(t1, wob, t);
            v(b, p, px(cx, t0, ri), py(cy, t0, ri), pz(cz, t0, ri), ci);
            v(b, p, px(cx, t1, ri), py(cy, t1, ri), pz(cz, t1, ri), ci);
            v(b, p, px(cx, t1, o1), py(cy, t1, o1), pz(cz, t1, o1), co);
            v(b, p, px(cx, t0, o0), py(cy, t0, o0), pz(cz, t0, o0), co);
        }
    }

    /**
     * Two sines of different angular frequency, weighted 0.6 and 0.4, keep the factor within 1 ±
     * wob. For example, wob 0.08 keeps the outer radius between 0.92 and 1.08 of ro. With wob
     * exactly 0 the boil time is ignored.
     */
    private static float wobble(float t, float wob, float boil) {
        return wob == 0f ? 1f
                : 1f + wob * (Mth.sin(t * 5f + boil * 0.31f) * 0.6f + Mth.sin(t * 9f - boil * 0.53f) * 0.4f);
    }

    /** A tapered camera-facing spike at circle angle {@code a}, from radius r0 to r1. */
    static void ray(VertexConsumer b, PoseStack.Pose p, float cx, float cy, float cz, float a,
            float r0, float r1, float w0, float w1, int c0, int c1) {
        // The width direction is the circle direction a quarter turn ahead of a, which lies in the
        // view plane and is perpendicular to the spike. The quad is w0 wide at r0 and w1 wide at
        // r1, and either width may be 0 for a point.
        float side = a + Mth.HALF_PI;
        float sx = lx * Mth.cos(side) + ux * Mth.sin(side);
        float sy = ly * Mth.cos(side) + uy * Mth.sin(side);
        float sz = lz * Mth.cos(side) + uz * Mth.sin(side);
        float ax = px(cx, a, r0), ay = py(cy, a, r0), az = pz(cz, a, r0);
        float bx = px(cx, a, r1), by = py(cy, a, r1), bz = pz(cz, a, r1);
        v(b, p, ax - sx * w0, ay - sy * w0, az - sz * w0, c0);
        v(b, p, ax + sx * w0, ay + sy * w0, az + sz * w0, c0);
        v(b, p, bx + sx * w1, by + sy * w1, bz + sz * w1, c1);
        v(b, p, bx - sx * w1, by - sy * w1, bz - sz * w1, c1);
    }

    /** Concentric camera-facing bands: a centre fan, then rings outward. */
    static void bands(VertexConsumer b, PoseStack.Pose p, float cx, float cy, float cz,
            float r, int n, float[] rs, int[] cs) {
        // rs[0] is never read, because the centre fan always spans 0 to rs[1]. rs and cs must be
        // the same length, at least 2. With METEOR_R and radius r this gives a fan to 0.4r, then
        // rings to 0.72r, 0.92r and r.
        fan(b, p, cx, cy, cz, r * rs[1], n, cs[0], cs[1]);
        for (int i = 1; i + 1 < rs.length; i++)
            ring(b, p, cx, cy, cz, r * rs[i], r * rs[i + 1], n, cs[i], cs[i + 1], 0f, 0f);
    }

    /**
     * A quad between two points (relative coords), tapering from {@code w0}
     * to {@code w1}, with its width turned to face the viewer at
     * (camx, camy, camz).
     */
    static void line(VertexConsumer b, PoseStack.Pose p, float ax, float ay, float az,
            float bx, float by, float bz, float w0, float w1, int c0, int c1,
            float camx, float camy, float camz) {
        // The width direction is the cross product of the segment with the vector from the viewer
        // to the segment's midpoint. This keeps the strip broadside to the viewer. Callers whose
        // coordinates are already camera-relative pass the origin as the viewer.
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float mx = (ax + bx) * 0.5f - camx,
                my = (ay + by) * 0.5f - camy,
                mz = (az + bz) * 0.5f - camz;
        // cross(d, toCam) → width direction facing the camera
        float nx = dy * mz - dz * my, ny = dz * mx - dx * mz, nz = dx * my - dy * mx;
        float m = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        if (m < 1e-6f)
            return; // pointed straight at the camera: a point, not a line
        nx /= m;
        ny /= m;
        nz /= m;
        v(b, p, ax - nx * w0, ay - ny * w0, az - nz * w0, c0);
        v(b, p, ax + nx * w0, ay + ny * w0, az + nz * w0, c0);
        v(b, p, bx + nx * w1, by + ny * w1, bz + nz * w1, c1);
        v(b, p, bx - nx * w1, by - ny * w1, bz - nz * w1, c1);
    }

    /**
     * A sharp core strip plus two shoulder strips whose outer edge fades to
     * black, facing the origin (the camera).
     */
    static void softLine(VertexConsumer b, PoseStack.Pose p, float ax, float ay, float az,
            float bx, float by, float bz, float w, float shoulder, int col) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        // Unlike line, the viewer is fixed at the origin here, so coordinates must already be
        // relative to the camera.
        float mx = (ax + bx) * 0.5f, my = (ay + by) * 0.5f, mz = (az + bz) * 0.5f;
        float nx = dy * mz - dz * my, ny = dz * mx - dx * mz, nz = dx * my - dy * mx;
        float m = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        if (m < 1e-6f)
            return;
        nx /= m;
        ny /= m;
        nz /= m;
        // Keeps col's alpha but zeroes its rgb. In the additive glow pass this makes the outer
        // shoulder edge contribute nothing, so it fades smoothly.
        int faded = col & ~0xFFFFFF;
        // The core strip has constant half-width w. The shoulders below run from w out to shoulder
        // on each side, so shoulder must exceed w for them to show.
        line(b, p, ax, ay, az, bx, by, bz, w, w, col, col, 0, 0, 0);
        // s = -1 and s = +1 place one shoulder quad on each side of the core.
        for (int s = -1; s <= 1; s += 2) {
            v(b, p, ax + nx * w * s, ay + ny * w * s, az + nz * w * s, col);
            v(b, p, bx + nx * w * s, by + ny * w * s, bz + nz * w * s, col);
            v(b, p, bx + nx * shoulder * s, by + ny * shoulder * s, bz + nz * shoulder * s, faded);
            v(b, p, ax + nx * shoulder * s, ay + ny * shoulder * s, az + nz * shoulder * s, faded);
        }
    }

    /**
     * A spindle strip between two points: thickness {@code wMid} at
     * parameter {@code t} along the segment, zero at both ends;
     * {@code cedge} at the ends, {@code cmid} at the widest point.
     */
    static void spindle(VertexConsumer b, PoseStack.Pose p, float ax, float ay, float az,
            float bx, float by, float bz, float wMid, float t, int cedge, int cmid,
            float camx, float camy, float camz) {
        // The widest point sits at fraction t along the segment. With t = 0.5, two tapered lines
        // meet in the middle, giving a symmetric diamond-like stroke.
        float mx = ax + (bx - ax) * t;
        float my = ay + (by - ay) * t;
        float mz = az + (bz - az) * t;
        line(b, p, ax, ay, az, mx, my, mz, 0f, wMid, cedge, cmid, camx, camy, camz);
        line(b, p, mx, my, mz, bx, by, bz, wMid, 0f, cmid, cedge, camx, camy, camz);
    }

    static int argb(int rgb, float a) {
        // a is scaled to 0..255 and clamped, and the fraction is truncated: a = 0.5 gives 127.
        // Values outside 0..1 are clamped rather than wrapping into the alpha byte.
        int al = Mth.clamp((int) (a * 255f), 0, 255);
        return (al << 24) | (rgb & 0xFFFFFF);
    }

    /** An additive colour: rgb scaled by {@code k}, full alpha. */
    static int light(int rgb, float k) {
        // Used for the additive passes, where brightness rather than alpha controls fading. For
        // example, light(0xFF6A12, 0.5f) gives channels 127, 53 and 9 with alpha 0xFF, and k = 0
        // gives opaque black, which adds nothing.
        k = Mth.clamp(k, 0f, 1f);
        return 0xFF000000 | (int) (((rgb >> 16) & 0xFF) * k) << 16 | (int) (((rgb >> 8) & 0xFF) * k) << 8
                | (int) ((rgb & 0xFF) * k);
    }

    /**
     * Interpolates each channel separately and returns plain rgb with a zero alpha byte. Callers
     * must pass the result through argb, light or solid, or OR in an alpha as lune does.
     */
    static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | bl;
    }

    /** Integer hash to [0, 1]. */
    static float hash(int n) {
        // Multiply and xor-shift rounds mix the bits, then the low 16 bits are divided by 65535,
        // giving a value in 0..1 inclusive. The same n always returns the same value, which keeps
        // per-index jitter stable from frame to frame.
        n = (n * 0x27d4eb2d);
        n = n ^ (n >>> 15);
        n = n * 0x85ebca6b;
        n = n ^ (n >>> 13);
        return (n & 0xFFFF) / 65535f;
    }

    static float fract(float f) {
        return f - Mth.floor(f);
    }

    static float ease(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** An animation clock (20 units per second) with no level-tick dependency. */
    static float clock() {
        // The remainder wraps the time every 1000 seconds, and dividing by 1e9 then multiplying by
        // 20 turns nanoseconds into units that advance 20 per second. Callers feed this into sines
        // and fract, so the wrap shows only as a single jump.
        return (System.nanoTime() % 1_000_000_000_000L) / 1e9f * 20f;
    }

    /**
     * A cel-shaded ball with an ink outline and, when {@code bloom} is
     * positive, an additive glow disc.
     */
    public static void celOrb(OrderedSubmitNodeCollector out, PoseStack ps,
            float cx, float cy, float cz, float radius, int coat, float bloom) {
        // A radius this small would produce sub-pixel geometry, so nothing is drawn.
        if (radius <= 0.005f)
            return;
        // a 3D orb model takes over when it can
        if (AnimeMoves3D.orb(out, ps, cx, cy, cz, radius, coat))
            return;
        // The lit tone is the coat moved 25% toward white, and the shadow tone is the coat moved
        // 45% toward black. Both are plain rgb and are passed to Toon3D.paint.
        int hi = mix(coat, 0xFFFFFF, 0.25f);
        int lo = mix(coat, 0x000000, 0.45f);
        out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, b) -> {
            Toon3D.begin(pose);
            Toon3D.paint(hi, lo, 0xFFFFFF, -1);
            Toon3D.bands(0.02f, 0.9f, 2f);
            Toon3D.sphere(b, pose, cx, cy, cz, radius, false);
            // ink width grows with the ball's own radius
            Toon3D.ink(Toon3D.inkWidth(cx, cy, cz, 1.2f) + radius * 0.04f);
            // The same sphere is submitted again after ink(...) for the outline. Its width adds 4%
            // of the radius to inkWidth, so a 0.5 radius adds 0.02.
            Toon3D.sphere(b, pose, cx, cy, cz, radius, false);
        });
        // camera-facing glow disc
        if (bloom > 0f)
            FxRender.afterTerrain(out, ps, ADD, (pose, b) -> {
                // basis() runs inside the callback because fan reads the shared camera basis when
                // the geometry is built.
                basis();
                // The disc spans 2.4 radii. Its centre brightness scales with bloom up to 45% of
                // the coat, and its rim is light(coat, 0), which is black and adds nothing under
                // additive blending.
                fan(b, pose, cx, cy, cz, radius * 2.4f, 20, light(coat, 0.45f * bloom), light(coat, 0f));
            });
    }

    /** A Limitless orb, drawn by {@link AnimeLimitless}. */
    public static void limitlessOrb(net.minecraft.client.renderer.SubmitNodeCollector out, PoseStack ps,
            float cx, float cy, float cz, float a, int coat, float t, double camDist) {
        AnimeLimitless.orb(out, ps, cx, cy, cz, a, coat, t, camDist);
    }

    /** A camera-facing quad between two polar points (angle, radius) around the centre. */
    static void arc(VertexConsumer b, PoseStack.Pose p, float ax, float ay, float az,
            float ApCent, float ar, float BpCent, float br, float wA, float wB, int ca, int cb) {
        // The two endpoints are polar points around the centre: ApCent and BpCent are angles, and
        // ar and br are radii, all in the camera plane through px/py/pz.
        float bx0 = px(ax, ApCent, ar), by0 = py(ay, ApCent, ar), bz0 = pz(az, ApCent, ar);
        float bx1 = px(ax, BpCent, br), by1 = py(ay, BpCent, br), bz1 = pz(az, BpCent, br);
        float sx = bx1 - bx0, sy = by1 - by0, sz = bz1 - bz0;
        // side = cross(segment, view axis) → width across the view
        float fx = ly * uz - lz * uy, fy = lz * ux - lx * uz, fz = lx * uy - ly * ux;
        // f = left × up is the view axis. Crossing the segment with it gives a width direction in
        // the view plane, perpendicular to the segment. A zero-length segment leaves m near 0 and
        // is skipped.
        float nx = sy * fz - sz * fy, ny = sz * fx - sx * fz, nz = sx * fy - sy * fx;
        float m = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        if (m < 1e-7f)
            return;
        nx /= m;
        ny /= m;
        nz /= m;
        v(b, p, bx0 - nx * wA, by0 - ny * wA, bz0 - nz * wA, ca);
        v(b, p, bx0 + nx * wA, by0 + ny * wA, bz0 + nz * wA, ca);
        v(b, p, bx1 + nx * wB, by1 + ny * wB, bz1 + nz * wB, cb);
        v(b, p, bx1 - nx * wB, by1 - ny * wB, bz1 - nz * wB, cb);
    }

    /** Culling radius of a Limitless orb of the given kind and size. */
    public static float limitlessRadius(int coat, float a) {
        return switch (coat) {
            // Kind 0 grows 0.06 per unit of a, clamped to 0.16..0.6, so a = 2 gives 0.28. Kind 1
            // clamps to 0.14..0.45. Any other kind is at least 0.5 and otherwise 0.62·a, so a = 2
            // gives 1.24.
            case 0 -> Mth.clamp(0.16f + a * 0.06f, 0.16f, 0.6f);
            case 1 -> Mth.clamp(0.14f + a * 0.05f, 0.14f, 0.45f);
            default -> Math.max(0.5f, a * 0.62f);
        };
    }

    /** A flying crescent blade, drawn by {@link AnimeMoves3D}. */
    public static void crescent(OrderedSubmitNodeCollector out, com.mojang.blaze3d.vertex.PoseStack ps,
            net.minecraft.world.phys.Vec3 fwd, net.minecraft.world.phys.Vec3 cut,
            float radius, int color, float drawn, float thin) {
        AnimeMoves3D.flyingBlade(out, ps, fwd, cut, radius, color, drawn, thin);
    }

    /**
     * A crescent ribbon between an outer arc and an inner edge pushed in by
     * {@code thick} (thickest at the middle), drawn in up to {@code alpha}.
     */
    static void lune(VertexConsumer b, PoseStack.Pose p, float cx, float cy, float cz,
            float fx, float fy, float fz, float ux2, float uy2, float uz2,
            float r, float thick, int steps, float alpha, int rim, int core, float focus) {
        // The arc spans ±1.1 radians around the forward axis f. ux2/uy2/uz2 is the sideways axis
        // the arc opens along.
        float alim = 1.1f;
        // alpha sets how far along the arc is drawn. At 0, sway is -1.1 and every step lands on
        // the same angle, giving zero-area quads. At 0.5, sway is 0 and only the first half is
        // drawn. At 1 the whole arc shows.
        float sway = Mth.lerp(Mth.clamp(alpha, 0f, 1f), -alim, alim);
        float c0 = r * 0.7f; // the arc's centre sits behind the origin
        float pxo = 0, pyo = 0, pzo = 0, pxi = 0, pyi = 0, pzi = 0;
        int pcol = rim;
        for (int i = 0; i <= steps; i++) {
            // steps must be positive, because it divides here. Both callers in this class pass 14.
            float nf = (float) i / steps;
            float ang = Mth.lerp(nf, -alim, sway);
            float w = Mth.cos(ang / alim * (Mth.PI / 2f)); // 0 at ends, 1 at the mid
            // The forward offset is largest at the middle. With focus 0 and ang = 0 it is 0.3r,
            // and at ang = ±1.1 it is about -0.25r, so the tips trail behind the centre. focus
            // pushes the whole arc forward by focus·r.
            float d0 = r * Mth.cos(ang) - c0 + focus * r;
            float y0 = r * Mth.sin(ang);
            float ox = cx + fx * d0 + ux2 * y0, oy = cy + fy * d0 + uy2 * y0, oz = cz + fz * d0
                    + uz2 * y0;
            // The inner edge moves back by thick·w. Since w is zero at the tips, the ribbon
            // pinches to a point at both ends and is thickest at the middle.
            float d1 = d0 - thick * w;
            float ix = cx + fx * d1 + ux2 * y0, iy = cy + fy * d1 + uy2 * y0, iz = cz + fz * d1 + uz2 * y0;
            int col = mix(rim, core, w);
            // mix drops alpha, so it is rebuilt here: alpha runs from rim's toward core's as w
            // rises, and never drops below rim's alpha.
            col |= Math.max(rim >>> 24, (int) Mth.lerp(w, rim >>> 24, core >>> 24)) << 24;
            // Each quad joins the previous step's outer and inner points to this step's, so step 0
            // only seeds the previous values.
            if (i > 0) {
                v(b, p, pxi, pyi, pzi, pcol);
                v(b, p, pxo, pyo, pzo, pcol);
                v(b, p, ox, oy, oz, col);
                v(b, p, ix, iy, iz, col);
            }
            pxo = ox;
            pyo = oy;
            pzo = oz;
            pxi = ix;
            pyi = iy;
            pzi = iz;
            pcol = col;
        }
    }

    /**
     * A flame arrow: six flickering tongues trailing back from the head plus
     * three layered spindle bodies.
     */
    public static void flameArrow(OrderedSubmitNodeCollector out, PoseStack ps,
            net.minecraft.world.phys.Vec3 fwd, float len, float size, int coat, float t, net.minecraft.world.phys.Vec3 cam) {
        float dx = (float) fwd.x, dy = (float) fwd.y, dz = (float) fwd.z;
        // Scaling the camera direction by 50 turns it into a distant viewer point for line,
        // spindle and tongue, which measure their facing from the segment midpoint to that point.
        float vx = (float) cam.x * 50f, vy = (float) cam.y * 50f, vz = (float) cam.z * 50f;
        float tf = t;
        int core = mix(coat, 0xFFC83A, 0.55f);
        int foot = mix(coat, 0xC81E08, 0.50f);
        FxRender.afterTerrain(out, ps, ALPHA, (pose, b) -> {
            // size axis = fire axis × toward-camera
            float sx = dy * vz - dz * vy, sy = dz * vx - dx * vz, sz = dx * vy - dy * vx;
            float sm = Mth.sqrt(sx * sx + sy * sy + sz * sz);
            // If the arrow points straight along the camera direction, the cross product vanishes.
            // It is then left unnormalised, near zero, so the tongues lose their sideways spread
            // instead of dividing by zero.
            if (sm > 1e-5f) {
                sx /= sm;
                sy /= sm;
                sz /= sm;
            }
            for (int n = 0; n < 6; n++) {
                // Each tongue gets its own phase, offset by 1.7 per index, so the six do not
                // flicker in step.
                float ph = tf * 0.9f + n * 1.7f;
                // hash(n) varies lengths per tongue and the sine breathes them over time, keeping
                // each between 0.6 and 1.6 times len.
                float lj = len * (0.8f + 0.6f * hash(n) + 0.2f * Mth.sin(ph));
                float off = size * 1.5f * Mth.sin(ph * 1.3f + n);
                // Every tongue starts slightly ahead of the origin, at 0.1·len along fwd, and
                // trails backward to its own swaying tip.
                float ax = dx * len * 0.1f, ay = dy * len * 0.1f, az = dz * len * 0.1f;
                float bx = -dx * lj + sx * off, by = -dy * lj + sy * off, bz = -dz * lj + sz * off;
                tongue(b, pose, ax, ay, az, bx, by, bz, size * (0.6f + 0.3f * hash(n + 9)), foot, coat, vx, vy, vz);
            }
            // Three spindles are drawn, each shorter and thinner than the last: a coat-coloured
            // body, a core tint, then a near-white centre. Each fades to zero alpha at the ends
            // and peaks past the middle, from t = 0.68 to 0.72. Later draws sit on top of earlier
            // ones in this translucent pass.
            spindle(b, pose, -dx * len * 1.0f, -dy * len * 1.0f, -dz * len * 1.0f, dx * len * 0.55f, dy * len * 0.55f, dz * len * 0.55f, size * 1.1f, 0.68f, argb(foot, 0f), argb(coat, 0.95f), vx, vy, vz);
            spindle(b, pose, -dx * len * 0.65f, -dy * len * 0.65f, -dz * len * 0.65f, dx * len * 0.56f, dy * len * 0.56f, dz * len * 0.56f, size * 0.7f, 0.7f, argb(core, 0f), argb(core, 1f), vx, vy, vz);
            spindle(b, pose, -dx * len * 0.35f, -dy * len * 0.35f, -dz * len * 0.35f, dx * len * 0.57f, dy * len * 0.57f, dz * len * 0.57f, size * 0.32f, 0.72f, argb(0xFFFBEA, 0.60f), argb(0xFFFFFF, 1f), vx, vy, vz);
        });
    }

    /**
     * One tapered flame tongue: a {@code body} stroke fading to the
     * {@code rim} tip, with a brighter heart inside.
     */
    static void tongue(VertexConsumer b, PoseStack.Pose p,
            float ax, float ay, float az, float bx, float by, float bz, float w,
            int rim, int body, float vx, float vy, float vz) {
        // The split point sits 30% along the tongue. The base widens from 0.3·w to w, and the rest
        // tapers to a point while fading from body to a fully transparent rim.
        float mx = ax + (bx - ax) * 0.3f, my = ay + (by - ay) * 0.3f, mz = az + (bz - az) * 0.3f;
        line(b, p, ax, ay, az, mx, my, mz, w * 0.3f, w, argb(body, 0.95f), argb(body, 0.95f), vx, vy, vz);
        line(b, p, mx, my, mz, bx, by, bz, w, 0, argb(body, 0.95f), argb(rim, 0f), vx, vy, vz);
        int heart = mix(body, 0xFFC83A, 0.60f);
        float hx = ax + (bx - ax) * 0.55f, hy = ay + (by - ay) * 0.55f, hz = az + (bz - az) * 0.55f;
        // The heart uses body moved 60% toward a warm tone. It runs from the base to 55% along, at
        // half the body width, and fades to 20% alpha.
        line(b, p, ax, ay, az, mx, my, mz, w * 0.15f, w * 0.5f, argb(heart, 1f), argb(heart, 1f), vx, vy, vz);
        line(b, p, mx, my, mz, hx, hy, hz, w * 0.50f, 0, argb(heart, 1f), argb(heart, 0.20f), vx, vy, vz);
    }

    /** A flying nail, drawn by {@link AnimeMoves3D}. */
    public static void nail(OrderedSubmitNodeCollector out, PoseStack ps,
            net.minecraft.world.phys.Vec3 fwd, int coat, net.minecraft.world.phys.Vec3 toCam) {
        AnimeMoves3D.flyingNail(out, ps,  fwd, coat);
    }

    /** A slash plane: an additive glow spine with a thin white core. */
    public static void plane(OrderedSubmitNodeCollector out, PoseStack ps,
            net.minecraft.world.phys.Vec3 longAxis, float half, int coat, net.minecraft.world.phys.Vec3 toCam) {
        float hx = (float) longAxis.x * half, hy = (float) longAxis.y * half, hz = (float) longAxis.z * half;
        // As in flameArrow, the camera direction times 50 stands in for the viewer point used to
        // face the strips.
        float vx = (float) toCam.x * 50f, vy = (float) toCam.y * 50f, vz = (float) toCam.z * 50f;
        FxRender.afterTerrain(out, ps, ADD, (pose, b) -> {
            // The glow width is the larger of 0.08 and 3% of half, and the core is the larger of
            // 0.02 and 0.6% of half. So half = 5 gives a 0.15 glow around a 0.03 core, and short
            // planes keep a visible minimum.
            spindle(b, pose, -hx, -hy, -hz, hx, hy, hz, Math.max(0.08f, half * 0.03f), 0.5f, light(coat, 0f), light(coat, 0.9f), vx, vy, vz);
        });
        FxRender.afterTerrain(out, ps, ALPHA, (pose, b) -> {
            spindle(b, pose, -hx, -hy, -hz, hx, hy, hz, Math.max(0.02f, half * 0.006f), 0.5f, argb(0xFFFFFF, 0.9f), argb(0xFFFFFF, 1f), vx, vy, vz);
        });
    }

    /**
     * A cel beam from {@code from} to {@code to}: a translucent body plus an
     * additive glow, both fading with {@code alpha}.
     */
    public static void beam(OrderedSubmitNodeCollector out, com.mojang.blaze3d.vertex.PoseStack ps,
            net.minecraft.world.phys.Vec3 camera, net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, float width,
            int coat, float t, float alpha) {
        // Nothing is drawn for near-zero width or alpha, or when the endpoints are under 0.05
        // apart, since 0.05² is 0.0025.
        if (width <= 0.01f || alpha <= 0.01f || from.distanceToSqr(to) < 0.0025)
            return;
        // Subtracting the camera in double before casting to float keeps precision when the beam
        // is far from the world origin. This also places the viewer at the origin, which line and
        // softLine rely on.
        net.minecraft.world.phys.Vec3 s = from.subtract(camera), e = to.subtract(camera);
        float sx = (float) s.x, sy = (float) s.y, sz = (float) s.z, ex = (float) e.x, ey = (float) e.y, ez = (float) e.z;
        // Each callback refreshes the basis because the end-cap fans read it.
        FxRender.afterTerrain(out, ps, ALPHA, (p, b) -> { basis(); beamAlpha(b, p, sx, sy, sz, ex, ey, ez, width, coat, alpha); });
        FxRender.afterTerrain(out, ps, ADD, (p, b) -> { basis(); beamGlow(b, p, sx, sy, sz, ex, ey, ez, width, coat, t, alpha); });
    }

    /** The beam's translucent body, fading with {@code alpha}: a dark edge,
     *  a coat-coloured body and a white core. */
    static void beamAlpha(VertexConsumer buf, PoseStack.Pose p, float sx, float sy, float sz,
            float ex, float ey, float ez, float width, int coat, float alpha) {
        // A fading beam also thins, to 35% of its width at alpha 0. At alpha 0.5 it is 0.675 of
        // the width.
        float w = width * (0.35f + 0.65f * alpha);
        int belly = mix(coat, 0xFFFFFF, 0.25f);
        // Three layers are drawn in order: a dark edge at full width, a body 86% wide lifted 25%
        // toward white, and a white core 34% wide. Each later layer covers the middle of the
        // earlier one.
        line(buf, p, sx, sy, sz, ex, ey, ez, w, w, argb(0x23212A, alpha), argb(0x23212A, alpha), 0, 0, 0);
        // The fans give the far end a rounded cap in the same colour as the strip just drawn.
        fan(buf, p, ex, ey, ez, w, 14, argb(0x23212A, alpha), argb(0x23212A, alpha));
        line(buf, p, sx, sy, sz, ex, ey, ez, w * 0.86f, w * 0.86f, argb(belly, alpha), argb(belly, alpha), 0, 0, 0);
        fan(buf, p, ex, ey, ez, w * 0.86f, 14, argb(belly, alpha), argb(belly, alpha));
        line(buf, p, sx, sy, sz, ex, ey, ez, w * 0.34f, w * 0.34f, argb(0xFFFFFF, alpha), argb(0xFFFFFF, alpha), 0, 0, 0);
        fan(buf, p, ex, ey, ez, w * 0.34f, 12, argb(0xFFFFFF, alpha), argb(0xFFFFFF, alpha));
    }

    /** The beam's additive glow: a soft line, flares at both ends and three
     *  strands spiralling along it. */
    static void beamGlow(VertexConsumer buf, PoseStack.Pose p, float sx, float sy, float sz,
            float ex, float ey, float ez, float width, int coat, float t, float alpha) {
        float w = width * (0.35f + 0.65f * alpha);
        float dx = ex - sx, dy = ey - sy, dz = ez - sz;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 0.05f)
            return;
        // These ux/uy/uz are locals that shadow the camera up-vector fields inside this method
        // only. fan and softLine still read the static camera basis.
        float fx = dx / len, fy = dy / len, fz = dz / len;
        float ux, uy, uz;
        // The perpendicular comes from crossing with the world up axis unless the beam is within
        // about 18° of vertical. In that case it comes from crossing with the x axis, which avoids
        // a near-zero vector.
        if (Math.abs(fy) < 0.95f) {
            ux = -fz;
            uy = 0;
            uz = fx;
        } else {
            ux = 0;
            uy = fz;
            uz = -fy;
        }
        float um = Mth.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= um;
        uy /= um;
        uz /= um;
        // v = f × u completes an orthonormal frame around the beam, in which the strands orbit.
        float vx = fy * uz - fz * uy, vy = fz * ux - fx * uz, vz = fx * uy - fy * ux;
        // The soft strip's shoulder reaches 2.6·w, and its outer edge fades to black under
        // additive blending.
        softLine(buf, p, sx, sy, sz, ex, ey, ez, w * 0.9f, w * 2.6f, light(coat, 0.5f * alpha));
        fan(buf, p, sx, sy, sz, w * 2.2f, 18, light(0xFFFFFF, 0.8f * alpha), light(coat, 0f));
        // The far-end flare breathes between 85% and 100% of its size.
        float flicker = 0.85f + 0.15f * Mth.sin(t * 2.3f);
        fan(buf, p, ex, ey, ez, w * 3.2f * flicker, 18, light(mix(coat, 0xFFFFFF, 0.5f), 0.8f * alpha), light(coat, 0f));
        // Strand resolution follows beam length, 1.5 segments per unit and clamped to 6..60. A
        // length of 10 gives 15 segments, and a length of 2 gives 6.
        int steps = Mth.clamp((int) (len * 1.5f), 6, 60);
        int strand = light(mix(coat, 0xFFFFFF, 0.6f), 0.7f * alpha);
        for (int c = 0; c < 3; c++) {
            float lpx = 0, lpy = 0, lpz = 0;
            for (int i = 0; i <= steps; i++) {
                float f = (float) i / steps;
                float d = f * len;
                // The angle turns 1.4 radians per unit of length and drifts over time. The three
                // strands are spaced a third of a turn apart.
                float ang = d * 1.4f - t * 0.9f + c * Mth.TWO_PI / 3f;
                float r = w * 1.25f;
                float cxo = Mth.cos(ang) * r, cyo = Mth.sin(ang) * r;
                float wx = sx + fx * d + ux * cxo + vx * cyo;
                float wy = sy + fy * d + uy * cxo + vy * cyo;
                float wz = sz + fz * d + uz * cxo + vz * cyo;
                // Each strand is a chain of thin constant-width segments between consecutive
                // points, so the first point only seeds the chain.
                if (i > 0)
                    line(buf, p, lpx, lpy, lpz, wx, wy, wz, w * 0.07f, w * 0.07f, strand, strand, 0, 0, 0);
                lpx = wx;
                lpy = wy;
                lpz = wz;
            }
        }
    }

    /** A beam moment, drawn by {@link AnimeBeam3D}. */
    public static void beamMoment(Vec3 from, Vec3 to, int color, float width, int lifeTicks) {
        AnimeBeam3D.moment(from, to, color, width, lifeTicks);
    }

    /** A row of {@code n} flame tongues rising from (x,y,z), spread along the camera's left axis. */
    static void tongues(VertexConsumer b, PoseStack.Pose p, float x, float y, float z, float h, float w, int n,
            float time, int seed, int color) {
        for (int i = 0; i < n; i++) {
            // Each tongue's phase is randomised per seed and index, so a row of tongues never
            // flickers in unison.
            float ph = time * 0.45f + hash(seed + i) * 6.28f;
            float hh = h * (0.55f + 0.45f * hash(seed + i * 3)) * (0.85f + 0.15f * Mth.sin(ph * 2.3f));
            // Bases spread over about ±1.1·w along the camera's left axis, so the row always spans
            // across the screen.
            float off = (hash(seed + i * 5) - 0.5f) * w * 2.2f;
            float sway = Mth.sin(ph) * w * 0.9f;
            float bx = x + lx * off, by = y + ly * off, bz = z + lz * off;
            // The base starts 0.1·h below y and the tip rises straight up in world y by hh,
            // swaying sideways. The viewer is the origin, so coordinates must be camera-relative.
            tongue(b, p, bx, by - h * 0.1f, bz, bx + lx * sway, by + hh, bz + lz * sway,
                    w * (0.8f + 0.4f * hash(seed + i * 7)), 0xC81E08, color, 0, 0, 0);
        }
    }

    /** A charging orb that grows with {@code prog}, with sparks streaming into it. */
    public static void graniteCharge(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 cam, Vec3 at, float prog,
            boolean fp, float time) {
        Vec3 r = at.subtract(cam);
        float x = (float) r.x, y = (float) r.y, z = (float) r.z;
        // The radius eases from 0.08 to 0.30 as prog goes 0 to 1, pulses by ±6%, and is cut to 35%
        // when fp is set. Full charge with fp set gives 0.105.
        float rad = (0.08f + 0.22f * ease(prog)) * (fp ? 0.35f : 1f) * (1f + 0.06f * Mth.sin(time * 1.6f));
        celOrb(out, ps, x, y, z, rad, 0x2F7BFF, 1f);
        FxRender.afterTerrain(out, ps, ADD, (pose, b) -> {
            basis();
            for (int i = 0; i < 12; i++) {
                // Each spark loops through f from 0 to 1, offset by hash(i). That lets the twelve
                // arrive at different moments.
                float f = fract(time * 0.07f + hash(i));
                float ang = hash(i + 40) * Mth.TWO_PI;
                // f² makes a spark start at 6 orb radii and accelerate inward to 1.1 radii.
                float rr = Mth.lerp(f * f, rad * 6f, rad * 1.1f);
                // Each streak trails outward from its head by rad·(1.5 - f), so it shortens as it
                // closes in. It brightens toward its inner end as f grows.
                ray(b, pose, x, y, z, ang, rr + rad * (1.5f - f), rr, rad * 0.05f, rad * 0.12f, light(0x2F7BFF, 0f),
                        light(0xA1C4FF, 0.9f * f));
            }
        });
    }

    /**
     * Band radii and colours for the meteor ball. solid gives each colour full alpha for the
     * opaque pass.
     */
    private static final float[] METEOR_R = { 0.0f, 0.4f, 0.72f, 0.92f, 1.0f };
    private static final int[] METEOR_C = { solid(0xFFF0A0), solid(0xFFB040), solid(0xF06018), solid(0xA82A0C),
            solid(0x3A120A) };

    /** A meteor: banded opaque ball with dark craters, a fiery glow, a tail and flickering rays. */
    public static void meteor(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 cam, Vec3 pos, Vec3 dir, float r,
            float time) {
        Vec3 rel = pos.subtract(cam);
        float x = (float) rel.x, y = (float) rel.y, z = (float) rel.z;
        float dist = (float) rel.length();
        // Skipped when the camera is within 1.2 radii of the centre, where the flat camera-facing
        // disc would fill the view.
        if (dist < r * 1.2f)
            return;
        // craters pulled slightly toward the camera so they sit on the ball
        float pull = 1f - Math.min(0.02f, r * 0.02f / dist);
        // The tail point sits 7·r behind the ball along dir, which is seven radii when dir has
        // unit length.
        Vec3 tail = rel.subtract(dir.scale(r * 7f));
        float tx = (float) tail.x, ty = (float) tail.y, tz = (float) tail.z;
        out.submitCustomGeometry(ps, OPAQUE, (pose, b) -> {
            basis();
            // The opaque ball is made of concentric bands, followed by an INK outline from r to
            // 1.04r.
            bands(b, pose, x, y, z, r, 28, METEOR_R, METEOR_C);
            ring(b, pose, x, y, z, r, r * 1.04f, 28, INK, INK, 0f, 0f);
            for (int i = 0; i < 6; i++) {
                // Crater positions are seeded per index and slowly rotate with time. Their centres
                // are scaled by pull toward the camera: with r = 1 at distance 10, pull is 0.998.
                float a = hash(i * 7) * Mth.TWO_PI + time * 0.01f;
                float d = r * (0.25f + 0.55f * hash(i * 13));
                fan(b, pose, px(x, a, d) * pull, py(y, a, d) * pull, pz(z, a, d) * pull,
                        r * (0.12f + 0.12f * hash(i * 3)), 8, solid(0x2A1410), solid(0x4A1C0E));
            }
        });
        FxRender.afterTerrain(out, ps, ADD, (pose, b) -> {
            basis();
            fan(b, pose, x, y, z, r * 2.2f, 28, light(0xFF6A12, 0.7f), light(0xC81E08, 0f));
            // The tail strip is zero-wide and black at its end, widening to 1.5r at the ball.
            line(b, pose, tx, ty, tz, x, y, z, 0f, r * 1.5f, light(0xC81E08, 0f), light(0xFF6A12, 0.35f), 0, 0, 0);
            // Ray jitter is reselected each time frame increments. With the clock at 20 units per
            // second that happens every 0.1 s, giving a stepped flicker.
            int frame = (int) (time * 0.5f);
            for (int i = 0; i < 14; i++) {
                float a = (i + hash(i + frame)) * Mth.TWO_PI / 14f;
                ray(b, pose, x, y, z, a, r * 0.9f, r * (1.25f + 0.4f * hash(i * 5 + frame)), r * 0.12f, 0f,
                        light(0xFFC83A, 0.8f), light(0xFF6A12, 0f));
            }
        });
    }

    /**
     * Whether this payload's particle is dropped: anime hint 1 with its
     * category enabled.
     */
    public static boolean dropped(FxPayload p) {
        // Hint 1 means the particle is replaced by nothing. This holds only while its category's
        // anime style is on, and other hints are not dropped here.
        return p.particle() instanceof FxOptions o
                && o.animeHint() == 1 && AnimeStyle.on(category(o));
    }

    /**
     * Routes a payload to its anime form by pattern and animeHint; returns
     * true when the payload was taken here.
     */
    public static boolean intercept(FxPayload p) {
        // Cue payloads are always consumed, even when techniques are off or the point is not near.
        // In that case nothing is drawn and the normal particle is still suppressed.
        if (p.pattern() == 290) { // anime cue payloads
            if (on() && p.particle() instanceof FxOptions o && Emit.near(p.a()))
                AnimeCues.cue(p.count(), p.a(), p.b(), p.size(), o.color(), o.life(), p.speed());
            return true;
        }
        // The payload is left to the normal path if it carries no FxOptions, has hint 0, its
        // category is off, CeVision.shows rejects it, or CeVision.grey() is true.
        if (!(p.particle() instanceof FxOptions o) || o.animeHint() == 0
                || !(AnimeStyle.on(category(o)) && CeVision.shows(o)) || CeVision.grey())
            return false;
        net.minecraft.world.phys.Vec3 a = p.a();
        // near decides whether anything is drawn. Cases that pass the gate still return true when
        // not near, so the payload counts as handled either way.
        boolean near = Emit.near(a);
        switch (o.animeHint()) {
            case 1 -> {
                // only the particle is dropped
            }
            // A zero axis falls back to the unit x vector without scaling. Otherwise the axis is
            // normalised and scaled by size, so the cut runs 2·size long, centred on a.
            case 2, 3 -> {
                // a cut along the axis; hint 3 flashes
                net.minecraft.world.phys.Vec3 axis = o.axis().lengthSqr() < 1e-6
                        ? new net.minecraft.world.phys.Vec3(1, 0, 0)
                        : o.axis().normalize().scale(o.size());
                if (near)
                    AnimeTechFx.cut(a.subtract(axis), a.add(axis), o.life(), o.animeHint() == 3);
            }
            case 4 -> {
                // a crescent: b() is forward times length, speed() the roll in degrees
                Vec3 fwdLen = p.b();
                double length = fwdLen.length();
                if (!(length < 0.001) && near) {
                    Vec3 fwd = fwdLen.scale(1.0 / length);
                    // side is fwd crossed with world up. For a vertical fwd this is near zero and
                    // falls back to the x axis.
                    Vec3 side = fwd.cross(new Vec3(0, 1, 0));
                    if (side.lengthSqr() < 0.0001)
                        side = new Vec3(1, 0, 0);
                    side = side.normalize();
                    // up completes the frame, so the cut plane's normal can be rotated around fwd.
                    Vec3 up = side.cross(fwd).normalize();
                    // Roll rotates the normal from side toward up. For example, speed 90 gives a
                    // normal equal to up.
                    double roll = Math.toRadians(p.speed());
                    crescentMoment(a, fwd, side.scale(Math.cos(roll)).add(up.scale(Math.sin(roll))),
                            (float) length, CRIMSON, Math.max(5, p.count() + 2));
                }
            }
            case 5 -> {
                // Hint 5 is taken only for pattern 13 glow emits. Any other emit with hint 5 goes
                // back to the normal path.
                if (p.pattern() == 13 && o.kind() == FxKind.GLOW) {
                    if (near)
                        infinityLens(a, Math.max(0.40f, o.size2() / 0.8f));
                } else
                    return false;
            }
            case 6 -> {
                // For example, size2 = 1.3 gives a pool of radius 1.1.
                if (near)
                    inkPool(a, o.size2() / 1.3f * 1.1f, o.life());
            }
            case 7 -> {
                // The pool takes 90% of rr. The swirl floats 0.3 above it with 1.3·rr radius and
                // lives at least 12 ticks.
                float rr = o.size2() / 1.15f;
                if (near) {
                    inkPool(a, rr * 0.9f, o.life());
                    swirl(a.add(0, 0.3, 0), CURSE_RIM, rr * 1.3f, Math.max(12, o.life()));
                }
            }
            case 8 -> {
                // The ZERO normal makes the ripple flat-camera-facing in any flatRing-style
                // drawing, and the size is at least 0.5.
                if (near)
                    ripple(a, net.minecraft.world.phys.Vec3.ZERO, Math.max(0.5f, o.size2() * 2.0f), SPEECH_VIOLET);
            }
            case 9 -> {
                // The radius is 1.6 times size2, with a floor of 0.5, and life is at least 8
                // ticks.
                if (near)
                    shock(a, BOOGIE_GOLD, Math.max(0.5f, o.size2() * 1.6f), Math.max(8, o.life()));
            }
            default -> {
                return false;
            }
        }
        // Every hint that reaches here, including hint 1, which draws nothing, is reported as
        // handled.
        return true;
    }

    /**
     * A domain sign: dark spiral arms converging on the hands, a dark pool at
     * the feet and accent rays drawn inward.
     */
    public static void domainSign(OrderedSubmitNodeCollector out, PoseStack ps,
            net.minecraft.world.phys.Vec3 hand, net.minecraft.world.phys.Vec3 ground, float size, int boundary, float t, int n) {
        float hx = (float) hand.x, hy = (float) hand.y, hz = (float) hand.z;
        float alpha = Math.min(1f, size * 2.2f); // fades in over the first part of the charge
        float rr = 1.8f - 0.6f * size; // shrinks from 1.8 to 1.2
        FxRender.afterTerrain(out, ps, ALPHA, (p, b) -> {
            basis();
            // dark spiral arms, slowly turning
            for (int k = 0; k < 7; k++) {
                // Seven arms are spaced evenly and turn slowly backward over time.
                float a = k * Mth.TWO_PI / 7f - t * 0.12f;
                // x0 and y0 hold the previous polar point, an angle and a radius, because arc
                // takes polar endpoints rather than coordinates.
                float x0 = a, y0 = rr;
                for (int step = 1; step <= 9; step++) {
                    float s = step / 9f;
                    // Each arm spirals from radius rr down to 0.06, turning 2.4 radians over its
                    // nine segments.
                    float rs = rr * (1f - s) + 0.06f;
                    float as = a + s * 2.4f;
                    // Each segment has constant width, from about 0.064 at the outside down to
                    // 0.02 at the centre. It fades from 20% to 90% of alpha along its own length,
                    // giving the arm a streaked look.
                    arc(b, p, hx, hy, hz, x0, y0, as, rs, 0.020f + 0.05f * (1f - s), 0.020f + 0.05f * (1f - s),
                            argb(0x07050C, 0.20f * alpha), argb(0x07050C, 0.9f * alpha));
                    x0 = as;
                    y0 = rs;
                }
            }
            // The dark core at the hands grows from 0.12 to 0.24 as size goes 0 to 1.
            fan(b, p, hx, hy, hz, 0.12f + 0.12f * size, 14, argb(0x07050C, alpha), argb(0x07050C, alpha));
            // ground pool at the feet
            float gx = (float) ground.x, gy = (float) ground.y + 0.03f, gz = (float) ground.z;
            // The ground pool widens from 0.4 to 2.0 as size goes 0 to 1. flatPool lifts it
            // another 0.02 above the 0.03 offset.
            float sr = 0.4f + 1.6f * size;
            flatPool(b, p, gx, gy, gz, sr, argb(0x07050C, 0.9f * alpha), argb(0x1A0E2A, 0.5f * alpha), n, t);
        });
        FxRender.afterTerrain(out, ps, ADD, (p, b) -> {
            basis();
            for (int k = 0; k < 6; k++) {
                // Each accent ray loops inward on its own phase from hash(n+k), with a direction
                // from hash(n·3+k).
                float s = fract(t * 0.05f + hash(n + k)), a = hash(n * 3 + k) * Mth.TWO_PI;
                // The rays have a fixed length of 0.15 and slide from near 0.9·rr toward the
                // hands. They are bright at the inner end in the boundary colour, scaled by size.
                ray(b, p, hx, hy, hz, a, rr * (1f - s) * 0.9f + 0.2f, rr * (1f - s) * 0.9f + 0.05f, 0.010f,
                        0.030f, light(boundary, 0f), light(boundary, 0.7f * size));
            }
        });
    }

    /** Draws an ink pool for this frame. */
    public static void inkPoolNow(com.mojang.blaze3d.vertex.PoseStack ps, SubmitNodeCollector out,
            float cx, float cy, float cz, float radius, float intensity, long seed) {
        // Near-invisible or tiny pools are skipped.
        if (intensity <= 0.01f || radius <= 0.05f)
            return;
        // The seed is truncated to an int for flatPool's lobe phase.
        int n = (int) seed;
        // The wall clock drives the lobe motion, because this draw has no level tick to read.
        float t = clock();
        FxRender.afterTerrain(out, ps, ALPHA, (pose, b) -> flatPool(b, pose, cx, cy, cz, radius, argb(0x07050C, intensity), argb(0x1A0E2A, intensity * 0.6f), n, t));
    }

    public static int live() {
        // The number of moments currently kept, including any whose life has ended but that submit
        // has not yet removed.
        return LIVE.size();
    }

    /** Moment kinds. */
    static final int RED_BURST = 0, BLUE_FOLD = 1, PURPLE_BURST = 2,
            FLASH = 3, CUT = 4, CRESCENT = 5, RIPPLE = 6, INK_POOL = 7,
            SWIRL = 8, SHOCK = 9, BEAM = 10, INF_LENS = 11;

    /** Band radii for blast discs. */
    private static final float[] BLAST_R = { 0.0f, 0.32f, 0.60f, 0.86f, 1.0f };

    /**
     * Forces full alpha onto a plain rgb colour.
     */
    static int solid(int rgb) {
        return 0xFF000000 | rgb;
    }

    /** Like {@link #bands}, with the outermost ring boiling over time {@code ghost}. */
    static void bandsAlpha(VertexConsumer b, PoseStack.Pose p, float cx, float cy, float cz,
            float r, int n, float[] rs, int[] cs, float ghost) {
        // Identical to bands except for the wobble: only the last ring, where i + 2 equals
        // rs.length, gets a 0.08 boil driven by ghost.
        fan(b, p, cx, cy, cz, r * rs[1], n, cs[0], cs[1]);
        for (int i = 1; i + 1 < rs.length; i++)
            ring(b, p, cx, cy, cz, r * rs[i], r * rs[i + 1], n, cs[i], cs[i + 1],
                    i + 2 == rs.length ? 0.08f : 0f, ghost);
    }

    /** One live moment. */
    static final class Fx {
        /**
         * kind selects the branch in glowPass and alphaPass. color is plain rgb, and seed is
         * unique per moment for jitter.
         */
        int kind, color, seed;
        /**
         * x/y/z is the anchor. b is the second end point for CUT and BEAM, the forward axis for
         * CRESCENT and the plane normal for RIPPLE. c is the side axis for CRESCENT and the
         * Infinity centre for INF_LENS.
         */
        double x, y, z, bx, by, bz, cx, cy, cz;
        /**
         * life is in seconds, converted from ticks in add.
         */
        float size, life;

        /**
         * The System.nanoTime value at start, from which submitBody derives each moment's
         * progress.
         */
        long born;
    }

    /**
     * Moments still being drawn, oldest first, because add appends.
     */
    private static final java.util.ArrayList<Fx> LIVE = new java.util.ArrayList<>();
    /**
     * Expired Fx objects kept for reuse, so starting a moment does not allocate once the pool has
     * filled.
     */
    private static final java.util.ArrayList<Fx> FREE = new java.util.ArrayList<>();
    /**
     * Cap on live moments. When it is reached and FREE is empty, the oldest live moment is taken
     * over by the new one.
     */
    private static final int MAX = 96;
    /**
     * Incremented for every moment to give each a distinct seed.
     */
    private static int seq;
    /** Moments started in total, and drawn in the last frame. */
    public static int started, drawn;

    private static final int CURSE_RIM = 0x9A72C8, SPEECH_VIOLET = 0x7A5AAA,
            BOOGIE_GOLD = 0xE8C070, INF = 0x9FE3FF;

    private static Fx add(int kind, net.minecraft.world.phys.Vec3 p, int color, float size, float life) {
        // A pooled object is reused first. If none is free and 96 are live, the oldest live moment
        // is recycled, so it disappears early. Only below the cap is a new Fx created.
        Fx f = FREE.isEmpty() ? LIVE.size() >= MAX ? LIVE.removeFirst() : new Fx()
                : FREE.removeLast();
        f.kind = kind;
        f.x = p.x;
        f.y = p.y;
        f.z = p.z;
        // A reused object may still hold another kind's end point or axis. Zeroing them also means
        // flatRing sees no normal unless a caller sets one.
        f.bx = f.by = f.bz = f.cx = f.cy = f.cz = 0;
        f.color = color;
        f.size = size;
        // Ticks are converted to seconds at 20 per second, with a 0.05 s floor. For example, 16
        // ticks gives 0.8 s.
        f.life = Math.max(0.05f, life / 20f);
        f.born = System.nanoTime();
        // Callers receive the moment back and may fill bx..cz after this, as infinityLens does.
        f.seed = ++seq;
        LIVE.add(f);
        started++;
        return f;
    }

    /**
     * Starts a Limitless burst moment; the colour picks red, blue, purple or a
     * plain flash.
     */
    public static void limitlessBurst(net.minecraft.world.phys.Vec3 p, int color, float size, int life) {
        // Only an exact colour match selects a special kind. Any other colour becomes FLASH and
        // keeps its value, which the FLASH glow uses for its disc.
        int kind = color == 0xFF2A2A ? RED_BURST : color == 0x2D6BFF ? BLUE_FOLD
                : color == 0x9B30FF ? PURPLE_BURST : FLASH;
        // A life under 8 ticks is raised to 8, so every burst lasts at least 0.4 s.
        add(kind, p, color, size, Math.max(8, life));
        if (kind == RED_BURST)
            AnimeLimitless.pulse(p);
    }

    public static void cut(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b, int life, boolean crack) {
        AnimeMoves3D.cut(a, b, life, crack);
    }

    public static void crescentMoment(net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 dir, net.minecraft.world.phys.Vec3 normal, float size, int color, int life) {
        AnimeMoves3D.crescent(at, dir, normal, size, color, life);
    }

    public static void ripple(net.minecraft.world.phys.Vec3 center, net.minecraft.world.phys.Vec3 normal, float size, int color) {
        AnimeMoves3D.ripple(center, normal, size, color);
    }

    /**
     * An infinity lens moment at {@code eye}, reaching toward the Infinity
     * centre when there is one.
     */
    public static void infinityLens(net.minecraft.world.phys.Vec3 eye, float size) {
        // 16 ticks gives the lens a 0.8 s life.
        Fx f = add(INF_LENS, eye, INF, size, 16);
        net.minecraft.world.phys.Vec3 forward = AnimeLimitless.infinityCentre(eye);

        // With no Infinity centre, the lens points at its own position.
        if (forward == null)
            forward = eye;
        f.cx = forward.x;
        f.cy = forward.y;
        f.cz = forward.z;
    }

    /** An ink pool, drawn by {@link AnimeMoves3D}. */
    public static void inkPool(net.minecraft.world.phys.Vec3 center, float radius, int life) {
        AnimeMoves3D.pool(center, radius, life);
    }

    /** A swirl, drawn by {@link AnimeMoves3D}. */
    public static void swirl(net.minecraft.world.phys.Vec3 center, int color, float radius, int life) {
        AnimeMoves3D.swirl(center, color, radius, life);
    }

    /** A shock burst, drawn by {@link AnimeMoves3D}. */
    public static void shock(net.minecraft.world.phys.Vec3 center, int color, float radius, int life) {
        AnimeMoves3D.shock(center, net.minecraft.world.phys.Vec3.ZERO, color, radius, life);
    }

    /** Per-frame pass: cues, frames and every live moment. */
    public static void submit(SubmitCustomGeometryEvent event) {
        // Cues are drawn every frame whether or not techniques are on. Each stage runs through
        // ClientGuard.pose under its own label.
        ClientGuard.pose("AnimeCues.submit", event.getPoseStack(), event, AnimeCues::submit);
        // Projection-sorcery frames and the naoya set only draw while the technique category is
        // on.
        if (on()) {
            ClientGuard.pose("AnimeTechFx.frames", event.getPoseStack(), event, FrameClient::animeFrames);
            ClientGuard.pose("AnimeSets.naoya", event.getPoseStack(), event, AnimeSets::naoya);
        }
        // With no moments, the remaining work, including removing expired ones, is skipped.
        if (LIVE.isEmpty())
            return;
        ClientGuard.pose("AnimeTechFx.submit", event.getPoseStack(), event, AnimeTechFx::submitBody);
    }

    private static void submitBody(SubmitCustomGeometryEvent event) {
        long now = System.nanoTime();
        // Expired moments are removed before drawing and handed to FREE for reuse by add.
        LIVE.removeIf(f -> {
            boolean dead = ((now - f.born) / 1e9f) >= f.life;
            if (dead)
                FREE.add(f);
            return dead;
        });
        if (LIVE.isEmpty())
            return;
        // Every pass subtracts this camera position, so moment geometry is camera-relative, as the
        // facing helpers require.
        net.minecraft.world.phys.Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        float t = clock();
        PoseStack ps = event.getPoseStack();
        SubmitNodeCollector out = event.getSubmitNodeCollector();
        // drawn counts the moments that survived this frame's culling.
        drawn = LIVE.size();

        // All passes use the same now, so a moment shows the same progress in glow, translucent
        // and lens geometry. Progress runs from 0 at birth to 1 at expiry.
        FxRender.afterTerrain(out, ps, ADD, (pose, b) -> {
            basis();
            for (Fx f : LIVE)
                glowPass(b, pose, f, Mth.clamp(((now - f.born) / 1e9f) / f.life, 0f, 1f), camera, t);
        });
        // The translucent layer is submitted after the glow. Kinds without a translucent branch
        // draw nothing here.
        FxRender.afterTerrain(out, ps, ALPHA, (pose, b) -> {
            basis();
            for (Fx f : LIVE)
                alphaPass(b, pose, f, Mth.clamp(((now - f.born) / 1e9f) / f.life, 0f, 1f), camera, t);
        });
        // The glass render type is submitted only when at least one lens is live.
        boolean anyLens = false;
        for (Fx f : LIVE)
            anyLens |= f.kind == INF_LENS;
        if (anyLens)
            FxRender.afterTerrain(out, ps, Toon3D.GLASS, (pose, b) -> {
                for (Fx f : LIVE)
                    if (f.kind == INF_LENS)
                        AnimeLimitless.infinityLens(b, pose,
                                (float) (f.x - camera.x), (float) (f.y - camera.y), (float) (f.z - camera.z),
                                (float) (f.cx - camera.x), (float) (f.cy - camera.y), (float) (f.cz - camera.z),
                                f.size, Mth.clamp(((now - f.born) / 1e9f) / f.life, 0f, 1f), f.seed);
            });
    }

    /** Additive glow pass for live moments. */
    private static void glowPass(VertexConsumer b, PoseStack.Pose p, Fx f, float t, net.minecraft.world.phys.Vec3 camera, float time) {
        // Positions are subtracted from the camera in double before narrowing, keeping precision
        // far from the world origin.
        float x = (float) (f.x - camera.x), y = (float) (f.y - camera.y), z = (float) (f.z - camera.z);
        float s = f.size, out = 1f - t;
        switch (f.kind) {
            case RED_BURST -> { // expanding red glow, rim and rays
                // g is a cubic ease-out, fast early and settling late: t = 0.5 gives 0.875.
                float g = 1f - (1f - t) * (1f - t) * (1f - t);
                fan(b, p, x, y, z, s * (0.35f + 0.5f * g), 24, light(0xFF2030, 0.4f * out), light(0xFF0010, 0f));
                ring(b, p, x, y, z, s * g * 0.92f, s * g, 40, light(0xFF6070, 0f), light(0xFF3040, 0.9f * out), 0f, 0f);
                // Ray lengths are reselected 12 times over the burst, giving a stepped flicker.
                int nf = (int) (t * 12);
                for (int k = 0; k < 16; k++) {
                    // Angles are evenly spaced with seeded jitter. Lengths grow with g and vary
                    // per ray by 0.7 to 1.2.
                    float a = (k + hash(k + f.seed)) * Mth.TWO_PI / 16f, r0 = s * (0.5f + 0.9f * g) * (0.7f + 0.5f * hash(k * 3 + nf + f.seed));
                    ray(b, p, x, y, z, a, s * 0.20f * g, r0, s * 0.05f * out, 0, light(0xFFD0D0, out), light(0xFF2030, 0f));
                }
            }
            case BLUE_FOLD -> { // folding blue ring + sparks rushing in
                // g eases with smoothstep, so the fold starts and ends gently.
                float g = ease(t);
                // The ring shrinks from 1.2·s to 0.15·s as g goes 0 to 1.
                float R = s * (1.2f - 1.05f * g);
                ring(b, p, x, y, z, R * 0.90f, R, 40, light(0x7FC8FF, 0.9f * (1f - g * 0.5f)), light(0x2050FF, 0f), 0f, 0f);
                fan(b, p, x, y, z, s * 0.35f * (0.4f + Mth.sin(t * Mth.PI)), 24, light(0x9FE0FF, 0.7f * out), light(0x1030C0, 0f));
                for (int k = 0; k < 18; k++) {
                    // Each spark slides inward from 1.4·s and wraps around when fract rolls over.
                    // The hash offsets stagger the sparks.
                    float a = hash(k + f.seed) * Mth.TWO_PI + g * 1.2f, r0 = s * (1.4f - 1.30f * fract(g + hash(k * 5 + f.seed) * 0.3f));
                    ray(b, p, x, y, z, a, r0 + s * 0.35f, r0, s * 0.010f, s * 0.035f, light(0x5AA8FF, 0f), light(0xDFF6FF, out));
                }
            }
            case PURPLE_BURST -> { // bright core + slow purple shock rings
                // g is a quadratic ease-out here, so t = 0.5 gives 0.75.
                float g = 1f - (1f - t) * (1f - t);
                fan(b, p, x, y, z, s * (0.3f + 0.6f * g), 32, light(0xF0D8FF, 0.9f * out), light(0x9030FF, 0.2f * out));
                for (int k = 0; k < 4; k++) {
                    // Each of the four rings starts 0.12 later in g and runs at 1.3× speed,
                    // clamped to 0..1. It grows from 0.3·s to 1.5·s while dimming.
                    float e = Mth.clamp(g * 1.3f - k * 0.12f, 0f, 1f), R = s * (0.3f + 1.2f * e);
                    ring(b, p, x, y, z, R, R + s * 0.04f, 48, light(0xFFE8FF, 0.8f * (1f - e)), light(0xA040FF, 0.5f * (1f - e)), 0.04f, time + k * 9);
                }
            }
            case FLASH ->
                // a growing glow disc
                fan(b, p, x, y, z, s * (0.30f + 0.40f * t), 24, light(f.color, out), light(f.color, 0f));
            case CUT -> { // a crimson glow along the cut
                float bx = (float) (f.bx - camera.x), by = (float) (f.by - camera.y), bz = (float) (f.bz - camera.z);
                // The glow width is at least 0.03 and shrinks to half by the end. A moment stored
                // with colour 0xFFFFFF gets 1.6× width.
                float w = Math.max(0.03f, s * 0.035f) * (f.color == 0xFFFFFF ? 1.6f : 1f) * (1f - t * 0.5f);
                spindle(b, p, x, y, z, bx, by, bz, w * 3.2f, 0.5f, light(0xD4182B, 0f), light(0xD4182B, 0.45f * out), 0, 0, 0);
            }
            case CRESCENT -> {
                float grow = Math.min(1f, t / 0.20f); // drawn in over the first fifth
                float dim = 1f - Math.max(0f, (t - 0.5f) / 0.5f); // thins over the second half
                lune(b, p, x, y, z, (float) f.bx, (float) f.by, (float) f.bz, (float) f.cx, (float) f.cy, (float) f.cz,
                        s * 1.04f, s * 0.34f * dim, 14, grow, light(f.color, 0f), light(f.color, 0.85f * out), 0f);
            }
            case RIPPLE -> {
                // three staggered expanding rings
                for (int i = 0; i < 3; i++) {
                    // The three rings start at t = 0, about 0.14 and about 0.29. Each is skipped
                    // before it begins and after it reaches full size.
                    float e = Mth.clamp(t * 1.4f - i * 0.20f, 0f, 1f);
                    if (e <= 0 || e >= 1)
                        continue;
                    float R = s * (0.2f + 0.9f * e);
                    // The ring thickness is 0.025 plus 2% of size, and it lies in the plane normal
                    // to f.b when one is set.
                    flatRing(b, p, x, y, z, f, R, R + 0.025f + s * 0.02f, light(0xFFFFFF, 0.9f * (1f - e)), light(f.color, 0.6f * (1f - e)));
                }
            }
            case SWIRL -> { // five spiral arms winding inward
                float g = ease(t);
                for (int a = 0; a < 5; a++) {
                    // Five arms start evenly spaced and spin up to 5 radians as g eases in.
                    float a0 = a * Mth.TWO_PI / 5f + g * 5.0f, x0 = a0, y0 = s;
                    for (int st = 1; st <= 8; st++) {
                        // Each arm spirals inward over eight segments. The whole spiral tightens
                        // by up to 70% as g grows, with a 0.05 floor on the radius.
                        float e = st / 8f, R = s * (1f - e) * (1f - 0.7f * g) + 0.05f, as = a0 + e * 2.6f;
                        arc(b, p, x, y, z, x0, y0, as, R, s * 0.02f, s * 0.07f * e, light(f.color, 0.2f * out), light(mix(f.color, 0xFFFFFF, 0.4f), 0.85f * out));
                        x0 = as;
                        y0 = R;
                    }
                }
            }
            case SHOCK -> { // white flash and an expanding ring
                // Quadratic ease-out for the ring's growth. The white centre flash shrinks
                // linearly with out.
                float g = 1f - (1f - t) * (1f - t);
                fan(b, p, x, y, z, s * 0.4f * out, 20, light(0xFFFFFF, out), light(f.color, 0f));
                ring(b, p, x, y, z, s * g * 0.85f, s * g, 40, light(f.color, 0f), light(mix(f.color, 0xFFFFFF, 0.5f), out), 0f, 0f);
            }
            case BEAM -> {
                // Alpha stays at 1 until t = 0.6 and then falls linearly: t = 0.8 gives 0.5.
                beamGlow(b, p, x, y, z, (float) (f.bx - camera.x), (float) (f.by - camera.y), (float) (f.bz - camera.z), s, f.color, time, t < 0.6f ? 1f : (1f - t) / 0.4f);
            }
            case INF_LENS -> { // a brief white flash at the start
                // Only the first 30% of the lens's life gets the flash, dimming from full to
                // nothing.
                if (t < 0.3f)
                    fan(b, p, x, y, z, s * 0.25f, 16, light(0xFFFFFF, 1f - t / 0.3f), light(f.color, 0f));
            }
        }
    }

    /** Translucent pass for live moments. */
    private static void alphaPass(VertexConsumer b, PoseStack.Pose p, Fx f, float t, net.minecraft.world.phys.Vec3 camera, float time) {
        float x = (float) (f.x - camera.x), y = (float) (f.y - camera.y), z = (float) (f.z - camera.z);
        float s = f.size, out = 1f - t;
        switch (f.kind) {
            case RED_BURST -> { // inked red shell, with a hot core early on
                float g = 1f - (1f - t) * (1f - t) * (1f - t);
                // The square root keeps the shell strong longer: at t = 0.75, out is 0.25 but
                // alpha is 0.5.
                float ra = (float) Math.sqrt(out);
                // The shell's inner edge moves from 86% to 96% of its outer radius, so it thins as
                // it expands.
                ring(b, p, x, y, z, s * g * (0.86f + 0.1f * t), s * g, 48, argb(0xFFE6E6, ra), argb(0xE0101E, ra), 0f, 0f);
                // The ink outline sits just outside the shell, 2.5% of its radius wide.
                ring(b, p, x, y, z, s * g, s * g * 1.025f, 48, argb(0x23212A, ra * 0.9f), argb(0x23212A, ra * 0.9f), 0f, 0f);
                // The hot core only shows during the first 35% of the burst, shrinking and fading
                // as k falls from 1 to 0.
                if (t < 0.35f) {
                    float k = 1f - t / 0.35f;
                    fan(b, p, x, y, z, s * 0.18f * (0.6f + 0.4f * k), 24, argb(0xFFFFFF, k), argb(0xFF6070, k));
                    ring(b, p, x, y, z, s * 0.18f * (0.6f + 0.4f * k), s * 0.32f * (0.6f + 0.4f * k), 24,
                            argb(0xFF6070, k), argb(0xD00018, 0f), 0f, 0f);
                }
            }
            case BLUE_FOLD -> { // shrinking blue ring and an inked ball that swells and fades
                float g = ease(t), R = s * (1.2f - 1.05f * g);
                ring(b, p, x, y, z, R * 0.93f, R, 48, argb(0xBFE8FF, 0.9f * out), argb(0x2E6BFF, 0.9f * out), 0f, 0f);
                // The ball swells and shrinks with sin(πt), peaking at t = 0.5, and is skipped
                // when under 0.02 near both ends.
                float burst = s * 0.28f * Mth.sin(t * Mth.PI);
                if (burst > 0.02f) {
                    fan(b, p, x, y, z, burst * 0.45f, 22, argb(0xFFFFFF, 1f), argb(0xB8F0FF, 1f));
                    ring(b, p, x, y, z, burst * 0.45f, burst, 22, argb(0x3D8BFF, 1f), argb(0x0F2FC8, 1f), 0f, 0f);
                    ring(b, p, x, y, z, burst, burst * 1.08f, 22, argb(0x23212A, 1f), argb(0x23212A, 1f), 0f, 0f);
                }
            }
            case PURPLE_BURST -> { // fading banded core, then expanding purple rings
                float g = 1f - (1f - t) * (1f - t);
                // The banded core fades out over the first 55% of the life, and its outer band
                // boils with the clock.
                if (t < 0.55f) {
                    float k = 1f - t / 0.55f;
                    float R = s * (0.25f + 0.55f * g);
                    fan(b, p, x, y, z, R * 0.35f, 32, argb(0xFFFFFF, k), argb(0xFBE6FF, k));
                    ring(b, p, x, y, z, R * 0.35f, R * 0.75f, 32, argb(0xFBE6FF, k), argb(0xC060FF, k), 0f, 0f);
                    ring(b, p, x, y, z, R * 0.75f, R, 32, argb(0xC060FF, k), argb(0x6A10C8, k), 0.05f, time);
                }
                for (int k = 0; k < 3; k++) {
                    // The three outer rings are staggered by 0.15 in g and drawn only while they
                    // expand, between e = 0 and e = 1.
                    float e = Mth.clamp(g * 1.3f - k * 0.15f, 0f, 1f);
                    if (e <= 0 || e >= 1)
                        continue;
                    float R = s * (0.4f + 1.1f * e);
                    ring(b, p, x, y, z, R, R + s * 0.03f, 48, argb(0xE8C8FF, 0.85f * (1f - e)),
                            argb(0x8A20E0, 0.85f * (1f - e)), 0.04f, time + k * 9);
                }
            }
            case CUT -> { // a dark red edge around a white core, fading over the last 40%
                float bx = (float) (f.bx - camera.x), by = (float) (f.by - camera.y), bz = (float) (f.bz - camera.z);
                // Full until t = 0.6, then linear to 0 at t = 1.
                float fade = t < 0.6f ? 1f : (1f - t) / 0.4f;
                // The core width is at least 0.012 and shrinks with fade, so the cut thins away
                // rather than turning transparent. A stored colour of 0xFFFFFF gets 1.8× width.
                float w = Math.max(0.012f, s * 0.01f) * (f.color == 0xFFFFFF ? 1.8f : 1f) * fade;
                spindle(b, p, x, y, z, bx, by, bz, w * 1.7f, 0.5f, argb(0xB0101E, 0.4f), argb(0xB0101E, fade), 0, 0, 0);
                spindle(b, p, x, y, z, bx, by, bz, w, 0.5f, argb(0xFFE8E8, 1f), argb(0xFFFFFF, 1f), 0, 0, 0);
            }
            case CRESCENT -> { // a thin white lune inside the glow
                float grow = Math.min(1f, t / 0.20f);
                float dim = 1f - Math.max(0f, (t - 0.5f) / 0.5f);
                lune(b, p, x, y, z, (float) f.bx, (float) f.by, (float) f.bz, (float) f.cx, (float) f.cy, (float) f.cz,
                        s, s * 0.1f * dim, 14, grow, argb(0xFFE0E0, 1f), argb(0xFFFFFF, 1f), 0.02f);
            }
            case INK_POOL -> { // a spreading pool that fades over the last 20%
                // The pool spreads with a quadratic ease-out from 35% to 100% of size. Alpha holds
                // at 0.92 until t = 0.8 and then falls linearly: t = 0.9 gives 0.46.
                float g = 1f - (1f - t) * (1f - t), a = t < 0.80f ? 0.92f : 0.92f * (1f - t) / 0.20f;
                flatPool(b, p, x, y, z, s * (0.35f + 0.65f * g), argb(f.color, a), argb(0x1A0E2A, a * 0.6f), f.seed, time);
            }
            case BEAM -> {
                beamAlpha(b, p, x, y, z, (float) (f.bx - camera.x), (float) (f.by - camera.y), (float) (f.bz - camera.z), s, f.color, t < 0.6f ? 1f : (1f - t) / 0.4f);
            }
            // FLASH, RIPPLE, SWIRL, SHOCK and INF_LENS have no translucent layer, so they draw
            // only in glowPass.
            default -> {
            }
        }
    }

    /**
     * A ring in the plane normal to {@code f.b}, or a camera-facing ring when
     * no normal is set.
     */
    private static void flatRing(VertexConsumer b, PoseStack.Pose p, float cx, float cy, float cz, Fx f, float ri, float ro, int ci, int co) {
        // An all-zero b, as left by add, falls back to the camera-facing ring with 32 segments.
        if (f.bx == 0 && f.by == 0 && f.bz == 0) { // no normal: camera-facing ring
            ring(b, p, cx, cy, cz, ri, ro, 32, ci, co, 0f, 0f);
            return;
        }
        float nx = (float) f.bx, ny = (float) f.by, nz = (float) f.bz;
        float ux, uy, uz; // U ⟂ n
        // U comes from crossing n with a world axis: the y axis unless n is within about 25° of
        // vertical, where the x axis is used instead. U is then normalised.
        if (Math.abs(ny) < 0.9f) {
            ux = nz;
            uy = 0;
            uz = -nx;
        } else {
            ux = 0;
            uy = -nz;
            uz = ny;
        }
        float ul = Mth.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul;
        uy /= ul;
        uz /= ul;
        // V's length equals the normal's length, so the ring is circular when f.b holds a unit
        // vector.
        float vx = ny * uz - nz * uy, vy = nz * ux - nx * uz, vz = nx * uy - ny * ux; // V = n×U
        int n = 32;
        for (int i = 0; i < n; i++) {
            float a0 = i * Mth.TWO_PI / n, a1 = (i + 1) * Mth.TWO_PI / n;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // Each of the 32 segments is a quad from the inner radius, coloured ci, to the outer
            // radius, coloured co.
            v(b, p, cx + (ux * c0 + vx * s0) * ri, cy + (uy * c0 + vy * s0) * ri, cz + (uz * c0 + vz * s0) * ri, ci);
            v(b, p, cx + (ux * c1 + vx * s1) * ri, cy + (uy * c1 + vy * s1) * ri, cz + (uz * c1 + vz * s1) * ri, ci);
            v(b, p, cx + (ux * c1 + vx * s1) * ro, cy + (uy * c1 + vy * s1) * ro, cz + (uz * c1 + vz * s1) * ro, co);
            v(b, p, cx + (ux * c0 + vx * s0) * ro, cy + (uy * c0 + vy * s0) * ro, cz + (uz * c0 + vz * s0) * ro, co);
        }
    }

    /** A flat, lobed ground pool with a rim that fades out. */
    static void flatPool(VertexConsumer b, PoseStack.Pose p, float cx, float cy, float cz, float r, int ci, int co, int seed, float t) {
        int n = 28;
        // The pool is horizontal in the xz plane and lifted 0.02 above cy, so it does not z-fight
        // the ground.
        float y = cy + 0.02f;
        for (int i = 0; i < n; i++) {
            float a0 = i * Mth.TWO_PI / n, a1 = (i + 1) * Mth.TWO_PI / n;
            float r0 = r * lobe(a0, seed, t), r1 = r * lobe(a1, seed, t);
            // The filled wedge repeats the centre vertex so the quad collapses to a triangle,
            // reaching the lobed radius in ci.
            v(b, p, cx, y, cz, ci);
            v(b, p, cx, y, cz, ci);
            v(b, p, cx + Mth.cos(a1) * r1, y, cz + Mth.sin(a1) * r1, ci);
            v(b, p, cx + Mth.cos(a0) * r0, y, cz + Mth.sin(a0) * r0, ci);
            // A rim band runs from the lobed edge to 1.08 times it, fading from co to co with
            // alpha cleared, so the pool's edge softens out.
            v(b, p, cx + Mth.cos(a0) * r0, y, cz + Mth.sin(a0) * r0, co);
            v(b, p, cx + Mth.cos(a1) * r1, y, cz + Mth.sin(a1) * r1, co);
            v(b, p, cx + Mth.cos(a1) * r1 * 1.08f, y, cz + Mth.sin(a1) * r1 * 1.08f, co & 0x00FFFFFF);
            v(b, p, cx + Mth.cos(a0) * r0 * 1.08f, y, cz + Mth.sin(a0) * r0 * 1.08f, co & 0x00FFFFFF);
        }
    }

    /** Seeded, slowly moving radius warp. */
    static float lobe(float t, int seed, float time) {
        // The factor stays between 0.62 and 1.02. The seed shifts both sines so pools differ, and
        // only the second lobe moves with time, slowly.
        return 0.82f + 0.12f * Mth.sin(t * 3f + seed) + 0.08f * Mth.sin(t * 7f + seed * 1.7f + time * 0.05f);
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private AnimeTechFx() {
    }
}
