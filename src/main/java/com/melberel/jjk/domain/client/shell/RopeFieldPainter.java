/*
 * Draws the rope-field shell backdrop each frame, only while the viewer is inside and visibility
 * is above 0.01. paint fills a ground band from the clip plane up to eye height, then scatters
 * blades and stone posts, strings a sagging rope ring and finally adds the optional glow band.
 * Placement comes from G2Paint.rand keyed by the shell seed plus fixed per-property offsets, so
 * layout is identical every frame. faceCamera must run before each G2Paint.bar group because it
 * rebuilds the shared r and u vectors around pivot. The scratch vectors a to d are reused by
 * ground, rope and imbued.
 */
package com.melberel.jjk.domain.client.shell;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Rope field: a ground band, a scatter of leaning blades, stone posts (some with cross arms, some broken),
 * a sagging rope ring around the field and an optional pulsing glow band.
 */
public final class RopeFieldPainter implements ShellPainter {
    /**
     * Plain 24-bit RGB; every use ORs in 0xFF000000 for full alpha after lerping toward the
     * horizon colour.
     */
    static final int GROUND = 0x9C988E, BLADE = 0x3A3640, STONE = 0x6A6670, ROPE = 0x8C7A52;
    /**
     * Per-instance scratch shared across calls: pivot is the base point of the current blade or
     * post, r and u the facing frame set by faceCamera.
     */
    private final Vector3f pivot = new Vector3f(), r = new Vector3f(), u = new Vector3f();
    private final Vector3f a = new Vector3f(), b = new Vector3f(), c = new Vector3f(), d = new Vector3f();
    private final Vector3f segDir = new Vector3f();

    @Override
    public void paint(ShellCtx ctx) {
        if (!ctx.inside) return;
        float vis = ctx.vis; if (vis <= 0.01f) return;
        // Horizon colour interpolated by partial tick with the alpha byte dropped; distant shapes
        // fade toward it.
        int hor = ctx.d.blend(ctx.d.prevHorizon, ctx.d.horizon, ctx.pt) & 0xFFFFFF;
        ground(ctx, hor);
        float R = ctx.d.radius;
        ShellCtx.Batch g = ctx.flat();
        // Shapes are handed a clip height 0.02 above the plane, matching ground's band bottom.
        float yClip = ctx.yClip + 0.02f;
        long seed = ctx.d.seed;

        // BLADES — leaning blades standing on the ground, thinning out with distance
        int blades = ctx.fast ? 300 : 640;
        for (int i = 0; i < blades; i++) {
            float face = G2Paint.rand(seed, 2000 + i);
            // Squaring face bunches blades near the field: face 0.5 gives rr = R*(1.25 +
            // 7.75*0.25) = 3.1875R, not the midpoint 5.125R.
            float rr = R * (1.25f + 7.75f * face * face);
            float ang = 6.2832f * G2Paint.rand(seed, 3000 + i);
            pivot.set(Mth.cos(ang) * rr, ctx.yClip, Mth.sin(ang) * rr);
            faceCamera(ctx);
            // Lean lies in [-0.45, 0.45) radians and height in [3, 7); distinct key offsets (2000,
            // 3000, 4000, 5000) keep each property's random stream separate for up to 1000 blades.
            float lean = (G2Paint.rand(seed, 4000 + i) - 0.5f) * 0.9f;
            float ht = 3.0f + 4.0f * G2Paint.rand(seed, 5000 + i);
            // Maps rr back to 0..1 across the ring (equal to face squared), so face 0.5 gives
            // 0.25; the lerp below keeps at least 5% horizon tint even at the nearest blade.
            float dist01 = (rr - 1.25f * R) / (7.75f * R);
            int blade = 0xFF000000 | G2Paint.lerpRgb(BLADE, hor, dist01 * 0.95f + 0.05f);
            float sx = Mth.sin(lean), sy = Mth.cos(lean);
            float mx = sx * ht * 0.72f, my = sy * ht * 0.72f;
            // Three strokes in the r/u frame: a stem from just below the ground to 72% height, a
            // short crosspiece of half-length 0.45 centred there along (sy, -sx), perpendicular to
            // the lean, and the tip stroke to full height.
            G2Paint.bar(ctx, g, pivot, r, u, 0, -0.3f, mx, my, 0.28f, blade, ctx.rr, yClip);
            G2Paint.bar(ctx, g, pivot, r, u, mx - sy * 0.45f, my + sx * 0.45f, mx + sy * 0.45f, my - sx * 0.45f, 0.18f, blade, ctx.rr, yClip);
            G2Paint.bar(ctx, g, pivot, r, u, mx, my, sx * ht, sy * ht, 0.2f, blade, ctx.rr, yClip);
        }

        // STONE posts; full-height ones get a cross arm, possibly shortened on one side
        for (int i = 0; i < 36; i++) {
            float face = G2Paint.rand(seed, 6000 + i);
            // Posts use a linear radius spread, 1.4R to 8R, unlike the squared spread of the
            // blades.
            float rr = R * (1.4f + 6.6f * face);
            float ang = 6.2832f * G2Paint.rand(seed, 6100 + i);
            pivot.set(Mth.cos(ang) * rr, ctx.yClip, Mth.sin(ang) * rr);
            faceCamera(ctx);
            float rh = 14.0f + 18.0f * G2Paint.rand(seed, 6200 + i);
            float rs = rh * 0.30f, crY = rh * 0.70f, rib = 2.2f;
            float dist01 = (rr - 1.4f * R) / (6.6f * R);
            int rb = 0xFF000000 | G2Paint.lerpRgb(STONE, hor, dist01 * 0.9f + 0.1f);
            float lean = (G2Paint.rand(seed, 6300 + i) - 0.5f) * 0.25f;
            // About one post in four is broken off at 55% height; only unbroken posts get the
            // cross arm.
            float topY = G2Paint.rand(seed, 6400 + i) < 0.25f ? rh * 0.55f : rh;
            G2Paint.bar(ctx, g, pivot, r, u, 0, -0.5f, lean * topY, topY, rib, rb, ctx.rr, yClip);
            if (topY >= rh) {
                // drop is 0, 1 or 2 with roughly equal odds: 1 shortens the left arm to 35%, 2 the
                // right, 0 keeps both; for rh 20, rs is 6, so a shortened arm reaches 2.1.
                int drop = (int)(G2Paint.rand(seed, 6500 + i) * 3f);
                // Shifting the arm centre by lean*crY keeps it on the leaning post.
                float cx = lean * crY;
                G2Paint.bar(ctx, g, pivot, r, u, cx - (drop == 1 ? rs * 0.35f : rs), crY, cx + (drop == 2 ? rs * 0.35f : rs), crY, rib * 0.9f, rb, ctx.rr, yClip);
            }
        }

        // the sagging rope ring around the field
        int segs = 96, rc = 0xFF000000 | G2Paint.lerpRgb(ROPE, hor, 0.45f);
        Vector3f pa = new Vector3f(), pb = new Vector3f();
        for (int i = 0; i < segs; i++) {
            float t0 = i / (float)segs, t1 = (i + 1) / (float)segs;
            // radius 1.7R; the 96 segments give 8 per sag span of ringPoint.
            ringPoint(ctx, R * 1.7f, t0, pa); ringPoint(ctx, R * 1.7f, t1, pb);
            rope(ctx, g, pa, pb, rc, 0.9f, yClip);
        }
        imbued(ctx, vis);
    }

    /**
     * Fills the sphere wall of radius ctx.rr between the clip plane and the eye height with a ring
     * of 96 quads, rubble-coloured at the bottom and pure horizon colour at the top; skipped when
     * the eye is within 0.05 of the clip height.
     */
    private void ground(ShellCtx ctx, int hor) {
        ShellCtx.Batch g = ctx.flat();
        float yClip = ctx.yClip + 0.02f;
        float yTop = ctx.o.y;
        if (yTop <= yClip + 0.05f) return;
        // Horizontal radius of the sphere at each height; clamping to 0 avoids a NaN square root
        // when the height exceeds rr.
        float r0 = Mth.sqrt(Math.max(0, ctx.rr * ctx.rr - yClip * yClip));
        float r1 = Mth.sqrt(Math.max(0, ctx.rr * ctx.rr - yTop * yTop));
        int segs = 96;
        int rubble = 0xFF000000 | G2Paint.lerpRgb(GROUND, hor, 0.35f), horiz = 0xFF000000 | hor;
        for (int i = 0; i < segs; i++) {
            float f0 = (float)(2 * Math.PI * i / segs), f1 = (float)(2 * Math.PI * (i + 1) / segs);
            a.set(Mth.cos(f0) * r0, yClip, Mth.sin(f0) * r0);
            b.set(Mth.cos(f1) * r0, yClip, Mth.sin(f1) * r0);
            c.set(Mth.cos(f1) * r1, yTop, Mth.sin(f1) * r1);
            d.set(Mth.cos(f0) * r1, yTop, Mth.sin(f0) * r1);
            ctx.quad(g, a, b, c, d, rubble, rubble, horiz, horiz);
        }
    }

    /**
     * Sets r to the horizontal unit vector perpendicular to the eye-to-pivot direction and u to
     * world up, so bars lie in a vertical plane facing the viewer; a pivot straight above or below
     * the eye falls back to length 1 instead of dividing by zero.
     */
    private void faceCamera(ShellCtx ctx) {
        float dx = pivot.x - ctx.o.x, dz = pivot.z - ctx.o.z;
        float hlen = Mth.sqrt(dx * dx + dz * dz); if (hlen < 0.001f) hlen = 1f;
        r.set(-dz / hlen, 0, dx / hlen);
        u.set(0, 1, 0);
    }

    /**
     * Splits the ring into 12 spans via the fractional part s of u01*12; height is 18 above clip
     * at each span end and dips to 9 above at s = 0.5.
     */
    private void ringPoint(ShellCtx ctx, float rad, float u01, Vector3f out) {
        float ang = u01 * 6.2832f;
        float s = (u01 * 12) % 1f;
        float y = ctx.yClip + 18.0f - 36.0f * s * (1.0f - s);
        out.set(Mth.cos(ang) * rad, y, Mth.sin(ang) * rad);
    }

    /** A single rope segment as a little ribbon face-on to the camera. */
    private void rope(ShellCtx ctx, ShellCtx.Batch g, Vector3f p0, Vector3f p1, int col, float width, float yClip) {
        segDir.set(p1).sub(p0);
        Vector3f mid = new Vector3f(p0).add(p1).mul(0.5f);
        Vector3f toV = new Vector3f(mid).sub(ctx.o);
        // Crossing the segment with the view ray gives a width direction perpendicular to both;
        // near-parallel cases return before normalising a zero vector.
        Vector3f side = new Vector3f(segDir).cross(toV);
        if (side.lengthSquared() < 1e-6f) return;
        side.normalize().mul(width * 0.5f);
        a.set(p0).add(side); b.set(p1).add(side); c.set(p1).sub(side); d.set(p0).sub(side);
        // Each corner goes through ShellMath.project with v as the last argument; a NaN result or
        // a corner below yClip drops the whole segment.
        for (Vector3f v : new Vector3f[]{a, b, c, d}) {
            if (Float.isNaN(ShellMath.project(ctx.o, new Vector3f(v), ctx.rr, v)) || v.y < yClip) return;
        }
        ctx.quad(g, a, b, c, d, col, col, col, col);
    }

    /** Pulsing glow band tinted by parameter 0; skipped when that colour is not positive. */
    private void imbued(ShellCtx ctx, float vis) {
        // The parameter is read as packed RGB; zero or negative turns the band off.
        int rgb = (int) ctx.d.param(0);
        if (rgb <= 0) return;
        ShellCtx.Batch add = ctx.glow();
        int segs = 72;
        float y0 = ctx.yClip + 5f, y1 = ctx.yClip + 13f;
        for (int i = 0; i < segs; i++) {
            float f0 = (float)(2 * Math.PI * i / segs), f1 = (float)(2 * Math.PI * (i + 1) / segs);
            // Three bright lobes around the ring that drift as time advances; squaring bright
            // sharpens them, and alpha peaks at 0.12 times vis.
            float bright = 0.5f + 0.5f * Mth.sin(f0 * 3.0f - ctx.time * 0.06f);
            float aa = 0.12f * vis * bright * bright;
            float r0 = Mth.sqrt(Math.max(0, ctx.rr * ctx.rr - y0 * y0)), r1b = Mth.sqrt(Math.max(0, ctx.rr * ctx.rr - y1 * y1));
            a.set(Mth.cos(f0) * r0, y0, Mth.sin(f0) * r0); b.set(Mth.cos(f1) * r0, y0, Mth.sin(f1) * r0);
            c.set(Mth.cos(f1) * r1b, y1, Mth.sin(f1) * r1b); d.set(Mth.cos(f0) * r1b, y1, Mth.sin(f0) * r1b);
            // The band's bottom edge carries the alpha and the top edge is fully transparent, so
            // the glow fades upward.
            int ac = ShellCtx.argb(rgb, aa), z = ShellCtx.argb(rgb, 0f);
            ctx.quad(add, a, b, c, d, ac, ac, z, z);
        }
    }
}
