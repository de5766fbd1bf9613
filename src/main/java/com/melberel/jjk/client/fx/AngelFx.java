package com.melberel.jjk.client.fx;

import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.network.FxPayload;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side ink effects for the Jacob's Ladder technique: the thrown cross, the widening
 * rings, the sky circle and its pillar, and the wings, trumpet and halo drawn on the caster.
 * Every stroke is a quad with a black ink outline under a coloured core.
 */
public final class AngelFx {

    private static final int MAX = 24;

    private record Piece(int kind, net.minecraft.world.phys.Vec3 origin,
                         net.minecraft.world.phys.Vec3 target, float size, int id,
                         float speed, int life, long start, double sky) {}

    private static final java.util.List<Piece> PIECES = new java.util.ArrayList<>();
    /** Entity id → game time of its last ladder cue; the trumpet stays out for a moment after it. */
    private static final java.util.Map<Integer, Long> SOUNDED = new java.util.HashMap<>();

    private static final int WHITE = 0xF4F7FF;
    private static final int GOLD  = 0xF0C840;
    private static final int INK   = 0x23212A;  // the outline under everything
    private static final int FEATHER_TIP = 0xB0BEDC;
    private static final int LIGHT = 0xFFF6C8;  // the glow disc and the pillar's light
    private static final int GOLD_LIGHT = 0xFFE896;
    private static final int FULL = 0xF000F0;   // full brightness

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /* Per-frame counters for tests. */
    public static int quads, glowQuads, wingsDrawn, trumpetsDrawn;
    /** When ≥ 0, overrides every piece's age so a test can pin a pose. */
    public static float debugAge = -1;
    /** Packets received per pattern, indexed from 172. */
    public static final int[] received = new int[8];

    /* test readouts: how far the wings reach behind the body, and how far ahead of the
       eyes the trumpet mouth sits */
    public static double wingMinBack = 99, trumpetAhead = -1;
    /** Height of the last sky circle above the highest terrain sampled under it. */
    public static double circleClearance = -1;
    /** Whether the camera stood inside a pillar this frame. */
    public static boolean insidePillar;

    public static boolean handles(int pattern) {
        return pattern >= 172
                && pattern <= 175;
    }

    public static void add(FxPayload p) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) return;
        int life = p.particle() instanceof FxOptions o ? o.life() : 20;
        long now = mc.level.getGameTime();
        // a new piece of the same kind and id replaces the old one; a pillar also replaces its circle
        if (p.count() != 0)
            PIECES.removeIf(q -> q.id == p.count() && (q.kind == p.pattern()
                    || p.pattern() == 175 && q.kind == 174));
        // The cap is checked before the add, so the list can hold MAX + 1 pieces. The oldest piece
        // is dropped first.
        if (PIECES.size() > MAX) PIECES.removeFirst();
        // the sky height is fixed once, when the piece arrives
        double sky = 0;
        if (p.pattern() == 174
                || p.pattern() == 175)
            sky = skyHeight(mc, p.a(), p.size() * 1.3);
        PIECES.add(new Piece(p.pattern(), p.a(), p.b(), p.size(), p.count(), p.speed(), life, now, sky));
        // This indexes from 172 and relies on the pattern being 172 to 179. Only 172 to 175 are
        // handled, so callers are expected to check handles() first.
        received[p.pattern() - 172]++;
        /* one-shot particles on arrival; the lasting shapes are drawn from frame() */
        switch (p.pattern()) {
            case 172 -> {
                PenStrokes.star(PenStrokes.front(p.b(), 0.9), 0.7f, 12, WHITE, 0.4f);
                PenStrokes.burst(PenStrokes.front(p.b(), 0.9),
                        0.5f, 2.0f, 12, 0.045f, -1, 0.4f);
            }
            case 173 -> PenStrokes.burst(p.a().add(0, 1.2, 0),
                    0.8f, 2.6f, 14, 0.05f, -1, 0.45f);
            case 175 -> {
                SOUNDED.put(p.count(), now);
                // a flash in front of the caster, and a burst at the trumpet's bell
                Vec3 cap = PenStrokes.front(p.a().add(0, 1.2, 0), 1.2);
                PenStrokes.star(cap, Math.min(2.4f, p.size() * 0.35f), 14, GOLD, 0.6f);
                PenStrokes.star(PenStrokes.front(cap, 0.15), Math.min(1.7f, p.size() * 0.24f),
                        12, WHITE, 0.6f);
                PenStrokes.burst(cap, p.size() * 0.5f, p.size() * 1.6f, 22, 0.09f, -1, 0.7f);
                if (mc.level.getEntity(p.count()) instanceof LivingEntity who)
                    PenStrokes.burst(trumpetAt(who, 1, 1)[1], 0.15f, 1.3f, 10, 0.035f, -1, 0.45f);
            }
            default -> {}
        }
    }

    public static int active(int kind) {
        int n = 0;
        for (Piece p : PIECES) if (p.kind == kind) n++;
        return n;
    }

    /**
     * The height of the sky circle: at least 22 above the ground, and at least 5 above the
     * highest terrain sampled on its rim and at its centre.
     */
    private static double skyHeight(net.minecraft.client.Minecraft mc, Vec3 ground, double R) {
        double peak = ground.y;
        int rim = 8;
        // There are rim + 1 samples: 8 on the rim and one at the centre.
        for (int i = 0; i <= rim; i++) {
            double a = Math.PI * 2 * i / rim;
            // the last sample is the centre
            double r = i == rim ? 0 : R;
            int h = mc.level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                    Mth.floor(ground.x + Math.cos(a) * r), Mth.floor(ground.z + Math.sin(a) * r));
            peak = Math.max(peak, h);
        }
        // The circle sits at least 22 above the ground point and at least 5 above the peak. For
        // example, with ground at y=64 and a peak of 90, top is max(86, 95) = 95 and the clearance
        // is 5.
        double top = Math.max(ground.y + 22, peak + 5);
        circleClearance = top - peak;
        return top;
    }

    /* ===== the scene being drawn ===== */
    /* Vertices accumulate as camera-relative positions and colours, and are flushed in submit(). */
    private static float[] pos = new float[4096 * 3];
    private static float[] gpos = new float[512 * 3];
    private static int[] col = new int[4096];
    private static int[] gcol = new int[512];
    private static int n, gn;
    private static net.minecraft.world.phys.Vec3 cam = net.minecraft.world.phys.Vec3.ZERO;
    private static float time;

    /* ===== fading near the camera ===== */

    /** 0 within 0.7 of the camera, 1 beyond 1.6, linear between. */
    private static float lens(double dx, double dy, double dz) {
        double t = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Between the two distances the factor rises linearly. For example, at 1.15 it is (1.15 −
        // 0.7) / 0.9 = 0.5.
        return t >= 1.6 ? 1 : t <= 0.7 ? 0
                : (float) ((t - 0.7) / 0.9);
    }

    /** Fade an ARGB colour's alpha by the factor. */
    private static int fade(int argb, float k) {
        if (k >= 1) return argb;
        // Only the alpha byte is scaled and the rgb is kept. For example, alpha 255 at k = 0.5
        // becomes 128.
        return Math.round((argb >>> 24 & 255) * k) << 24 | (argb & 0xFFFFFF);
    }

    /** Fade an unpacked opaque rgb by the factor. */
    private static int scale(int rgb, float k) {
        return Mth.clamp((int) (((rgb >> 16) & 255) * k), 0, 255) << 16
                | Mth.clamp((int) (((rgb >> 8) & 255) * k), 0, 255) << 8
                | Mth.clamp((int) ((rgb & 255) * k), 0, 255);
    }

    /** Linear blend between two inks. */
    private static int lerp(int a, int b, float t) {
        t = Mth.clamp(t, 0, 1);
        return (int) Mth.lerp(t, (a >> 16) & 255, (b >> 16) & 255) << 16
                | (int) Mth.lerp(t, (a >> 8) & 255, (b >> 8) & 255) << 8
                | (int) Mth.lerp(t, a & 255, b & 255);
    }

    /** An rgb colour with the given alpha. */
    private static int argb(int rgb, float a) {
        return Mth.clamp((int) (a * 255), 0, 255) << 24 | rgb & 0xFFFFFF;
    }

    private static void v(net.minecraft.world.phys.Vec3 w, int argb) {
        if (n == col.length) {
            pos = java.util.Arrays.copyOf(pos, n * 6);
            col = java.util.Arrays.copyOf(col, n * 2);
        }
        double x = w.x - cam.x, y = w.y - cam.y, z = w.z - cam.z;
        pos[n * 3] = (float) x;
        pos[n * 3 + 1] = (float) y;
        pos[n * 3 + 2] = (float) z;
        col[n++] = fade(argb, lens(x, y, z));
    }

    /** A glow vertex: opaque, its colour darkened near the camera. */
    private static void g(net.minecraft.world.phys.Vec3 w, int rgb) {
        if (gn == gcol.length) {
            // The glow buffers double in step the same way, starting from 512 vertices.
            gpos = java.util.Arrays.copyOf(gpos, gn * 6);
            gcol = java.util.Arrays.copyOf(gcol, gn * 2);
        }
        double x = w.x - cam.x, y = w.y - cam.y, z = w.z - cam.z;
        gpos[gn * 3] = (float) x;
        gpos[gn * 3 + 1] = (float) y;
        gpos[gn * 3 + 2] = (float) z;
        // Glow vertices are always opaque, so near the camera they darken toward black rather than
        // turning transparent.
        gcol[gn++] = 0xFF000000 | scale(rgb, lens(x, y, z));
    }

    private static void quad(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                             net.minecraft.world.phys.Vec3 c, net.minecraft.world.phys.Vec3 d,
                             int ca, int cb, int cc, int cd) {
        v(a, ca); v(b, cb); v(c, cc); v(d, cd);
    }

    private static void quad(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                             net.minecraft.world.phys.Vec3 c, net.minecraft.world.phys.Vec3 d,
                             int col) {
        quad(a, b, c, d, col, col, col, col);
    }

    /** An outline width that grows with distance from the camera, so far strokes keep their ink. */
    private static double ink(net.minecraft.world.phys.Vec3 at, double want) {
        // The outline never gets thinner than 0.0026 of the camera distance. For example, 0.26 at
        // 100 blocks away.
        return Math.max(want, 0.0026 * at.distanceTo(cam));
    }

    /** A strip between two points, turned toward the camera, with a colour gradient along it. */
    private static void strip(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                              double w0, double w1, int ca, int cb) {
        net.minecraft.world.phys.Vec3 dir = b.subtract(a);
        // The side vector is perpendicular to both the stroke and the line of sight, so the strip
        // faces the camera.
        net.minecraft.world.phys.Vec3 side = dir.cross(cam.subtract(a));
        if (side.lengthSqr() < 1e-9) return; // looking down the stroke
        side = side.normalize();
        quad(a.subtract(side.scale(w0 / 2)), a.add(side.scale(w0 / 2)),
                b.add(side.scale(w1 / 2)), b.subtract(side.scale(w1 / 2)), ca, ca, cb, cb);
    }

    /** A stroke over a slightly wider and longer black ink outline. */
    private static void penLine(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                                double w0, double w1, int rgb, int rgb1, float alpha) {
        double k = ink(a.add(b).scale(0.5), Math.max(w0, w1) * 0.3);
        net.minecraft.world.phys.Vec3 dir = b.subtract(a);
        double L = dir.length();
        if (L < 1e-6) return;
        net.minecraft.world.phys.Vec3 ends = dir.scale(k / L);
        // The outline is wider by k on each side and longer by k at each end. It is drawn first so
        // the colour strip covers its middle.
        strip(a.subtract(ends), b.add(ends), w0 + 2 * k, w1 + 2 * k, argb(INK, alpha), argb(INK, alpha));
        strip(a, b, w0, w1, argb(rgb, alpha), argb(rgb1, alpha));
    }

    /** A strip between two points lying in the plane with the given normal. */
    private static void flat(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                             net.minecraft.world.phys.Vec3 normal, double w, int argb) {
        net.minecraft.world.phys.Vec3 s = b.subtract(a).cross(normal);
        if (s.lengthSqr() < 1e-9) return;
        s = s.normalize().scale(w / 2);
        quad(a.subtract(s), a.add(s), b.add(s), b.subtract(s), argb);
    }

    private static void penFlat(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                                net.minecraft.world.phys.Vec3 n, double w, int rgb, float alpha) {
        double k = ink(a, w * 0.3);
        net.minecraft.world.phys.Vec3 dir = b.subtract(a);
        double L = dir.length();
        if (L < 1e-6) return;
        net.minecraft.world.phys.Vec3 ends = dir.scale(k / L);
        flat(a.subtract(ends), b.add(ends), n, w + 2 * k, argb(INK, alpha));
        flat(a, b, n, w, argb(rgb, alpha));
    }

    /** A horizontal ring over its ink outline. */
    private static void ring(net.minecraft.world.phys.Vec3 c, double r0, double r1,
                             int rgb, float alpha, int seg) {
        double k = ink(c, (r1 - r0) * 0.35);
        // The inner radius is clamped at 0 so the outline of a thin ring cannot invert through the
        // centre.
        annulus(c, Math.max(0, r0 - k), r1 + k, argb(INK, alpha), seg, false);
        annulus(c, r0, r1, argb(rgb, alpha), seg, false);
    }

    /** A ring laid on the terrain, with more segments the larger it is. */
    private static void groundRing(net.minecraft.world.phys.Vec3 c, double r0, double r1,
                                   int rgb, float alpha) {
        // For example, r1 = 5 gives 60 segments. Small rings are floored at 24 segments and large
        // ones capped at 160.
        int seg = Mth.clamp((int) (r1 * 12), 24, 160);
        double k = ink(c, (r1 - r0) * 0.35);
        annulus(c, Math.max(0, r0 - k), r1 + k, argb(INK, alpha), seg, true);
        annulus(c, r0, r1, argb(rgb, alpha), seg, true);
    }

    private static void annulus(net.minecraft.world.phys.Vec3 c, double r0, double r1,
                                int argb, int seg, boolean hug) {
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            quad(at(c, c0 * r0, s0 * r0, hug), at(c, c0 * r1, s0 * r1, hug),
                    at(c, c1 * r1, s1 * r1, hug), at(c, c1 * r0, s1 * r0, hug), argb);
        }
    }

    /** A point at {@code (dx,dz)} from the centre, on the terrain if asked. */
    private static net.minecraft.world.phys.Vec3 at(net.minecraft.world.phys.Vec3 c,
                                                    double dx, double dz, boolean hug) {
        double x = c.x + dx, z = c.z + dz;
        return new net.minecraft.world.phys.Vec3(x, hug ? hug(x, z, c.y) : c.y, z);
    }

    /** The top of the first solid block from two above {@code y} down, eight blocks deep at most. */
    private static double hug(double x, double z, double y) {
        net.minecraft.client.multiplayer.ClientLevel level =
                net.minecraft.client.Minecraft.getInstance().level;
        net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos(
                Mth.floor(x), Mth.floor(y) + 2, Mth.floor(z));
        for (int i = 0; i < 8; i++) {
            var shape = level.getBlockState(p).getCollisionShape(level, p);
            // The result is the top of the block's collision shape plus a small lift, so the ring
            // sits just above slabs and similar blocks.
            if (!shape.isEmpty()) return p.getY()
                    + shape.max(net.minecraft.core.Direction.Axis.Y) + 0.06;
            p.move(0, -1, 0);
        }
        // If nothing solid is found within eight blocks, the given height is used.
        return y + 0.06;
    }

    /** A flat cross: stem along {@code dir}, laid in the horizontal plane. */
    private static void flatCross(net.minecraft.world.phys.Vec3 c, net.minecraft.world.phys.Vec3 dir,
                                  double h, int rgb, float alpha) {
        net.minecraft.world.phys.Vec3 side = dir.cross(UP).normalize();
        double t = h * 0.2;
        penFlat(c.subtract(dir.scale(h * 0.5)), c.add(dir.scale(h * 0.5)), UP, t, rgb, alpha);
        net.minecraft.world.phys.Vec3 arms = c.add(dir.scale(h * 0.18));
        penFlat(arms.subtract(side.scale(h * 0.3)), arms.add(side.scale(h * 0.3)), UP, t, rgb, alpha);
    }

    /** An upright cross turned horizontally toward the camera. */
    private static void standingCross(net.minecraft.world.phys.Vec3 c, double h, int rgb, float alpha) {
        net.minecraft.world.phys.Vec3 toCam = cam.subtract(c);
        net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(toCam.z, 0, -toCam.x);
        // When the camera is straight above or below the cross, the side falls back to the x axis.
        side = side.lengthSqr() < 1e-6 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : side.normalize();
        double t = h * 0.15;
        penLine(c.add(0, -h * 0.62, 0), c.add(0, h * 0.38, 0), t, t, rgb, rgb, alpha);
        net.minecraft.world.phys.Vec3 arm = c.add(0, h * 0.08, 0);
        penLine(arm.subtract(side.scale(h * 0.34)), arm.add(side.scale(h * 0.34)), t, t, rgb, rgb, alpha);
        // a white core up the stem
        strip(c.add(0, -h * 0.55, 0), c.add(0, h * 0.32, 0), t * 0.3, t * 0.3,
                argb(0xFFFFFF, alpha), argb(0xFFFFFF, alpha));
    }

    private static float ease(float t) {
        t = Mth.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /* ===== the conductor ===== */

    static void frame(net.minecraft.client.Minecraft mc,
                      net.minecraft.world.phys.Vec3 camera, long gt, float pt) {
        cam = camera;
        time = gt + pt;
        n = 0;
        gn = 0;
        wingMinBack = 99;
        insidePillar = false;
        java.util.Iterator<Piece> it = PIECES.iterator();
        while (it.hasNext()) {
            Piece p = it.next();
            // debugAge pins every piece to one age and also keeps pieces from expiring below. The
            // partial tick is added so the age moves smoothly between ticks.
            float a = debugAge >= 0 ? debugAge : gt - p.start + pt;
            // A piece is dropped one tick after its life ends. It is also dropped when its start
            // lies more than 40 ticks in the future, which can happen if the game time jumps back.
            if (debugAge < 0 && (a > p.life + 1 || a < -40)) {
                it.remove();
                continue;
            }
            // The life is taken as at least 1 so a zero life cannot divide by zero. t is the
            // piece's progress from 0 to 1.
            float t = Mth.clamp(a / Math.max(1, p.life), 0, 1);
            switch (p.kind) {
                case 172 -> cross(p, a, t);
                case 173 -> haloRing(p, t);
                // the circle alone, opening as the charge grows
                case 174 -> skyCircle(
                        new Vec3(p.origin.x, p.sky, p.origin.z),
                        p.size * 1.3 * (0.45 + 0.55 * ease(p.speed)), ease(t * 3));
                // the circle with the pillar of light under it
                case 175 -> ladder(p, a);
                default -> {}
            }
        }
        // forget ladder cues older than 40 ticks
        SOUNDED.entrySet().removeIf(e -> gt - e.getValue() > 40);
    }

    /**
     * The caster's costume: the trumpet while charging or just after a ladder cue, and for
     * anyone but an NPC the wings while they are out and the halo while they are out or charging.
     * Nothing is drawn in first person or in poses where it would not fit.
     */
    static void body(net.minecraft.client.Minecraft mc, LivingEntity le,
                     com.melberel.jjk.sorcerer.SorcererData d, float pt) {
        boolean fp = le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        if (fp || le.isSleeping() || le.isSwimming() || le.isFallFlying()
                || le.getPose() == net.minecraft.world.entity.Pose.SPIN_ATTACK || le.isInvisible())
            return;
        boolean charging = "jacobs_ladder/jacobs_ladder".equals(d.charging());
        // the trumpet stays out for 24 ticks after a cue
        Long fang = SOUNDED.get(le.getId());
        // Here time is the game time plus the partial tick from the last frame(), so body() is
        // meant to run after frame() in the same frame.
        if (charging || (fang != null && time - fang < 24))
            trumpet(le, charging ? d.chargeProgress() : 1, pt);
        if (le instanceof com.melberel.jjk.entity.npc.SorcererNpc) return;
        if (com.melberel.jjk.technique.angel.JacobsLadderTechnique.wingsOut(d)) wings(le, pt);
        if (com.melberel.jjk.technique.angel.JacobsLadderTechnique.wingsOut(d) || charging)
            halo(le, pt);
    }

    /** Flushes the glow vertices and the pen vertices, each as its own pass. */
    static void submit(com.mojang.blaze3d.vertex.PoseStack ps, net.minecraft.client.renderer.SubmitNodeCollector out) {
        quads = n / 4;
        glowQuads = gn / 4;
        // whole quads only
        int count = n - n % 4;
        int gcount = gn - gn % 4;
        if (gcount > 0) {
            // The arrays are captured now because v() and g() can replace pos and gpos with bigger
            // copies later.
            float[] gx = gpos;
            int[] gc = gcol;
            FxRender.afterTerrain(out.order(-97), ps, com.melberel.jjk.domain.client.DomainShellRenderer.GLOW_DEPTH,
                    (pose, buf) -> {
                        for (int i = 0; i < gcount; i++) buf.addVertex(pose, gx[i * 3], gx[i * 3 + 1], gx[i * 3 + 2])
                                .setColor(gc[i]);
                    });
        }
        if (count > 0) {
            float[] ax = pos;
            int[] ac = col;
            FxRender.afterTerrain(out.order(6), ps, PenStrokes.PEN, (pose, buf) -> {
                for (int i = 0; i < count; i++) buf.addVertex(pose, ax[i * 3], ax[i * 3 + 1], ax[i * 3 + 2])
                        .setUv(0.5f, 0.5f).setColor(ac[i]).setLight(FULL);
            });
        }
    }

    /* ===== the pieces ===== */

    /** The thrown cross: a stroke flying to the target, then a standing cross where it lands. */
    private static void cross(Piece p, float a, float t) {
        net.minecraft.world.phys.Vec3 dir = p.target.subtract(p.origin);
        double len = dir.length();
        if (len < 0.5) return;
        net.minecraft.world.phys.Vec3 n = dir.scale(1 / len);
        // the stroke starts a little ahead of the origin
        net.minecraft.world.phys.Vec3 a0 = p.origin.add(n.scale(Math.min(0.7, len * 0.2)));
        // the head reaches the target over a few ticks
        float prog = ease(a / 2.5f);
        net.minecraft.world.phys.Vec3 head = a0.add(p.target.subtract(a0).scale(prog));
        // The stroke starts to thin at 45% of the life and is gone by the end.
        float t1 = (float) (0.22 * (1 - ease((t - 0.45f) / 0.55f)));
        if (t1 > 0.01f) {
            penLine(a0, head, t1 * 0.4, t1, WHITE, WHITE, 1f);
            // white core
            net.minecraft.world.phys.Vec3 inner = n.cross(cam.subtract(a0));
            strip(a0, head, t1 * 0.12, t1 * 0.3, argb(0xFFFFFF, 1f), argb(0xFFFFFF, 1f));
            if (inner.lengthSqr() > 1e-6) {
                inner = inner.normalize();
                // gold bars across the stroke every 3.5 blocks behind the head
                for (double s = 3; s < len * prog - 1.5; s += 3.5) {
                    net.minecraft.world.phys.Vec3 c = p.origin.add(n.scale(s));
                    penLine(c.subtract(inner.scale(t1 * 1.6)), c.add(inner.scale(t1 * 1.6)),
                            t1 * 0.45, t1 * 0.45, GOLD, GOLD, 1f);
                }
            }
        }
        // once landed: the standing cross grows, settles and fades
        if (prog >= 0.99f) {
            // The cross overshoots to 1.1 by a quarter of the life, settles to 1.0 by 45%, and
            // shrinks to nothing over the last 30%.
            float s = t < 0.25f ? 1.1f * ease(t / 0.25f)
                    : 1.1f - 0.1f * ease((t - 0.25f) / 0.2f);
            if (t > 0.7f) s *= 1 - ease((t - 0.7f) / 0.3f);
            if (s > 0.02f)
                standingCross(PenStrokes.front(p.target.add(0, 0.15, 0), 0.9), 1.3 * s, WHITE, 1f);
        }
    }

    /** Two rings widening over the ground, with four gold crosses circling the rim. */
    private static void haloRing(Piece p, float t) {
        // This is a cubic ease-out: the ring starts at 15% of its size, which is almost fully
        // spread by mid-life.
        double r = p.size * (0.15 + 0.85 * (1 - Math.pow(1 - t, 3)));
        double k = 0.4 * (1 - ease((t - 0.6f) / 0.4f));
        if (k < 0.01) return;
        net.minecraft.world.phys.Vec3 c = p.origin;
        groundRing(c, r - k, r, WHITE, 1f);
        groundRing(c, r * 0.8 - k * 0.3, r * 0.8, GOLD, 1f);
        // each cross lies on the terrain under it
        for (int i = 0; i < 4; i++) {
            double ca = Math.PI / 2 * i + time * 0.02;
            net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(
                    Math.cos(ca), 0, Math.sin(ca));
            net.minecraft.world.phys.Vec3 at = c.add(dir.scale(r * 0.9));
            flatCross(new net.minecraft.world.phys.Vec3(at.x,
                    hug(at.x, at.z, c.y) + 0.01, at.z), dir, Math.max(0.6, k * 3), GOLD, 1);
        }
    }

    /**
     * The circle in the sky: a light disc, three rings, a band of crosses and a seven-pointed
     * star, all opened by {@code open}.
     */
    private static void skyCircle(net.minecraft.world.phys.Vec3 c, double R, float open) {
        if (open <= 0.01f) return;
        final float rot = time * 0.006f;
        int seg = Mth.clamp((int) (R * 5), 32, 120);
        double t = Math.max(0.16, R * 0.035);
        glowDisc(c, R * 1.05, LIGHT, 0.3f * open);
        // outer ring, second ring and an inner seal
        ring(c, R - t, R, WHITE, open, seg);
        ring(c, R * 0.78 - t * 0.6, R * 0.78, WHITE, open, seg);
        ring(c, R * 0.3 - t * 0.6, R * 0.3, GOLD, open, seg / 2);
        // crosses between the outer rings, turning slowly
        for (int i = 0; i < 14; i++) {
            double ca = rot + Math.PI * 2 * i / 14;
            net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(
                    Math.cos(ca), 0, Math.sin(ca));
            flatCross(c.add(dir.scale(R * 0.89)), dir, R * 0.14, i % 2 == 0 ? GOLD : WHITE, open);
        }
        // the heptagram, turning the other way; its lines appear one by one as it opens
        net.minecraft.world.phys.Vec3[] pt = new net.minecraft.world.phys.Vec3[7];
        for (int i = 0; i < 7; i++) {
            double ca = -rot * 1.6 + Math.PI * 2 * i / 7;
            pt[i] = c.add(Math.cos(ca) * R * 0.76, 0, Math.sin(ca) * R * 0.76);
        }
        // Each line joins point i to point i+3, which traces a {7/3} star. The count of drawn
        // lines rounds with open, so the star appears line by line.
        int n = Math.round(7 * open);
        for (int i = 0; i < n; i++)
            penFlat(pt[i], pt[(i + 3) % 7], UP, t * 0.9, WHITE, 1f);
    }

    /** A light disc: three stepped bands when AnimeTechFx is on, else fading to black at the rim. */
    private static void glowDisc(net.minecraft.world.phys.Vec3 c, double r, int rgb, float k) {
        int mid = scale(rgb, k);
        int seg = 24;
        if (AnimeTechFx.on()) {
            for (int band = 0; band < 3; band++) {
                double inner = r * band / 3.0;
                double outer = r * (band + 1) / 3.0;
                // each band outward is dimmer
                int c0 = scale(rgb, k * (1f - band * 0.38f));
                for (int s = 0; s < seg; s++) {
                    double a0 = Math.PI * 2 * s / seg, a1 = Math.PI * 2 * (s + 1) / seg;
                    g(c.add(Math.cos(a0) * inner, 0, Math.sin(a0) * inner), c0);
                    g(c.add(Math.cos(a0) * outer, 0, Math.sin(a0) * outer), c0);
                    g(c.add(Math.cos(a1) * outer, 0, Math.sin(a1) * outer), c0);
                    g(c.add(Math.cos(a1) * inner, 0, Math.sin(a1) * inner), c0);
                }
            }
            return;
        }
        for (int s = 0; s < seg; s++) {
            double a0 = Math.PI * 2 * s / seg, a1 = Math.PI * 2 * (s + 1) / seg;
            g(c, mid);
            g(c.add(Math.cos(a0) * r, 0, Math.sin(a0) * r), 0);
            g(c.add(Math.cos(a1) * r, 0, Math.sin(a1) * r), 0);
            g(c, mid);
        }
    }

    /* ===== the pillar ===== */

    private static void ladder(Piece p, float a) {
        // the top is the sky height fixed when the piece arrived
        final double top = p.sky;
        // everything closes over the last 10 ticks
        float ro = 1 - ease((a - (p.life - 10)) / 10f);
        Vec3 floor = new Vec3(p.origin.x, top, p.origin.z);
        skyCircle(floor, p.size * 1.3, ro);
        if (ro <= 0.01f) return;
        double r = p.size * ro;
        // the pillar's foot comes down from the circle over 6 ticks, to 2 below the ground
        double bottom = Mth.lerp(ease(a / 6f), top, p.origin.y - 2.0);
        double d = Math.hypot(cam.x - p.origin.x, cam.z - p.origin.z);
        // The camera counts as inside when it is within the radius plus 0.25 horizontally and
        // between the foot and the top of the pillar.
        boolean among = d < r + 0.25 && cam.y > bottom && cam.y < top;
        insidePillar |= among;
        int seg = 40;
        net.minecraft.world.phys.Vec3 toCam = new net.minecraft.world.phys.Vec3(
                cam.x - p.origin.x, 0, cam.z - p.origin.z);
        toCam = toCam.lengthSqr() < 1e-6 ? new net.minecraft.world.phys.Vec3(1, 0, 0)
                : toCam.normalize();
        if (among) {
            // from inside: one evenly lit wall all around
            tube(p.origin, r, bottom, top, seg, toCam, 0.22f, 0.22f, LIGHT, true);
        } else {
            // from outside: the far wall, a white core, the near wall, and ink edges with gold lines
            tube(p.origin, r, bottom, top, seg, toCam, 0.28f, 0.0f, LIGHT, true);
            tube(p.origin, r * 0.45, bottom, top, 24, toCam, 0.5f, 0.75f, WHITE, false);
            tube(p.origin, r, bottom, top, seg, toCam, 0.32f, 0.85f, LIGHT, false);
            net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(
                    -toCam.z, 0, toCam.x);
            for (int s = -1; s <= 1; s += 2) {
                net.minecraft.world.phys.Vec3 e = side.scale(s * r);
                net.minecraft.world.phys.Vec3 b = new net.minecraft.world.phys.Vec3(
                        p.origin.x + e.x, bottom, p.origin.z + e.z);
                net.minecraft.world.phys.Vec3 tp = new net.minecraft.world.phys.Vec3(
                        p.origin.x + e.x, top, p.origin.z + e.z);
                double k = ink(new net.minecraft.world.phys.Vec3(b.x, cam.y, b.z),
                        Math.max(0.1, r * 0.03));
                strip(b, tp, k * 2, k * 2, argb(INK, 1f), argb(INK, 1f));
                net.minecraft.world.phys.Vec3 c0 = toCam.scale(r * 0.62).add(side.scale(s * r * 0.78));
                strip(new net.minecraft.world.phys.Vec3(p.origin.x + c0.x, bottom, p.origin.z + c0.z),
                        new net.minecraft.world.phys.Vec3(p.origin.x + c0.x, top, p.origin.z + c0.z),
                        Math.max(0.05, r * 0.025), Math.max(0.05, r * 0.025), argb(GOLD, 1f), argb(GOLD, 1f));
            }
        }
        // falling dashes along the wall, spread around the side facing the camera
        // (all the way round when inside)
        for (int i = 0; i < 16; i++) {
            // The golden-ratio step spreads the 16 dashes evenly around the pillar without a
            // pattern.
            double h = i * 0.618034 % 1;
            double ang = Math.atan2(toCam.z, toCam.x) + (h - 0.5) * (among ? Math.PI * 2 : Math.PI * 0.9);
            net.minecraft.world.phys.Vec3 off = new net.minecraft.world.phys.Vec3(
                    Math.cos(ang) * r * 0.97, 0, Math.sin(ang) * r * 0.97);
            double span = top - Math.max(bottom, p.origin.y);
            // The dash span stops at the ground, and a pillar less than 1 tall gets no dashes.
            if (span < 1) continue;
            double y = top - (time * 0.9 + i * 3.7) % span;
            net.minecraft.world.phys.Vec3 b = new net.minecraft.world.phys.Vec3(
                    p.origin.x + off.x, y, p.origin.z + off.z);
            // up to 3 long, never below the ground
            net.minecraft.world.phys.Vec3 e = b.add(0, -Math.min(3.0, y - p.origin.y), 0);
            // Dashes shorter than 0.1, which happens near the ground, are skipped.
            if (e.y >= b.y - 0.1) continue;
            penLine(b, e, 0.06, 0.06, i % 3 == 0 ? GOLD : WHITE, WHITE, 1f);
        }
        // rings on the ground once the pillar has reached it
        if (bottom < p.origin.y) {
            groundRing(p.origin, r, r + 0.35, WHITE, 1f);
            groundRing(p.origin, r * 0.6, r * 0.6 + 0.18, GOLD, 1f);
        }
    }

    /**
     * One ring of vertical quads. Unless both alphas are equal with {@code backFace} set, only one
     * half is drawn, and each edge's alpha runs from {@code tipAlpha} where the wall is seen
     * edge-on to {@code baseAlpha} where it faces the camera squarely.
     *
     * @param backFace draw the half turned away from the camera rather than the half toward it
     */
    private static void tube(net.minecraft.world.phys.Vec3 c, double r, double y0, double y1,
                             int seg, net.minecraft.world.phys.Vec3 toCam,
                             float baseAlpha, float tipAlpha, int rgb, boolean backFace) {
        // Only an inside view, with equal alphas and the back face set, draws the whole ring at
        // one alpha.
        final boolean uniform = baseAlpha == tipAlpha && backFace;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            double m = (a0 + a1) / 2;
            double facing = Math.cos(m) * toCam.x + Math.sin(m) * toCam.z;
            // backFace keeps the segments whose midpoint faces away from the camera, and otherwise
            // keeps those that face it.
            if (!uniform && (backFace ? facing > 0 : facing <= 0)) continue;
            float s0 = (float) Math.abs(Math.cos(a0) * toCam.x + Math.sin(a0) * toCam.z);
            float s1 = (float) Math.abs(Math.cos(a1) * toCam.x + Math.sin(a1) * toCam.z);
            // hard-edged bands when AnimeTechFx is on
            if (AnimeTechFx.on()) {
                s0 = s0 > 0.45f ? 1f : 0f;
                // With AnimeTechFx on, both edges of a segment take the first edge's band so each
                // segment is a single flat band.
                s1 = s0;
            }
            int c0 = argb(rgb, uniform ? baseAlpha : Mth.lerp(s0, tipAlpha, baseAlpha));
            int c1 = argb(rgb, uniform ? baseAlpha : Mth.lerp(s1, tipAlpha, baseAlpha));
            net.minecraft.world.phys.Vec3 b0 = new net.minecraft.world.phys.Vec3(
                    c.x + Math.cos(a0) * r, y0, c.z + Math.sin(a0) * r);
            net.minecraft.world.phys.Vec3 b1 = new net.minecraft.world.phys.Vec3(
                    c.x + Math.cos(a1) * r, y0, c.z + Math.sin(a1) * r);
            quad(b0, b1, new net.minecraft.world.phys.Vec3(b1.x, y1, b1.z),
                    new net.minecraft.world.phys.Vec3(b0.x, y1, b0.z), c0, c1, c1, c0);
        }
    }

    /* ===== the costume ===== */

    /** The horizontal direction the head faces. */
    private static net.minecraft.world.phys.Vec3 headFwd(LivingEntity le, float pt) {
        float yaw = Mth.rotLerp(pt, le.yHeadRotO, le.yHeadRot) * Mth.DEG_TO_RAD;
        return new net.minecraft.world.phys.Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    /**
     * The trumpet at charge {@code k}: mouth, bell, direction and head forward. The bell tilts
     * up from 15° to 40° as the charge grows.
     */
    static net.minecraft.world.phys.Vec3[] trumpetAt(LivingEntity le, float k, float pt) {
        net.minecraft.world.phys.Vec3 eye = le.getEyePosition(pt);
        net.minecraft.world.phys.Vec3 fwd = headFwd(le, pt);
        // Sizes scale with the entity's height relative to 1.8, so a 0.9-tall entity gets
        // half-sized pieces.
        double sc = le.getBbHeight() / 1.8;
        // the mouthpiece sits in front of the face, a little below the eyes
        net.minecraft.world.phys.Vec3 m = eye.add(fwd.scale(0.34 * sc)).add(0, -0.1 * sc, 0);
        // A charge k of 0 gives 15° and a charge of 1 gives 40°.
        double lift = Math.toRadians(15 + 25 * k);
        net.minecraft.world.phys.Vec3 n = fwd.scale(Math.cos(lift)).add(0, Math.sin(lift), 0);
        // This is the mouth's distance ahead of the eyes, measured along the facing and in
        // 1.8-scale units. It is always 0.34.
        trumpetAhead = m.subtract(eye).dot(fwd) / sc;
        return new net.minecraft.world.phys.Vec3[]{m, m.add(n.scale(0.8 * sc)), n, fwd};
    }

    /** A gold trumpet with a flared bell and two pairs of small white fins along it. */
    private static void trumpet(LivingEntity le, float k, float pt) {
        net.minecraft.world.phys.Vec3[] ax = trumpetAt(le, k, pt);
        net.minecraft.world.phys.Vec3 m = ax[0];
        net.minecraft.world.phys.Vec3 bell = ax[1];
        net.minecraft.world.phys.Vec3 n = ax[2];
        double sc = le.getBbHeight() / 1.8;
        // mouthpiece, tube, and the flare to the bell
        net.minecraft.world.phys.Vec3 flare = m.add(bell.subtract(m).scale(0.7));
        penLine(m.subtract(n.scale(0.04 * sc)), m, 0.07 * sc, 0.07 * sc, GOLD, GOLD, 1f);
        penLine(m, flare, 0.04 * sc, 0.055 * sc, GOLD, GOLD, 1f);
        penLine(flare, bell, 0.055 * sc, 0.30 * sc, GOLD, lerp(GOLD, GOLD_LIGHT, 0.6f), 1f);
        // a light streak along the brass
        strip(m, bell, 0.012 * sc, 0.07 * sc, argb(GOLD_LIGHT, 1f), argb(0xFFF6D0, 1f));
        net.minecraft.world.phys.Vec3 side = n.cross(cam.subtract(m));
        if (side.lengthSqr() < 1e-6) return;
        side = side.normalize();
        for (int pair = 0; pair < 2; pair++) {
            net.minecraft.world.phys.Vec3 root = m.add(bell.subtract(m).scale(0.28 + 0.22 * pair));
            for (int s = -1; s <= 1; s += 2) {
                // three fins a side, each shorter and swept further back
                for (int f = 0; f < 3; f++) {
                    net.minecraft.world.phys.Vec3 tip = root.add(side.scale(s * (0.17 - 0.035 * f) * sc))
                            .add(n.scale((-0.05 - 0.07 * f) * sc)).add(0, (0.05 - 0.035 * f) * sc, 0);
                    penLine(root, tip, 0.05 * sc, 0.010 * sc, WHITE, FEATHER_TIP, 1f);
                }
            }
        }
        trumpetsDrawn++;
    }

    /** A gold ring bobbing above the head. */
    private static void halo(LivingEntity le, float pt) {
        double sc = le.getBbHeight() / 1.8;
        net.minecraft.world.phys.Vec3 c = le.getEyePosition(pt)
                .add(0, (0.42 + 0.02 * Mth.sin(time * 0.12f)) * sc, 0);
        ring(c, 0.2 * sc, 0.27 * sc, GOLD, 1f, 24);
    }

    /**
     * Feathered wings drawn in world space behind the shoulders: a row of feathers along the
     * arm, primaries from the wrist to the tip, and short coverts along the top. They beat
     * faster and wider in the air.
     */
    private static void wings(LivingEntity le, float pt) {
        net.minecraft.world.phys.Vec3 pos = le.getPosition(pt);
        // the wings follow the body's yaw, not the head's
        float yaw = Mth.rotLerp(pt, le.yBodyRotO, le.yBodyRot) * Mth.DEG_TO_RAD;
        net.minecraft.world.phys.Vec3 fwd = new net.minecraft.world.phys.Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        net.minecraft.world.phys.Vec3 right = new net.minecraft.world.phys.Vec3(-fwd.z, 0, fwd.x);
        net.minecraft.world.phys.Vec3 back = fwd.scale(-1);
        double sc = le.getBbHeight() / 1.8;
        boolean squat = le.isCrouching(), row = !le.onGround() && !le.isPassenger();
        // the beat: slow on the ground, fast in the air; angles in degrees
        double mph = Math.sin(time * (row ? 0.42 : 0.15));
        double lift = Math.toRadians((row ? 30 : 18) + (row ? 26 : 4) * mph);
        double swing = Math.toRadians((row ? 22 : 34) + (row ? 14 : 4) * mph);
        // the shoulders sit lower and further back when crouching
        double shoulder = (squat ? 1.12 : 1.36) * sc;
        double seatBack = (squat ? 0.34 : 0.26) * sc;
        net.minecraft.world.phys.Vec3 root = pos.add(0, shoulder, 0).add(back.scale(seatBack));
        for (int s = -1; s <= 1; s += 2) {
            net.minecraft.world.phys.Vec3 dir = right.scale(s * Math.cos(swing)).add(back.scale(Math.sin(swing)));
            // the normal of the wing's plane
            net.minecraft.world.phys.Vec3 nrm = dir.cross(UP).normalize();
            net.minecraft.world.phys.Vec3 b = root.add(right.scale(s * 0.09 * sc));
            net.minecraft.world.phys.Vec3 armW = dir.scale(Math.cos(lift)).add(0, Math.sin(lift), 0);
            net.minecraft.world.phys.Vec3 wrist = b.add(armW.scale(0.62 * sc));
            net.minecraft.world.phys.Vec3 tip = wrist.add(dir.scale(0.42 * sc)).add(0, 0.12 * sc, 0);
            net.minecraft.world.phys.Vec3 down = UP.scale(-1);
            // the row along the arm, hanging down
            for (int i = 0; i < 5; i++) {
                double t = (i + 0.6) / 5;
                net.minecraft.world.phys.Vec3 r0 = b.add(wrist.subtract(b).scale(t));
                feather(le, r0, r0.add(down.scale((0.36 + 0.26 * t) * sc)).add(dir.scale(0.1 * t * sc)),
                        0.15 * sc, nrm, back, root);
            }
            // primaries: from the wrist toward the tip, longer and more outward each
            for (int i = 0; i < 6; i++) {
                double t = i / 5.0;
                net.minecraft.world.phys.Vec3 r0 = wrist.add(tip.subtract(wrist).scale(t * 0.8));
                net.minecraft.world.phys.Vec3 d = down.scale(1 - 0.75 * t)
                        .add(dir.scale(0.3 + 0.9 * t)).normalize();
                feather(le, r0, r0.add(d.scale((0.66 + 0.3 * t) * sc)), 0.15 * sc, nrm, back, root);
            }
            // short coverts along the top edge, drawn last so they sit over the rest
            for (int i = 0; i < 5; i++) {
                double t = (i + 0.5) / 5;
                net.minecraft.world.phys.Vec3 r0 = b.add(tip.subtract(b).scale(t * 0.92)).add(0, 0.03 * sc, 0);
                feather(le, r0, r0.add(down.scale(0.24 * sc)).add(dir.scale(0.07 * sc)),
                        0.14 * sc, nrm, back, root);
            }
        }
        wingsDrawn++;
    }

    /** One feather: an ink underlay, a tapered body fading to the tip colour, and a quill. */
    private static void feather(LivingEntity le, net.minecraft.world.phys.Vec3 r0,
                                net.minecraft.world.phys.Vec3 r1, double span,
                                net.minecraft.world.phys.Vec3 planeUp,
                                net.minecraft.world.phys.Vec3 back,
                                net.minecraft.world.phys.Vec3 root) {
        net.minecraft.world.phys.Vec3 along = r1.subtract(r0);
        double L = along.length();
        if (L < 1e-4) return;
        net.minecraft.world.phys.Vec3 axis = along.scale(1 / L);
        net.minecraft.world.phys.Vec3 camSide = axis.cross(planeUp).normalize();
        double k = ink(r0, span * 0.18);
        // the side of the wing plane the camera is on
        net.minecraft.world.phys.Vec3 toCam = cam.subtract(r0).dot(planeUp) >= 0 ? planeUp : planeUp.scale(-1);
        // The offsets are tiny (0.004 for the body and 0.002 for the quill) and are meant to keep
        // the layers from flickering into each other.
        net.minecraft.world.phys.Vec3 off = toCam.scale(0.004);
        net.minecraft.world.phys.Vec3 pa = r0.subtract(axis.scale(k)), pb = r1.add(axis.scale(k));
        quad(pa.add(camSide.scale(span / 2 + k)), pa.subtract(camSide.scale(span / 2 + k)),
                pb.subtract(camSide.scale(span * 0.12 + k)), pb.add(camSide.scale(span * 0.12 + k)),
                argb(INK, 1f)); // ink underlay
        // the body is nudged toward the camera so it lies over its ink
        net.minecraft.world.phys.Vec3 c0 = r0.add(off), c1 = r1.add(off);
        net.minecraft.world.phys.Vec3 mid = c0.add(along.scale(0.55));
        int vane = argb(WHITE, 1f);
        int mid2 = argb(lerp(WHITE, FEATHER_TIP, 0.5f), 1f);
        int point = argb(FEATHER_TIP, 1f);
        quad(c0.add(camSide.scale(span / 2)), c0.subtract(camSide.scale(span / 2)),
                mid.subtract(camSide.scale(span * 0.42)), mid.add(camSide.scale(span * 0.42)),
                vane, vane, mid2, mid2);
        quad(mid.add(camSide.scale(span * 0.42)), mid.subtract(camSide.scale(span * 0.42)),
                c1.subtract(camSide.scale(span * 0.12)), c1.add(camSide.scale(span * 0.12)),
                mid2, mid2, point, point);
        // the quill up the centre
        flat(c0.add(toCam.scale(0.002)), c1.add(toCam.scale(0.002)), planeUp, span * 0.08, argb(0x9AA6C0, 1f));
        // test readout: the feather's reach behind the body
        for (net.minecraft.world.phys.Vec3 q : new net.minecraft.world.phys.Vec3[]{
                pa.add(camSide.scale(span / 2 + k)), pa.subtract(camSide.scale(span / 2 + k)), pb})
            wingMinBack = Math.min(wingMinBack, q.subtract(root).dot(back)
                    + (le.isCrouching() ? 0.34 : 0.26) * le.getBbHeight() / 1.8);
    }

    private AngelFx() {}
}
