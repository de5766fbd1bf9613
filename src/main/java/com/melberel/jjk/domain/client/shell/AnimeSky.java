package com.melberel.jjk.domain.client.shell;

import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.domain.ShellLook;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Flat anime-style sky art painted over the domain shell, chosen by the
 * domain's inside look.
 *
 * <p>Every element is flat-colour geometry: stacked latitude bands,
 * concentric sun rings, sunburst rays, hands built from discs and
 * rectangles, and a spotlight shaft.
 *
 * <p>Geometry is placed with {@link ShellCtx#onShell}, or on a sphere of
 * {@link #nearDist} blocks around the domain centre while that is set.
 */
public final class AnimeSky {

    public static boolean on() {
        return AnimeStyle.on(AnimeStyle.Category.DOMAINS);
    }

    private AnimeSky() {}

    /** Distance (blocks) from the domain centre at which elements are placed
     *  instead of on the shell; 0 means on the shell. Set by a look's pass
     *  and reset to 0 when that pass ends. */
    private static float nearDist;

    public static void paint(ShellCtx ctx) {
        float v = ctx.vis;
        // Below this visibility nothing is drawn, so a domain that is barely faded in or nearly
        // faded out costs no geometry.
        if (v <= 0.02f) return;
        ShellCtx.Batch tr = ctx.translucent();
        ShellCtx.Batch gl = ctx.glow();
        // flat facing direction from the domain's look yaw
        float yawR = ctx.d.lookYaw * Mth.DEG_TO_RAD;
        Vector3f yaw = new Vector3f(
                Mth.sin(yawR), 0f, -Mth.cos(yawR));
        switch (ctx.d.insideLook) {
            case BLOOD_SKY -> {
                // red bands and dark sun rings ahead, on a near sphere
                nearDist = 48.0f;
                bands(ctx, tr, new float[]{2, 10, 30, 90},
                        new int[]{0xC8102E, 0x5A0008, 0x1A0003}, 0.45f * v);
                Vector3f bs = dir(yaw, 16f);
                rings(ctx, tr, bs, new float[]{0.36f, 0.32f, 0.285f},
                        new int[]{0x1A0003, 0xC8102E, 0x2A0004}, 0.85f * v);
                nearDist = 0.0f;
            }
            case CRATER -> {
                // orange bands, a turning ray burst and sun rings ahead
                bands(ctx, tr, new float[]{0, 10, 35, 90},
                        new int[]{0xFF6A12, 0x8A1A04, 0x240402}, 0.38f * v);
                nearDist = 16.0f;
                Vector3f cr = dir(yaw, 32f);
                rays(ctx, tr, cr, 0.20f, 0.42f, 14, 0xFF8A1A, 0.80f * v,
                        ctx.time * 0.004f);
                rings(ctx, tr, cr, new float[]{0.19f, 0.15f, 0.09f},
                        new int[]{0xC81E08, 0xFF8A1A, 0xFFF0B0}, 0.95f * v);
                nearDist = 0.0f;
            }
            case HORIZON -> {
                // pale blue bands, a sun ahead with a glowing ray burst
                bands(ctx, tr, new float[]{0, 8, 30, 90},
                        new int[]{0xC8F0FF, 0x5CB8F0, 0x1E78D8}, 0.30f * v);
                Vector3f hz = dir(yaw, 30f);
                rings(ctx, tr, hz, new float[]{0.16f, 0.11f, 0.07f},
                        new int[]{0xFFB040, 0xFFE070, 0xFFFFF0}, 0.95f * v);
                rays(ctx, gl, hz, 0.17f, 0.40f, 12, 0xFFE8A0, 0.35f * v,
                        ctx.time * 0.003f);
            }
            case VOID_NET -> {
                // dark bands ringed by nine hands at staggered heights
                bands(ctx, tr, new float[]{0, 15, 45, 90},
                        new int[]{0x2A2632, 0x15121C, 0x07060A}, 0.45f * v);
                for (int i = 0; i < 9; i++) {
                    float az = i * Mth.TWO_PI / 9f + 0.3f;
                    // (i * 37 % 7) steps through 0, 2, 4, 6, 1, 3, 5, 0, 2 for i = 0..8, giving
                    // elevations of 10 to 32 degrees without neighbours sharing a height.
                    float el = 10f + 22 * (i * 37 % 7) / 6f;
                    hand(ctx, tr, dir(new Vector3f(
                            -Mth.sin(az), 0f, Mth.cos(az)), el),
                            0.16f + 0.05f * (i % 3),
                            (i % 2 == 0 ? 1 : -1) * 0.4f + az * 0.1f,
                            0x1C1A22, 0xB8B0C4, 0.85f * v);
                }
            }
            case INK_DEPTHS -> {
                bands(ctx, tr, new float[]{0, 3, 20, 90},
                        new int[]{0x4A38A8, 0x0C0916, 0x020104}, 0.40f * v);
            }
            case PARLOUR -> {
                // six pulsing spoke suns around the player, alternating
                // gold and green, on a near sphere
                bands(ctx, tr, new float[]{0, 10, 40, 90},
                        new int[]{0x1E9E4E, 0x0E3A20, 0x061208}, 0.30f * v);
                nearDist = 9.0f;
                for (int i = 0; i < 6; i++) {
                    // Six suns 60 degrees apart, starting 0.5 rad round; elevation cycles 38, 48,
                    // 58 degrees with i % 3.
                    float az = i * (float) Math.PI * 2f / 6f + 0.5f;
                    Vector3f bz = dir(new Vector3f(
                            -Mth.sin(az), 0f, Mth.cos(az)),
                            38 + 10 * (i % 3));
                    // pulse stays in 0.2..1.0; the phase offset of 1.7 per sun keeps them from
                    // pulsing together.
                    float pulse = 0.6f + 0.4f
                            * Mth.sin(ctx.time * 0.35f + i * 1.7f);
                    int color = (i % 2 == 0) ? 0xFFC83C : 0x3EE07A;
                    // Gold suns turn one way and green suns the other at the same rate.
                    float spin = ctx.time * 0.05f * (i % 2 == 0 ? 1 : -1);
                    rays(ctx, tr, bz, 0.030f, 0.20f + 0.07f * pulse, 12,
                            color, 0.90f * v, spin);
                    // glow pass of the same rays, a little longer
                    rays(ctx, gl, bz, 0.030f, 0.26f + 0.08f * pulse, 12,
                            color, 0.80f * pulse * v, spin);
                    rings(ctx, tr, bz, new float[]{0.060f, 0.045f, 0.025f},
                            new int[]{0x23212A, color, 0xFFFFFF}, v);
                }
                nearDist = 0.0f;
            }
            case ROPE_FIELD -> {
                bands(ctx, tr, new float[]{0, 10, 35, 90},
                        new int[]{0xFFD6E6, 0xE89AB8, 0x5A2A4A}, 0.30f * v);
                rings(ctx, tr, dir(yaw, 38f), new float[]{0.14f, 0.12f},
                        new int[]{0xF4B8D0, 0xFFF4F8}, 0.90f * v);
            }
            case WOMB_VOID -> {
                // moon rings with a faint glow burst, only for moon domains
                if ("moon_palace".equals(ctx.d.specId)
                        || ctx.d.specId.contains("moon")) {
                    Vector3f a = dir(yaw, 32f);
                    rings(ctx, tr, a, new float[]{0.30f, 0.20f, 0.18f},
                            new int[]{0x2A2620, 0xEDE6D3, 0xFFFBF0}, 0.90f * v);
                    rays(ctx, gl, a, 0.20f, 0.42f, 16, 0xEDE6D3, 0.25f * v, 0f);
                }
            }
            default -> {
                // Deadly Sentencing: dark blue bands and a spotlight
                if (ctx.d.specId.equals("deadly_sentencing")) {
                    bands(ctx, tr, new float[]{0, 20, 90},
                            new int[]{0x22375A, 0x050A18}, 0.65f * v);
                    spotlight(ctx, tr, gl, 0xFFE8B0, v);
                }
            }
        }
    }

    // ---- projection helper -------------------------------------------------

    /** Places a direction on the shell, or on the near sphere of radius
     *  {@link #nearDist} around the centre while that is set. Returns the
     *  distance used; NaN when the shell does not catch the direction. */
    private static float aim(ShellCtx ctx, Vector3f worldDir, Vector3f out) {
        // With nearDist at 0 the shell decides the distance, and a miss comes back as NaN, which
        // every caller checks.
        if (nearDist <= 0f) {
            return ctx.onShell(worldDir, out);
        }
        // ctx.o is the domain centre; the point is placed nearDist blocks along worldDir from it.
        out.set(ctx.o).add(worldDir.x * nearDist, worldDir.y * nearDist,
                worldDir.z * nearDist);
        return nearDist;
    }

    /** Unit direction {@code flat} tilted up by {@code deg} degrees. */
    static Vector3f dir(Vector3f flat, float deg) {
        float e = deg * Mth.DEG_TO_RAD;
        return new Vector3f(flat.x * Mth.cos(e), Mth.sin(e),
                flat.z * Mth.cos(e)).normalize();
    }

    // ---- sky bands (latitude stack, full 360°) -----------------------------

    /** Stacked latitude bands: {@code elevs} are ascending elevation bounds in
     *  degrees (horizon = 0, zenith = 90), {@code colors} one per band, all at
     *  {@code alpha}. A segment is skipped if any corner misses the shell or
     *  falls below the clip height. */
    static void bands(ShellCtx ctx, ShellCtx.Batch b, float[] elevs,
                      int[] colors, float alpha) {
        // 48 segments of 7.5 degrees each round the full circle.
        final int seg = 48;
        Vector3f d = new Vector3f();
        Vector3f[] p = {new Vector3f(), new Vector3f(),
                new Vector3f(), new Vector3f()};
        // elevs carries one more bound than there are bands, so colors needs elevs.length - 1
        // entries; a single bound draws nothing.
        for (int band = 0; band + 1 < elevs.length; band++) {
            float e0 = elevs[band] * Mth.DEG_TO_RAD;
            float e1 = elevs[band + 1] * Mth.DEG_TO_RAD;
            int c = ShellCtx.argb(colors[band], alpha);
            for (int s = 0; s < seg; s++) {
                float a0 = s * Mth.TWO_PI / seg;
                float a1 = (s + 1) * Mth.TWO_PI / seg;
                boolean ok = true;
                for (int i = 0; i < 4; i++) {
                    // Corners go (a0,e0), (a1,e0), (a1,e1), (a0,e1), so the quad winds round the
                    // segment in order.
                    float az = (i == 0 || i == 3) ? a0 : a1;
                    float el = (i < 2) ? e0 : e1;
                    d.set(Mth.cos(el) * Mth.cos(az),
                            Mth.sin(el),
                            Mth.cos(el) * Mth.sin(az));
                    if (Float.isNaN(aim(ctx, d, p[i]))
                            || p[i].y < ctx.yClip) ok = false;
                }
                if (ok) ctx.quad(b, p[0], p[1], p[2], p[3], c, c, c, c);
            }
        }
    }

    // ---- sun rings + sunburst wedges ---------------------------------------

    /** Concentric sun RINGS centred on a world direction: {@code radii} are
     *  angular radii, {@code colors} one per ring, drawn in array order. */
    static void rings(ShellCtx ctx, ShellCtx.Batch b, Vector3f axisDir,
                      float[] radii, int[] colors, float alpha) {
        for (int i = 0; i < radii.length; i++) {
            Vector3f c = new Vector3f(axisDir);
            // Every ring uses the same axis, so a miss on the first ring returns before any ring
            // is drawn.
            float t = aim(ctx, c, new Vector3f());
            if (Float.isNaN(t)) return;
            // Each later disc sits slightly closer to the centre, so it
            // draws over the one before it.
            Vector3f o = new Vector3f(ctx.o).add(
                    new Vector3f(axisDir).mul(t * (1f - 0.002f * i)));
            // The radius is angular, so it is scaled by the distance to become blocks: 0.36 at 48
            // blocks gives 17.28.
            ctx.disc(b, o, axisDir, radii[i] * t, colors[i], alpha, false);
        }
    }

    /** Sunburst rays — wedges radiating from {@code axisDir}: full colour at
     *  the inner radius, fading to transparent at the tips (angular radii;
     *  rays alternate long/short). */
    static void rays(ShellCtx ctx, ShellCtx.Batch b, Vector3f axisDir,
                     float innerAng, float outerAng, int count,
                     int rgb, float alpha, float rot) {
        Vector3f u = new Vector3f(), w = new Vector3f(), q = new Vector3f();
        Vector3f il = new Vector3f(), ir = new Vector3f(), tip = new Vector3f();
        ShellMath.basis(axisDir, u, w);
        for (int i = 0; i < count; i++) {
            float a = i * Mth.TWO_PI / count + rot;
            // Each wedge base spans 70% of its angular slot, so neighbouring rays leave a gap
            // between them.
            float half = 0.35f * Mth.TWO_PI / count;
            // Odd rays reach only 70% of the outer radius, so long and short rays alternate.
            float tipAng = outerAng * (i % 2 == 0 ? 1f : 0.7f);
            // A ray is skipped whole if any of its three points misses, so no ray is drawn partly
            // clipped.
            if (!ray(ctx, axisDir, u, w, innerAng, a - half, q, il)
                    || !ray(ctx, axisDir, u, w, innerAng, a + half, q, ir)
                    || !ray(ctx, axisDir, u, w, tipAng, a, q, tip)) continue;
            int core = ShellCtx.argb(rgb, alpha);
            int clear = ShellCtx.argb(rgb, 0f);
            // The tip is passed twice, which turns the quad into a triangle fading to clear at the
            // point.
            ctx.quad(b, il, ir, tip, tip, core, core, clear, clear);
        }
    }

    /** Projection of the point at angular radius ang / angle a around the
     *  axis — false when it misses the shell or falls below the clip height. */
    private static boolean ray(ShellCtx ctx, Vector3f axis, Vector3f u,
                               Vector3f w, float ang, float a, Vector3f q,
                               Vector3f out) {
        // For small ang this offsets the axis by about ang radians in the u/w plane.
        q.set(axis).add(
                u.x * Mth.cos(a) * ang + w.x * Mth.sin(a) * ang,
                u.y * Mth.cos(a) * ang + w.y * Mth.sin(a) * ang,
                u.z * Mth.cos(a) * ang + w.z * Mth.sin(a) * ang)
                .normalize();
        return !Float.isNaN(aim(ctx, q, out)) && out.y >= ctx.yClip;
    }

    // ---- hands (disc palm + fingers + thumb) -------------------------------

    /** A flat hand: round palm, four rectangular fingers with round tips and
     *  a thumb, drawn as a slightly larger rim pass then a fill pass. Roll
     *  tilts it in its plane. */
    static void hand(ShellCtx ctx, ShellCtx.Batch b, Vector3f worldDir,
                     float deg, float roll, int color, int rim, float alpha) {
        Vector3f up = new Vector3f(), rt = new Vector3f();
        ShellMath.basis(worldDir, up, rt);
        float cr = Mth.cos(roll), sr = Mth.sin(roll);
        // Rotating both basis vectors by roll keeps u and rr at right angles.
        Vector3f u = new Vector3f(up).mul(cr).add(new Vector3f(rt).mul(sr));
        Vector3f rr = new Vector3f(rt).mul(cr).sub(new Vector3f(up).mul(sr));

        for (int pass = 0; pass < 2; pass++) {
            // pass 0: rim (slightly larger); pass 1: fill
            float grow = pass == 0 ? 0.035f : 0f;
            int c = ShellCtx.argb(pass == 0 ? rim : color, alpha);
            // palm: a disc, width ≈ 1.0 hand units
            blob(ctx, b, worldDir, u, rr, 0f, -0.12f * deg,
                    0.50f * deg + grow * deg * 3f, c);
            // four fingers, spread across the palm
            for (int i = 0; i < 4; i++) {
                // Fingers sit at -0.33, -0.11, 0.11 and 0.33 hand units; the middle two are 0.16
                // longer.
                float cu = (-0.33f + 0.22f * i) * deg;
                float len = (0.50f + (i == 1 || i == 2 ? 0.16f : 0f)) * deg;
                float hw = 0.085f * deg + grow * deg;
                rect(ctx, b, worldDir, u, rr, cu - hw, 0.20f * deg,
                        cu + hw, 0.20f * deg + len, c);
                blob(ctx, b, worldDir, u, rr, cu, 0.20f * deg + len, hw, c);
            }
            // thumb, off the palm's left edge
            float tu = -0.62f * deg;
            float tr = 0.09f * deg + grow * deg;
            rect(ctx, b, worldDir, u, rr, tu - tr, -0.30f * deg,
                    tu + tr, 0.08f * deg, c);
            blob(ctx, b, worldDir, u, rr, tu, 0.08f * deg, tr, c);
        }
    }

    /** A round disc of one colour, offset from the hand direction and pulled
     *  slightly toward the centre. */
    private static void blob(ShellCtx ctx, ShellCtx.Batch b, Vector3f center,
                             Vector3f u, Vector3f rr, float cu, float cv,
                             float r, int c) {
        Vector3f d = new Vector3f(center).add(new Vector3f(u).mul(cu))
                .add(new Vector3f(rr).mul(cv)).normalize();
        Vector3f o = new Vector3f();
        float t = aim(ctx, d, o);
        if (Float.isNaN(t) || o.y < ctx.yClip) return;
        // The 0.0015 pull toward the centre lets a tip disc draw over the finger rectangle beneath
        // it.
        ctx.disc(b, o.lerp(ctx.o, 0.0015f, new Vector3f()), d, r * t,
                c & 0xFFFFFF, (c >>> 24) / 255f, false);
    }

    /** One projected hand-unit rectangle as a flat quad; skipped whole if any
     *  corner misses the shell or falls below the clip height. */
    private static void rect(ShellCtx ctx, ShellCtx.Batch b, Vector3f center,
                             Vector3f u, Vector3f rr, float u0, float v0,
                             float u1, float v1, int c) {
        float[][] cs = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
        Vector3f[] p = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            Vector3f d = new Vector3f(center)
                    .add(new Vector3f(u).mul(cs[i][0]))
                    .add(new Vector3f(rr).mul(cs[i][1])).normalize();
            p[i] = new Vector3f();
            // Returns on the first corner that misses, so nothing is drawn for a partly clipped
            // rectangle.
            if (Float.isNaN(aim(ctx, d, p[i])) || p[i].y < ctx.yClip) return;
        }
        ctx.quad(b, p[0], p[1], p[2], p[3], c, c, c, c);
    }

    // ---- spotlight (deadly sentencing) -------------------------------------

    /** A spotlight from above: a frustum shaft from high in the dome down to
     *  a lit pool on the floor at the domain centre. */
    static void spotlight(ShellCtx ctx, ShellCtx.Batch solid,
                          ShellCtx.Batch glow, int rgb, float v) {
        // bot is 20% of rr, but never more than 3.5 blocks.
        float y0 = ctx.rr * 0.9f, top = 0.4f, bot = Math.min(ctx.rr * 0.2f, 3.5f);
        // The 0.03 lift keeps the pool just above the floor clip plane.
        float yB = ctx.yClip + 0.03f;
        int seg = 32;
        for (int i = 0; i < seg; i++) {
            float a0 = i * Mth.TWO_PI / seg, a1 = (i + 1) * Mth.TWO_PI / seg;
            // shaft: frustum, narrow at the top, wide at the pool
            glow.vertex(Mth.cos(a0) * top, y0, Mth.sin(a0) * top, ShellCtx.argb(rgb, 0.40f * v));
            glow.vertex(Mth.cos(a1) * top, y0, Mth.sin(a1) * top, ShellCtx.argb(rgb, 0.40f * v));
            glow.vertex(Mth.cos(a1) * bot, yB, Mth.sin(a1) * bot, ShellCtx.argb(rgb, 0.20f * v));
            glow.vertex(Mth.cos(a0) * bot, yB, Mth.sin(a0) * bot, ShellCtx.argb(rgb, 0.20f * v));
            solid.vertex(Mth.cos(a0) * top, y0, Mth.sin(a0) * top, ShellCtx.argb(rgb, 0.22f * v));
            solid.vertex(Mth.cos(a1) * top, y0, Mth.sin(a1) * top, ShellCtx.argb(rgb, 0.22f * v));
            solid.vertex(Mth.cos(a1) * bot, yB, Mth.sin(a1) * bot, ShellCtx.argb(rgb, 0.12f * v));
            solid.vertex(Mth.cos(a0) * bot, yB, Mth.sin(a0) * bot, ShellCtx.argb(rgb, 0.12f * v));
            // pool at the bottom
            solid.vertex(0f, yB, 0f, ShellCtx.argb(rgb, 0.6f * v));
            solid.vertex(0f, yB, 0f, ShellCtx.argb(rgb, 0.6f * v));
            solid.vertex(Mth.cos(a1) * bot, yB, Mth.sin(a1) * bot, ShellCtx.argb(rgb, 0.38f * v));
            solid.vertex(Mth.cos(a0) * bot, yB, Mth.sin(a0) * bot, ShellCtx.argb(rgb, 0.38f * v));
        }
    }
}
