package com.melberel.jjk.domain.client.shell;

import com.melberel.jjk.technique.projectionsorcery.MoonPalace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Painted only from inside the shell. What's in it:
 * <ul>
 *   <li>a cell weave - many small rings with bright cores drifting around the shell;</li>
 *   <li>a dim womb glow toward the eye's wall and a faint band along the base;</li>
 *   <li>film reels hanging in the void: strips of dark frames with pale windows;</li>
 *   <li>THE EYE: an eye on the inside of the shell that opens, follows an entity and shuts;</li>
 *   <li>films rising from framed entities inside the shell toward the eye's pupil.</li>
 * </ul>
 */
public final class WombVoidPainter implements ShellPainter {

    // background realm
    static final int INK        = 0x120709; // near-black
    static final int CELL       = 0xD9C7BC; // membranes of the cell weave
    static final int NUCLEUS    = 0xF2E3D8; // rings and cores of the same cells
    static final int WOMB       = 0x5A0F14; // deep burgundy inside the womb
    static final int MOON       = 0xEDE6D3; // moon (ivory)
    static final int MARIA      = 0xA49C8C; // moon maria (grey)
    static final int SCLERA     = 0xEFE4D8; // eye white
    static final int SCLERA_EDGE= 0xA88078; // eye white edges
    static final int FLESH_DARK = 0x3A0A10; // burgundy base of the eyelids
    static final int FLESH      = 0x7A1E26; // eyelid color
    static final int FLESH_LIGHT= 0xB4525A; // central eyelid fold
    static final int VEIN       = 0x9A1E28;
    static final int FILM       = 0x121014; // dark film strips
    static final int WINDOW     = 0xF2E3D8; // windows through films

    private final Vector3f scratchPoint = new Vector3f();
    private final Vector3f right = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final Vector3f fwd = new Vector3f();

    private final Vector3f eyeOrigin = new Vector3f();   // eye center in shell-local coordinates
    private final Vector3f tmp = new Vector3f();

    @Override
    public void paint(ShellCtx c) {
        // only painted from inside the shell
        if (!c.inside) return;
        float sealed = G2Paint.sealedFor(c);
        float a = c.vis;
        if (a <= 0.01f) return;

        // "forward" of this shell, taken from params 0 and 1
        float fx = c.d.param(0), fz = c.d.param(1);
        // A near-zero forward vector (squared length under 1e-4) would divide by almost zero
        // below, so it falls back to +Z.
        if (fx * fx + fz * fz < 1e-4f) { // default - +Z
            fz = 1;
        }
        float l = Mth.sqrt(fx * fx + fz * fz);
        // fwd stays horizontal and unit length; right, the eye origin and the womb azimuth all
        // assume this.
        fwd.set(fx / l, 0f, fz / l);

        // the womb and reels fade in as the sealed value rises from 10 to 40;
        // the cell weave is always partly visible.
        float dark = Mth.clamp((sealed - 10f) / 30f, 0f, 1f);

        // Even at dark = 0 the cells keep 25% of vis; at dark = 1 they get all of it.
        cells(c, a * (0.25f + 0.75f * dark));

        womb(c, a * dark);

        // film reels hanging in the void
        reels(c, a * dark);

        // With radius 20, s = 0.5, so every eye dimension is halved.
        float s = c.d.radius / 40f;                   // eye scales with the shell (1 at radius 40)
        // eye: on the wall of the hemisphere opposite to fwd, 9*s above the clip plane
        eyeOrigin.set(-fwd.x * c.d.radius * 0.62f, c.yClip + 9f * s, -fwd.z * c.d.radius * 0.62f);
        float open = eyeOpen(c);
        eye(c, s, open, a);

        // films from framed entities inside the shell
        films(c, s, open, a);
    }

    /** Eye openness 0..1 on this shell's timeline: eases open over 20 ticks from param 2;
     *  blinks shut before param 4 and shuts with the implosion. */
    private float eyeOpen(ShellCtx c) {
        float now = c.d.age + c.pt;
        float at = c.d.param(2);
        if (at <= 0f) return 0f;
        // Openness ramps 0..1 over the 20 ticks after param 2; a param 2 of zero or less keeps the
        // eye shut for the whole shell.
        float open = G2Paint.ease((now - at) / 20f);
        // shuts quickly 100 ticks before param 4, reopens over its last 10 ticks
        float shut = c.d.param(4);
        float openS = shut - 100f;
        if (now >= openS && now < shut) {
            // Inside the 100-tick window before param 4, the eye closes over the first 3 ticks and
            // reopens over the last 10. With param 4 = 300, it is fully shut by tick 203 and back
            // to fully open at 300.
            open = Math.min(open, Math.max(1f - Mth.clamp((now - openS) / 3f, 0f, 1f),
                    Mth.clamp((now - (shut - 10f)) / 10f, 0f, 1f)));
        }
        // the implosion shuts the eye hard
        float imp = c.d.implosion(c.pt);
        // implosion() is negative when there is no implosion. Otherwise openness is scaled by 1 -
        // 4*imp, so the eye is fully shut once imp reaches 0.25.
        if (imp >= 0f) {
            float seize = 1f - imp * 4f;
            open *= Mth.clamp(seize, 0f, 1f);
        }
        return open;
    }

    /** The cell weave: drifting rings with bright cores projected onto the shell. */
    private void cells(ShellCtx c, float a) {
        ShellCtx.Batch b = c.glow(), ink = c.translucent();
        float r = c.d.radius;
        int n = c.fast ? 160 : 300;
        long seed = c.d.seed;
        // The flicker frame advances every 2 ticks, so each cell's flicker value holds for two
        // ticks.
        int frame = (int) ((c.d.age + c.pt) / 2f);
        float t = c.time;

        Vector3f at = new Vector3f(), nrm = new Vector3f();
        for (int i = 0; i < n; i++) {
            float az = 6.2832f * G2Paint.rand(seed, i * 7);
            // Multiplying two random values biases elevation toward the low end. It ranges from
            // -0.05 to 1.40.
            float el = -0.05f + 1.45f * G2Paint.rand(seed, i * 7 + 1) * G2Paint.rand(seed, i * 7 + 2);
            // Cells lie between 1.15 and 7 radii from the center. project() then places them on
            // the shell.
            float dist = r * (1.15f + 5.85f * G2Paint.rand(seed, i * 7 + 3));

            G2Paint.dir(az, el, scratchPoint).mul(dist);
            float amp = dist * 0.05f, w = 0.004f + 0.01f * G2Paint.rand(seed, i * 7 + 4);
            scratchPoint.add(Mth.sin(t * w + i) * amp, Mth.sin(t * w * 1.3f + i * 2) * amp * 0.6f,
                    Mth.sin(t * w * 0.7f + i * 3) * amp);

            // Farther cells are drawn larger: the factor is 1 at dist = r and 4 at 7r, which
            // offsets the shrink factor e returned by project().
            float size = (0.9f + 2.2f * G2Paint.rand(seed, i * 7 + 5)) * (dist / r * 0.5f + 0.5f);
            // This is seeded with the frame rather than the shell seed, so the flicker changes
            // over time while the layout stays fixed.
            float flick = 0.94f + 0.12f * G2Paint.rand(frame, i);
            float aa = a * (0.35f + 0.3f * G2Paint.rand(seed, i * 7 + 6)) * flick;
            float e = ShellMath.project(c.o, scratchPoint, c.rr, at);
            // Skip cells that project() cannot place, or that land within 0.05 of the clip plane.
            if (Float.isNaN(e) || at.y < c.yClip + 0.05f) continue;
            // The ring and disc face outward from the shell center at the point where the cell
            // lands.
            nrm.set(at).sub(c.o).normalize();

            float rad = size * e;
            // ink rim + translucent membrane
            ring(ink, at, nrm, rad * 0.86f, rad, INK, Math.min(1f, aa * 1.6f), 18);
            c.disc(ink, at, nrm, rad * 0.86f, CELL, aa * 0.32f, false);
            // glowing inner ring + bright core
            ring(b, at, nrm, rad * 0.6f, rad * 0.7f, NUCLEUS, aa * 0.45f, 16);
            c.disc(b, at, nrm, rad * 0.24f, NUCLEUS, Math.min(1f, aa * 1.5f), true);
        }
    }

    /** A flat ring around at, facing n, between inner radius r0 and outer radius r1. */
    private void ring(ShellCtx.Batch b, Vector3f at, Vector3f n, float r0, float r1,
                      int rgb, float a, int seg) {
        // A nearly invisible ring, or one with no outer radius, emits no quads.
        if (a <= 0.01f || r1 <= 0f) return;
        Vector3f u = new Vector3f(), vv = new Vector3f();
        ShellMath.basis(n, u, vv);
        int c = ShellCtx.argb(rgb, a);
        for (int k = 0; k < seg; k++) {
            float a0 = (float) (Math.PI * 2 * k / seg), a1 = (float) (Math.PI * 2 * (k + 1) / seg);
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // Each segment is one quad, with two inner corners followed by two outer corners. The
            // caller's batch is expected to take quads of four vertices.
            b.vertex(at.x + (u.x * c0 + vv.x * s0) * r0, at.y + (u.y * c0 + vv.y * s0) * r0,
                    at.z + (u.z * c0 + vv.z * s0) * r0, c);
            b.vertex(at.x + (u.x * c1 + vv.x * s1) * r0, at.y + (u.y * c1 + vv.y * s1) * r0,
                    at.z + (u.z * c1 + vv.z * s1) * r0, c);
            b.vertex(at.x + (u.x * c1 + vv.x * s1) * r1, at.y + (u.y * c1 + vv.y * s1) * r1,
                    at.z + (u.z * c1 + vv.z * s1) * r1, c);
            b.vertex(at.x + (u.x * c0 + vv.x * s0) * r1, at.y + (u.y * c0 + vv.y * s0) * r1,
                    at.z + (u.z * c0 + vv.z * s0) * r1, c);
        }
    }

    /** The womb: a dim glow toward the eye's wall and a faint band along the base of the shell. */
    private void womb(ShellCtx c, float a) {
        if (a <= 0.01f) return;
        ShellCtx.Batch b = c.glow();
        // This azimuth points to -fwd, the side the eye is placed on.
        float az = (float) Math.atan2(-fwd.z, -fwd.x); // toward the eye's wall
        c.atInfinity(b, G2Paint.dir(az, 0.22f, tmp), 0.75f, WOMB, 0.30f * a, true);
        c.atInfinity(b, G2Paint.dir(az, 0.10f, tmp), 0.35f, 0x8A1A20, 0.18f * a, true);

        // band: a ring of quads from the base ring upward, fading out at the top
        Vector3f a0 = new Vector3f(), a1 = new Vector3f(), b0 = new Vector3f(), b1 = new Vector3f();
        int seg = 48;
        for (int k = 0; k < seg; k++) {
            float a0a = (float) (Math.PI * 2 * k / seg), a1a = (float) (Math.PI * 2 * (k + 1) / seg);
            c.onShell(G2Paint.dir(a0a, 0f, tmp), a0);
            c.onShell(G2Paint.dir(a1a, 0f, tmp), a1);
            c.onShell(G2Paint.dir(a1a, 0.14f, tmp), b1);
            c.onShell(G2Paint.dir(a0a, 0.14f, tmp), b0);
            // The band is 0.10*a alpha at the base ring and fades to zero at elevation 0.14.
            int c0 = ShellCtx.argb(0x2A0508, 0.10f * a);
            int c1 = ShellCtx.argb(0x2A0508, 0f);
            c.quad(b, a0, a1, b1, b0, c0, c0, c1, c1);
        }
    }

    /**
     * Film reels hanging in the void: six drifting, twisting strips of frames. Each frame is a
     * dark card with a pale window and two pairs of holes along its edges.
     */
    private void reels(ShellCtx c, float a) {
        if (a <= 0.01f) return;
        // The return value is discarded; the reels draw into the translucent batch below.
        c.glow();
        float r = c.d.radius;
        long seed = c.d.seed;

        Vector3f p0 = new Vector3f(), p1 = new Vector3f(), bx = new Vector3f(), by = new Vector3f(),
                bw = new Vector3f();
        Vector3f[] q = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};

        int reels = 6, seg = 22;
        for (int k = 0; k < reels; k++) {
            // reel placement: azimuth (slowly drifting), elevation, distance
            float az0 = 6.2832f * G2Paint.rand(seed, 900 + k) + c.time * 0.0006f;
            float el0 = 0.12f + 0.6f * G2Paint.rand(seed, 910 + k);
            // Reels hang 3 to 6 radii out, and their width is 3% of their distance.
            float dist = r * (3.0f + 3.0f * G2Paint.rand(seed, 920 + k));
            float haf = dist * 0.03f; // width
            for (int i = 0; i < seg; i++) {
                float u0 = i / (float) seg;
                // Each frame spans 0.86 of its segment step, which leaves a gap between
                // consecutive frames.
                float u1 = (i + 0.86f) / (float) seg;
                seg(c, az0, el0, dist, u0, k, p0);
                seg(c, az0, el0, dist, u1, k, p1);
                // strip width: perpendicular to the path, twisting along it
                bx.set(p0).normalize();
                by.set(p1).sub(p0).cross(bx).normalize();
                float wob = Mth.sin(u0 * 5f + c.time * 0.01f + k);
                // wob blends between the two perpendiculars: by, and bx crossed with the path
                // direction. Their weights sum to one in squares, so the strip twists without
                // changing width. q[0] serves as scratch here and is overwritten right after.
                bw.set(by).mul(wob).fma(Mth.sqrt(Math.max(0f, 1f - wob * wob)),
                        bx.cross(new Vector3f(p1).sub(p0).normalize(), q[0]).normalize()).normalize().mul(haf * 0.5f);
                q[0].set(p0).add(bw);
                q[1].set(p1).add(bw);
                q[2].set(p1).sub(bw);
                q[3].set(p0).sub(bw);
                // only when every corner is in view and above the clip plane
                boolean ok = true;
                for (Vector3f e : q) {
                    // project() writes the projected point back into e, so from here on q holds
                    // on-shell positions. A copy is passed as the source so the input isn't read
                    // after it is overwritten.
                    if (Float.isNaN(ShellMath.project(c.o, new Vector3f(e), c.rr, e)) || e.y < c.yClip + 0.05f) {
                        ok = false;
                    }
                }
                // One failed corner drops the whole frame, so a frame is never drawn partly
                // projected.
                if (!ok) continue;
                // dark frame card
                int film = ShellCtx.argb(FILM, 0.9f * a);
                c.quad(c.translucent(), q[0], q[1], q[2], q[3], film, film, film, film);
                // pale window in the middle of the frame
                int win = ShellCtx.argb(WINDOW, 0.42f * a);
                int hole = ShellCtx.argb(WINDOW, 0.70f * a);
                ShellCtx.Batch tb = c.translucent();
                c.quad(tb, inset(q, 0.08f, 0.24f, 0), inset(q, 0.92f, 0.24f, 0),
                        inset(q, 0.92f, 0.76f, 0), inset(q, 0.08f, 0.76f, 0), win, win, win, win);
                // two holes along each edge
                for (int side = 0; side < 2; side++) {
                    // Holes sit in bands 0.05-0.15 and 0.85-0.95 of the frame height, outside the
                    // window, which spans 0.24-0.76.
                    float vc = side == 0 ? 0.05f : 0.85f;
                    for (int cc2 = 0; cc2 < 2; cc2++) {
                        float h0 = 0.15f + cc2 * 0.45f;
                        c.quad(tb, inset(q, h0, vc, 1), inset(q, h0 + 0.22f, vc, 1),
                                inset(q, h0 + 0.22f, vc + 0.10f, 1), inset(q, h0, vc + 0.10f, 1), hole, hole,
                                hole, hole);
                    }
                }
            }
        }
    }

    /** Point inside the quad q: u from edge 0-3 toward edge 1-2, v from edge 0-1 toward edge 3-2. */
    private static Vector3f inset(Vector3f[] q, float u, float v, int _pad) {
        // This interpolates u along edges 0-1 and 3-2 and then v between them; the last argument
        // is not used.
        Vector3f top = new Vector3f(q[0]).lerp(q[1], u);
        Vector3f bot = new Vector3f(q[3]).lerp(q[2], u);
        return new Vector3f(top).lerp(bot, v);
    }

    /** Point on the i-th reel's path (u 0..1): gently snakes. */
    private static void seg(ShellCtx c, float az0, float el0, float dist, float u, int i, Vector3f out) {
        // A reel covers 0.9 rad of azimuth centered on az0.
        float az = az0 + (u - 0.5f) * 0.9f;
        float el = el0 + 0.18f * Mth.sin(u * 5.2f + c.time * 0.008f + i * 1.3f);
        G2Paint.dir(az, el, out).mul(dist);
    }

    // eye

    /** Point in eye space: x (screen right), y (up), z (from front wall toward our center). */
    private Vector3f eyePoint(float x, float y, float z, Vector3f out) {
        // right and up are set in eye(). Calls made before eye() runs in a frame use the previous
        // frame's axes; on the first frame they are zero.
        return out.set(eyeOrigin).fma(x, right).fma(y, up).fma(z, fwd);
    }

    /** Upper edge of the eyelid aperture at x: a parabola reaching zero at ±w. */
    private float lidHeight(float x, float w, float halfH) {
        float t = x / w;
        float k = 1f - t * t;
        // Outside |x| < w the height is 0, never negative, so callers can clamp against it
        // directly.
        return k <= 0f ? 0f : halfH * k;
    }

    /** Filled disc on the z plane (eye space), clamped to the open aperture (lid). */
    private void lidDisc(ShellCtx.Batch b, float cx, float cy, float r, float z,
                         int colIn, int colOut, float w, float halfH, int segs) {
        Vector3f center = new Vector3f(), p0 = new Vector3f(), p1 = new Vector3f();
        // keep the center inside the aperture as well
        float ccx = Mth.clamp(cx, -w * 0.95f, w * 0.95f);
        // The lower lid is 0.85 of the upper lid height everywhere in the eye; this clamp and the
        // per-vertex clamps use the same ratio.
        eyePoint(ccx, Mth.clamp(cy, -lidHeight(ccx, w, halfH) * 0.85f, lidHeight(ccx, w, halfH)), z, center);
        float px = 0f, py = 0f;
        // k runs through segs inclusive because each fan triangle uses the previous vertex, stored
        // in px and py.
        for (int k = 0; k <= segs; k++) {
            float a = (float) (Math.PI * 2 * k / segs);
            // Rim points are clamped to 0.98w, where the lid height is nearly zero. This flattens
            // any disc that pokes past the aperture onto the lid line.
            float x = Mth.clamp(cx + Mth.cos(a) * r, -w * 0.98f, w * 0.98f);
            float y = Mth.clamp(cy + Mth.sin(a) * r, -lidHeight(x, w, halfH) * 0.85f, lidHeight(x, w, halfH));
            if (k > 0) {
                eyePoint(px, py, z, p0);
                eyePoint(x, y, z, p1);
                // The triangle is emitted as a quad with the center repeated, to match the
                // four-vertex batch.
                b.vertex(center.x, center.y, center.z, colIn);
                b.vertex(p0.x, p0.y, p0.z, colOut);
                b.vertex(p1.x, p1.y, p1.z, colOut);
                b.vertex(center.x, center.y, center.z, colIn);
            }
            px = x;
            py = y;
        }
    }

    /** Filled ellipse on the z plane (concentric tissue layers). */
    private void ellipseFlat(ShellCtx.Batch b, float cx, float cy, float rx, float ry, float z,
                             int colIn, int colOut, int segs) {
        Vector3f center = new Vector3f(), p0 = new Vector3f(), p1 = new Vector3f();
        eyePoint(cx, cy, z, center);
        for (int k = 0; k < segs; k++) {
            float a0 = (float) (Math.PI * 2 * k / segs), a1 = (float) (Math.PI * 2 * (k + 1) / segs);
            eyePoint(cx + Mth.cos(a0) * rx, cy + Mth.sin(a0) * ry, z, p0);
            eyePoint(cx + Mth.cos(a1) * rx, cy + Mth.sin(a1) * ry, z, p1);
            b.vertex(center.x, center.y, center.z, colIn);
            b.vertex(p0.x, p0.y, p0.z, colOut);
            b.vertex(p1.x, p1.y, p1.z, colOut);
            b.vertex(center.x, center.y, center.z, colIn);
        }
    }

    /** Segment (eye space) - quad along its normal on the z plane. */
    private void bar(ShellCtx.Batch b, float x0, float y0, float x1, float y1, float thick,
                     float z, int argb) {
        float dx = x1 - x0, dy = y1 - y0;
        float l = Mth.sqrt(dx * dx + dy * dy);
        // A segment shorter than 1e-4 has no usable normal and is skipped.
        if (l < 1e-4f) return;
        float nx = -dy / l * thick * 0.5f, ny = dx / l * thick * 0.5f; // normal to the segment
        Vector3f a = eyePoint(x0 + nx, y0 + ny, z, new Vector3f());
        Vector3f bb = eyePoint(x1 + nx, y1 + ny, z, new Vector3f());
        Vector3f cc = eyePoint(x1 - nx, y1 - ny, z, new Vector3f());
        Vector3f d = eyePoint(x0 - nx, y0 - ny, z, new Vector3f());
        b.vertex(a.x, a.y, a.z, argb);
        b.vertex(bb.x, bb.y, bb.z, argb);
        b.vertex(cc.x, cc.y, cc.z, argb);
        b.vertex(d.x, d.y, d.z, argb);
    }

    private void eye(ShellCtx c, float s, float open, float a) {
        ShellCtx.Batch flat = c.flat();
        ShellCtx.Batch g = c.glow();
        // right is perpendicular to fwd; up is the world vertical
        right.set(-fwd.z, 0f, fwd.x);
        up.set(0f, 1f, 0f);

        int o = 0xFF000000;
        // fleshy backing layers
        ellipseFlat(flat, 0f, -0.5f * s, 12.5f * s, 10f * s, -0.9f * s, o | FLESH, o | FLESH_DARK, 28);
        ellipseFlat(flat, 0f, -0.2f * s, 10.4f * s, 8.4f * s, -0.5f * s, o | FLESH_LIGHT, o | FLESH, 28);
        // concentric strands of flesh in layers
        for (int layer = 0; layer < 3; layer++) {
            float rx = (11.6f - layer * 1.3f) * s, ry = (9.2f - layer * 1.1f) * s;
            int seg = 30;
            for (int k = 0; k < seg; k++) {
                float a0 = (float) (Math.PI * 2 * k / seg), a1 = (float) (Math.PI * 2 * (k + 1) / seg);
                float wob = 1f + 0.05f * Mth.sin(k * 1.7f + layer + c.time * 0.02f);
                float px = Mth.cos(a0) * rx * wob, py = Mth.sin(a0) * ry * wob;
                float qx = Mth.cos(a1) * rx * wob, qy = Mth.sin(a1) * ry * wob;
                bar(flat, px, py - 0.4f * s, qx, qy - 0.4f * s, 0.45f * s, (-0.4f + layer * 0.12f) * s,
                        o | (layer == 1 ? FLESH_DARK : FLESH_LIGHT));
            }
        }

        // eyelid aperture (slit)
        float w = 7.4f * s, halfH = 4.4f * s * open;
        // soft moon glow behind the aperture
        Vector3f core = eyePoint(0f, 0.5f * s, -1.6f * s, new Vector3f());
        glowDisc(g, core, 22f * s, MOON, 0.10f * a);
        glowDisc(g, core, 13f * s, MOON, 0.10f * a);
        // dark lid rims above and below the aperture
        int seg = 24;
        for (int k = 0; k < seg; k++) {
            float x0 = -w + 2f * w * k / seg, x1 = -w + 2f * w * (k + 1) / seg;
            // Rims are offset 0.25s above and 0.2s below the lid curves, and they are drawn even
            // when the eye is shut.
            bar(flat, x0, lidHeight(x0, w, halfH) + 0.25f * s, x1, lidHeight(x1, w, halfH) + 0.25f * s,
                    0.62f * s, 0.05f * s, o | INK);
            bar(flat, x0, -lidHeight(x0, w, halfH) * 0.85f - 0.2f * s, x1,
                    -lidHeight(x1, w, halfH) * 0.85f - 0.2f * s, 0.50f * s, 0.05f * s, o | INK);
        }
        // nothing inside the aperture while the eye is (nearly) shut
        if (open < 0.02f) return;

        // sclera
        Vector3f wA = new Vector3f(), wB = new Vector3f(), wc0 = eyePoint(0f, 0f, 0.15f * s, new Vector3f());
        int segS = 36;
        for (int k = 0; k < segS; k++) {
            float t0 = (float) (Math.PI * 2 * k / segS), t1 = (float) (Math.PI * 2 * (k + 1) / segS);
            float x0 = Mth.cos(t0) * w, x1 = Mth.cos(t1) * w;
            // The upper half of the outline follows the upper lid curve and the lower half the
            // 0.85 lower lid. The 36 points of the ellipse at radius w trace the aperture outline.
            float y0 = Mth.sin(t0) >= 0 ? lidHeight(x0, w, halfH) : -lidHeight(x0, w, halfH) * 0.85f;
            float y1 = Mth.sin(t1) >= 0 ? lidHeight(x1, w, halfH) : -lidHeight(x1, w, halfH) * 0.85f;
            eyePoint(x0, y0, 0.15f * s, wA);
            eyePoint(x1, y1, 0.15f * s, wB);
            flat.vertex(wc0.x, wc0.y, wc0.z, o | SCLERA);
            flat.vertex(wA.x, wA.y, wA.z, o | SCLERA_EDGE);
            flat.vertex(wB.x, wB.y, wB.z, o | SCLERA_EDGE);
            flat.vertex(wc0.x, wc0.y, wc0.z, o | SCLERA);
        }
        // thin red vessels on the white
        for (int i = 0; i < 10; i++) {
            // Vessels alternate sides, running from near the corner (0.95w) inward to 0.42w.
            float side = i % 2 == 0 ? 1f : -1f;
            float yy = (G2Paint.rand(c.d.seed, 1200 + i) - 0.5f) * halfH * 1.2f;
            float x0 = side * w * 0.95f, x1 = side * w * (0.55f + 0.15f * G2Paint.rand(c.d.seed, 1220 + i));
            float x2 = side * w * 0.42f, y1 = yy * 0.7f + (G2Paint.rand(c.d.seed, 1240 + i) - 0.5f) * halfH * 0.4f;
            // Both ends of each vessel are clamped into the aperture so no vessel crosses the
            // lids.
            bar(flat, x0, Mth.clamp(yy, -lidHeight(x0, w, halfH) * 0.85f, lidHeight(x0, w, halfH)),
                    x1, Mth.clamp(y1, -lidHeight(x1, w, halfH) * 0.85f, lidHeight(x1, w, halfH)),
                    0.16f * s, 0.20f * s, o | VEIN);
            bar(flat, x1, Mth.clamp(y1, -lidHeight(x1, w, halfH) * 0.85f, lidHeight(x1, w, halfH)),
                    x2, Mth.clamp(y1 * 0.5f, -lidHeight(x2, w, halfH) * 0.85f, lidHeight(x2, w, halfH)),
                    0.10f * s, 0.20f * s, o | VEIN);
        }

        // the iris follows the entity whose id is in param 3
        float ix = 0f, iy = 0f;
        // Param 3 holds an entity id stored as a float. If there is no level or no such entity,
        // the iris stays centered.
        Entity follow = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level
                .getEntity((int) c.d.param(3));
        if (follow != null) {
            Vec3 ep = follow.getPosition(c.pt).add(0, follow.getBbHeight() * 0.7, 0) // upper body, not the feet
                    .subtract(c.center);
            tmp.set((float) ep.x, (float) ep.y, (float) ep.z).sub(eyePoint(0f, 0f, 0f, new Vector3f()));
            float l = tmp.length();
            // Within 0.5 blocks the direction is unreliable, so the iris stays centered.
            if (l > 0.5f) {
                // The offset is the unit direction scaled by 3.2s across and 2.6s vertically, then
                // clamped to ±2.4s and ±1.4s.
                ix = Mth.clamp(tmp.dot(right) / l * 3.2f * s, -2.4f * s, 2.4f * s);
                iy = Mth.clamp(tmp.dot(up) / l * 2.6f * s, -1.4f * s, 1.4f * s);
            }
        }
        // iris: dark rim, pale disc and a few grey flecks
        float ir = 3.3f * s;
        // Iris layers step forward in z (0.30s, 0.35s, 0.40s, 0.45s) so each is drawn over the one
        // before.
        lidDisc(flat, ix, iy, ir * 1.10f, 0.30f * s, o | INK, o | INK, w, halfH, 28);
        lidDisc(flat, ix, iy, ir, 0.35f * s, o | MOON, o | 0xC9C0AA, w, halfH, 28);
        for (int i = 0; i < 5; i++) {
            float a2 = 6.28f * G2Paint.rand(c.d.seed, 1300 + i), rr = ir * (0.25f + 0.45f * G2Paint.rand(c.d.seed, 1310 + i));
            lidDisc(flat, ix + Mth.cos(a2) * rr, iy + Mth.sin(a2) * rr, ir * (0.12f + 0.12f * G2Paint.rand(c.d.seed, 1320 + i)),
                    0.40f * s, o | MARIA, o | 0xBDB5A2, w, halfH, 12);
        }
        // pupil
        lidDisc(flat, ix, iy, ir * 0.36f, 0.45f * s, o | 0x050203, o | 0x14080A, w, halfH, 20);
        // moon glow around the iris and a small white highlight
        float glowA = 0.28f * open * a;
        Vector3f gc = eyePoint(ix, iy, 0.9f * s, new Vector3f());
        glowDisc(g, gc, ir * 2.6f, MOON, glowA);
        // This is the only highlight; its alpha follows openness directly.
        lidDisc(g, ix - ir * 0.35f, iy + ir * 0.4f, ir * 0.18f, 0.55f * s, ShellCtx.argb(0xFFFFFF, 0.8f * open),
                ShellCtx.argb(0xFFFFFF, 0f), w, halfH, 10);
    }

    /** Soft radial glow in the eye plane (right/up). */
    private void glowDisc(ShellCtx.Batch b, Vector3f c0, float r, int rgb, float a) {
        Vector3f p0 = new Vector3f(), p1 = new Vector3f();
        // Center vertices get full alpha and rim vertices zero, giving a radial falloff.
        int in = ShellCtx.argb(rgb, a), out = ShellCtx.argb(rgb, 0f);
        int n = 20;
        for (int k = 0; k < n; k++) {
            float a0 = (float) (Math.PI * 2 * k / n), a1 = (float) (Math.PI * 2 * (k + 1) / n);
            // The disc lies in the right/up plane, facing along fwd.
            p0.set(c0).fma(Mth.cos(a0) * r, right).fma(Mth.sin(a0) * r, up);
            p1.set(c0).fma(Mth.cos(a1) * r, right).fma(Mth.sin(a1) * r, up);
            b.vertex(c0.x, c0.y, c0.z, in);
            b.vertex(p0.x, p0.y, p0.z, out);
            b.vertex(p1.x, p1.y, p1.z, out);
            b.vertex(c0.x, c0.y, c0.z, in);
        }
    }

    /**
     * Films from the nape of every framed living entity inside the shell (except the owner).
     * While slack they hang down and back; otherwise they rise and, with the eye open, a thin
     * thread links their tip to the pupil. Entities come from the client level.
     */
    private void films(ShellCtx c, float s, float open, float a) {
        float since0 = c.d.param(5);
        ClientLevel world = Minecraft.getInstance().level;
        // Param 5 is the start time of the films. At zero or less, or with no client level, no
        // films are drawn.
        if (since0 <= 0f || world == null) return;

        float now = c.d.age + c.pt;
        // slack before param 4 or while the eye is mostly shut
        boolean slack = now < c.d.param(4) || open < 0.3f;
        ShellCtx.Batch flat = c.flat(), g = c.glow();
        Vector3f pupil = eyePoint(0f, 0f, 0.5f * s, new Vector3f());
        float r = c.d.radius;
        // The query box is the shell's cube; the exact spherical test is done below with a 0.5
        // margin.
        AABB box = new AABB(c.center.x - r, c.center.y - r, c.center.z - r,
                c.center.x + r, c.center.y + r, c.center.z + r);
        Vec3 cam = c.cam;
        boolean firstPerson = Minecraft.getInstance().options.getCameraType().isFirstPerson();
        Entity camEnt = Minecraft.getInstance().getCameraEntity();
        for (LivingEntity le : world.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && e.getId() != c.d.ownerId)) {
            // the camera entity is skipped only in first person
            if (firstPerson && le == camEnt) continue;
            if (!MoonPalace.framedClient(le)) continue;
            // only inside the shell
            Vec3 p = le.getPosition(c.pt);
            if (p.distanceTo(c.center) > r - 0.5) continue;
            // start is staggered per entity
            float persiod = now - since0 - le.getId() % 8 * 2f;
            if (persiod < 0f) continue;
            // point at the nape, behind the head
            float yaw = Mth.rotLerp(c.pt, le.yBodyRotO, le.yBodyRot) * Mth.DEG_TO_RAD;
            Vector3f back = new Vector3f(Mth.sin(yaw), 0, -Mth.cos(yaw));
            // The nape is 0.18 below eye height, offset back by 0.22 of width relative to a 0.6
            // width. An entity 0.6 wide is offset 0.22 blocks.
            Vector3f nape = new Vector3f((float) (p.x - c.center.x),
                    (float) (p.y - c.center.y + le.getEyeHeight() - 0.18),
                    (float) (p.z - c.center.z)).fma(0.22f * le.getBbWidth() / 0.6f, back);
            // slack: down and back; otherwise up and back
            Vector3f dir = slack ? new Vector3f(back).mul(0.45f).add(0, -0.9f, 0).normalize()
                    : new Vector3f(back).mul(0.75f).add(0, 0.65f, 0).normalize();
            // the film grows to full length over 3 ticks
            float grow = Mth.clamp(persiod / 3f, 0f, 1f);
            // The film is full length at 0.95 blocks.
            float len = 0.95f * grow;
            Vector3f tip = new Vector3f(nape).fma(len, dir);
            Vector3f to = new Vector3f((float) (cam.x - c.center.x), (float) (cam.y - c.center.y),
                    (float) (cam.z - c.center.z)).sub(nape);
            // The strip's width runs across both the film direction and the view direction, so it
            // faces the camera. It is 0.32 wide.
            Vector3f perp = new Vector3f(dir).cross(to).normalize().mul(0.16f);
            // If dir is parallel to the view direction, the cross product is zero and normalize
            // gives NaN, so the film is skipped.
            if (!Float.isFinite(perp.x)) continue;
            Vector3f w0 = new Vector3f(nape).add(perp), w1 = new Vector3f(tip).add(perp),
                    w2 = new Vector3f(tip).sub(perp), w3 = new Vector3f(nape).sub(perp);
            int film = 0xFF121014;
            // dark film strip facing the camera
            c.quad(flat, w0, w1, w2, w3, film, film, film, film);
            // three pale windows along the strip, nudged toward the camera
            for (int k = 0; k < 3; k++) {
                float t0 = (0.08f + k * 0.31f) * len, t1 = t0 + 0.24f * len;
                Vector3f b0 = new Vector3f(nape).fma(t0, dir), b1 = new Vector3f(nape).fma(t1, dir);
                Vector3f mid = new Vector3f(perp).mul(0.62f);
                // Windows are pushed 0.02 toward the camera so they draw over the strip instead of
                // flickering against it.
                Vector3f p0 = new Vector3f(b0).add(mid).fma(0.02f, to.normalize(new Vector3f()));
                Vector3f p1 = new Vector3f(b1).add(mid).fma(0.02f, to.normalize(new Vector3f()));
                Vector3f p2 = new Vector3f(b1).sub(mid).fma(0.02f, to.normalize(new Vector3f()));
                Vector3f p3 = new Vector3f(b0).sub(mid).fma(0.02f, to.normalize(new Vector3f()));
                int cloud = ShellCtx.argb(WINDOW, 0.45f * a);
                c.quad(g, p0, p1, p2, p3, cloud, cloud, cloud, cloud);
            }
            // thin thread from the film's tip to the pupil, fading toward the pupil
            if (!slack && open > 0.3f) {
                Vector3f toP = new Vector3f(pupil).sub(tip),
                        perp3 = new Vector3f(toP).cross(to).normalize().mul(0.05f);
                // A thread pointing straight at the camera gives a NaN width, so it is skipped.
                if (Float.isFinite(perp3.x)) {
                    // The thread fades from 0.16 alpha at the tip to 0.03 at the pupil, scaled by
                    // openness.
                    int pc = ShellCtx.argb(MOON, 0.16f * a * open), pc0 = ShellCtx.argb(MOON, 0.03f * a * open);
                    c.quad(g, new Vector3f(tip).add(perp3), new Vector3f(pupil).add(perp3),
                            new Vector3f(pupil).sub(perp3), new Vector3f(tip).sub(perp3), pc, pc0, pc0, pc);
                }
            }
        }
    }
}
