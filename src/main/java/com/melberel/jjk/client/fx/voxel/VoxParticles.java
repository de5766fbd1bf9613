/*
 * Decides whether one particle call is drawn in the voxel look, and if so builds that look. take
 * first checks Vox.on(). A first switch then filters by kind and flag bits, and any false it
 * returns leaves the effect to the native renderer. After an AnimeStyle check and optional debug
 * logging, a second switch sends each kept kind to a private builder, which chains a Vox.Spec or
 * calls VoxShapes. FxBudget.allow() runs only after a builder has taken the effect. R and logged
 * are static state shared by every call.
 */
package com.melberel.jjk.client.fx.voxel;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.AnimeTechFx;
import com.melberel.jjk.client.fx.FxBudget;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Takes a single particle call and, when voxel mode is active, renders it instead as
 * the voxel look. Kinds that are not mapped fall through to the native renderer.
 */
public final class VoxParticles {
    /**
     * One random source for rf, the shard spin, the mote life jitter and the Gaussian drift.
     */
    private static final RandomSource R = RandomSource.create();
    /**
     * Read once at class load; Boolean.getBoolean is true only when the jjk.autotest system
     * property is "true", ignoring case.
     */
    private static final boolean DEBUG = Boolean.getBoolean("jjk.autotest");
    /**
     * Counts debug lines so that at most 40 are written.
     */
    private static int logged;

    /** @return true when voxel mode took the effect; false = caller renders natively */
    public static boolean take(FxOptions o, double x, double y, double z,
            double vx, double vy, double vz) {
        if (!Vox.on()) return false;
        FxKind k = o.kind();
        // This switch only filters: a case that returns false gives the effect back, and a case
        // that falls through goes on to the second switch. For example, RING with flags 0x41 has
        // low bits 1 and continues, while flags 0x42 gives 2 and is drawn natively.
        switch (k) {
            case GLOW -> {
                int hint = o.animeHint();
                // Hints 6 and 7 add a voxel ink pool or swirl only while the techniques anime
                // style is off. Either way GLOW returns false, so the native glow is still drawn
                // as well.
                if ((hint == 6 || hint == 7)
                        && !com.melberel.jjk.client.anime.AnimeStyle.on(com.melberel.jjk.client.anime.AnimeStyle.Category.TECHNIQUES)) {
                    Vec3 n = new Vec3(o.ax(), o.ay(), o.az());
                    if (hint == 6) {
                        VoxShapes.inkPool(new Vec3(x, y, z), o.size2() / 1.3f, Math.max(10, o.life()));
                    } else {
                        // A near-zero axis is replaced by +Y before normalizing; both shapes last
                        // at least 10 ticks.
                        VoxShapes.swirl(new Vec3(x, y, z),
                                n.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : n.normalize(),
                                o.size2() / 1.15f, Math.max(10, o.life()));
                    }
                }
                return false;
            }
            case FLARE, GLYPH, SLASH -> { return false; }
            // CORE is kept only when flag 0x100 is set and gravity is positive; flags 0x100 with
            // gravity 0.2 reaches blob.
            case CORE -> { if ((o.flags() & 0x100) == 0 || o.gravity() <= 0) return false; }
            case RING, SHOCKWAVE -> {
                if ((o.flags() & 3) != 1) return false;
            }
            // This is the inverse of RING's test: smoke whose low two bits equal 1 is drawn
            // natively.
            case SMOKE -> { if ((o.flags() & 3) == 1) return false; }
            case MOTE -> { if ((o.flags() & 0x800) != 0 && o.gravity() > 0.3f) return false; }
            // Kinds that reach here but are not in the second switch still return false there.
            default -> { /* all other kinds: cube mapping */ }
        }
        // Runs after the filter, so GLOW shapes spawned above are not affected by it.
        if (com.melberel.jjk.client.anime.AnimeStyle.on(AnimeTechFx.category(o))) return false;
        if (DEBUG && Math.max(o.size(), o.size2()) > 0.8f && logged < 40) {
            logged++;
            String from = ""; // log only the first game-code frame, not the whole stack
            // Finds the first frame in the game package that is outside the voxel package and is
            // not a class ending in Emit or FxClientSetup; from stays empty when none matches.
            for (StackTraceElement el : Thread.currentThread().getStackTrace()) {
                String c = el.getClassName();
                if (c.startsWith("com.melberel") && !c.contains(".voxel.") && !c.endsWith(".Emit") && !c.endsWith("FxClientSetup")) {
                    from = c.substring(c.lastIndexOf('.') + 1) + "." + el.getMethodName() + ":" + el.getLineNumber();
                    break;
                }
            }
            JJK.LOGGER.info("[b19dv] big {} size {}->{} colour {} flags {} from {}",
                    k, o.size(), o.size2(), Integer.toHexString(o.color()), Integer.toHexString(o.flags()), from);
        }
        switch (k) {
            case CORE -> blob(o, x, y, z, vx, vy, vz);
            case RING, SHOCKWAVE -> ring(o, x, y, z);
            case SMOKE -> smoke(o, x, y, z, vx, vy, vz);
            case MOTE -> mote(o, x, y, z, vx, vy, vz);
            case WISP -> flame(o, x, y, z, vx, vy, vz);
            case SPARK -> spark(o, x, y, z, vx, vy, vz);
            case SHARD -> shard(o, x, y, z, vx, vy, vz);
            case BOLT -> bolt(o, x, y, z);
            default -> { return false; }
        }
        // Reached only by the kinds the second switch handles.
        FxBudget.allow();
        return true;
    }

    /**
     * Uniform in [a, b); rf(0.6f, 1.4f) with nextFloat 0.5 gives 1.0.
     */
    static float rf(float a, float b) { return a + R.nextFloat() * (b - a); }

    /**
     * Dark when flag 4 is set or when the colour's luminance is under 0.06.
     */
    static boolean dark(FxOptions o) {
        return (o.flags() & 4) != 0 || VoxShapes.lum(o.color()) < 0.06f;
    }

    /** A flame tongue riding the particle's velocity, with a white-hot core when flagged. */
    private static void flame(FxOptions o, double x, double y, double z,
            double vx, double vy, double vz) {
        int f = o.flags();
        // Either 0x1000 or 0x8000 starts the flame white-hot; 0x8000 is also passed on as its own
        // boolean.
        boolean hot = (f & 0x1000) != 0 || (f & 0x8000) != 0;
        int c = o.color(), c2 = o.color2();
        float s = Math.max(0.05f, o.size());
        // The gravity passed is min(0, gravity) - 0.02, which is never above -0.02: gravity 0.5
        // gives -0.02, and gravity -0.1 gives -0.12.
        VoxShapes.tongue(x, y, z, vx, vy, vz, s * 0.30f,
                hot ? VoxShapes.whiteHot(c) : c, c, c2, Math.max(4, o.life()),
                (f & 0x8000) != 0, Math.min(0.0f, o.gravity()) - 0.02f, o.drag());
    }

    /** A smoke puff; a lit, bright puff renders as dust instead. */
    private static void smoke(FxOptions o, double x, double y, double z,
            double vx, double vy, double vz) {
        float s0 = Math.max(0.05f, o.size());
        // The end size is never smaller than the start size.
        float s1 = Math.max(s0, o.size2());
        boolean lit = (o.flags() & 8) != 0;
        // Lit puffs brighter than luminance 0.22 become dust at the end size and skip the smoke
        // path.
        if (lit && VoxShapes.lum(o.color()) > 0.22f) {
            VoxShapes.dust(x, y, z, vx, vy, vz, s1, o.color(), Math.max(6, o.life()), o.gravity(), o.drag());
            return;
        }
        VoxShapes.smoke(x, y, z, vx, vy, vz, s0 * 0.34f, s1 * 0.34f, o.color(), o.color2(),
                Math.max(6, o.life()), 0.82f, lit, o.gravity(), o.drag());
    }

    /** A single small granule. */
    private static void mote(FxOptions o, double x, double y, double z,
            double vx, double vy, double vz) {
        int f = o.flags();
        float s = Math.max(0.012f, o.size() * 0.42f);
        int life = Math.max(3, o.life());
        boolean dk = dark(o);
        // Glow needs a non-dark colour and flag 0x2000 or 0x1000; only 0x1000 also swaps the start
        // colour to white-hot.
        boolean glow = !dk && ((f & 0x2000) != 0 || (f & 0x1000) != 0);
        int c0 = (f & 0x1000) != 0 && !dk ? VoxShapes.whiteHot(o.color()) : o.color();
        Vox.Spec v = Vox.at(x, y, z).size(s, Math.max(0.006f, o.size2() * 0.42f))
                .col(c0, o.color(), o.color2())
                .tile(glow ? VoxDraw.T_EMBER : VoxDraw.T_DOT).grav(o.gravity()).drag(o.drag())
                .alpha(dk ? 0.9f : 1.0f, 0.6f);
        // The motion modes exclude each other: 0x400 attracts toward (ax, ay, az), otherwise 0x800
        // gives a damped drift, otherwise the raw velocity is used.
        if ((f & 0x400) != 0) {
            v.attract(o.ax(), o.ay(), o.az());
        } else if ((f & 0x800) != 0) {
            // a damped, slightly jittered drift instead of the full emitted velocity
            Vec3 d = new Vec3(vx, vy, vz).scale(0.35);
            // Velocity (0.4, 0, 0) scales to length 0.14 and is then capped at 0.08.
            if (d.length() > 0.08) d = d.normalize().scale(0.08);
            // Adds a small upward bias of 0.004 besides the Gaussian jitter.
            v.vel(d.x + R.nextGaussian() * 0.006, d.y + 0.004 + R.nextGaussian() * 0.006, d.z + R.nextGaussian() * 0.006)
                    .drag(Math.min(o.drag(), 0.92f));
            life = Math.max(4, (int) (life * rf(0.6f, 1.4f))); // staggered so the motes don't vanish together
        } else {
            v.vel(vx, vy, vz);
        }
        if ((f & 0x100) != 0) v.collide();
        // Flicker needs both bits 0x40 and 0x80.
        if ((f & 0xC0) == 0xC0) v.flicker();
        if ((f & 8) != 0) v.lit();
        if (glow) v.glow(0.75f); else v.flat(0.4f);
        v.life(life).spawn();
    }

    /** A spark: either a fixed needle along the given axis, or a stretched moving streak. */
    private static void spark(FxOptions o, double x, double y, double z,
            double vx, double vy, double vz) {
        int f = o.flags();
        boolean dk = dark(o);
        // Dark colours are kept, flag 0x1000 forces pure white, and anything else starts
        // white-hot.
        int c0 = dk ? o.color() : (f & 0x1000) != 0 ? 0xFFFFFF : VoxShapes.whiteHot(o.color());
        float size = Math.max(0.02f, o.size());
        // Both low bits set give a fixed needle along (ax, ay, az); dark needles are dropped, yet
        // take still returns true.
        if ((f & 3) == 3) {
            if (dk) return;
            // Size 0.5 gives 0.0225, while size 2 gives 0.09, which is clamped to 0.045.
            float t = Mth.clamp(size * 0.045f, 0.012f, 0.045f);
            Vox.Spec v = Vox.at(x, y, z).axis(o.ax(), o.ay(), o.az(), size * 0.95f).size(t, t * 0.4f)
                    .col(0xFFFFFF, o.color(), o.color2()).mid(0.2f)
                    .tile(VoxDraw.T_SPARK).life(Math.max(2, o.life())).alpha(1.0f, 0.6f)
                    .ink().flat(0.7f);
            // Glows unless the 0xC0 bits are exactly 0x40.
            if ((f & 0xC0) != 0x40) v.glow(0.4f);
            v.spawn();
            return;
        }
        // The streak is thinner: size 0.1 gives 0.016, and the result stays within 0.01 to 0.035.
        float t = Mth.clamp(size * 0.16f, 0.01f, 0.035f);
        Vox.Spec v = Vox.at(x, y, z).vel(vx, vy, vz).size(t, t * 0.5f).col(c0, o.color(), o.color2()).mid(0.25f)
                .tile(VoxDraw.T_SPARK).grav(o.gravity()).drag(o.drag()).life(Math.max(2, o.life())).alpha(1.0f, 0.55f)
                .stretch(1.1f, size * 0.55f);
        if ((f & 0x100) != 0) v.collide();
        if (!dk) v.glow(0.6f).flat(0.7f);
        v.spawn();
    }

    /** A tumbling stone shard. */
    private static void shard(FxOptions o, double x, double y, double z,
            double vx, double vy, double vz) {
        int f = o.flags();
        float s = Math.max(0.02f, o.size() * 0.55f);
        // Uses the option's spin when its magnitude exceeds 0.001, otherwise a random spin in
        // [-0.35, 0.35).
        float spin = Math.abs(o.spin()) > 0.001 ? o.spin() : rf(-0.35f, 0.35f);
        Vox.Spec v = Vox.at(x, y, z).vel(vx, vy, vz).size(s, s * 0.9f).col(o.color(), o.color(), o.color2())
                .tile(VoxDraw.T_STONE).grav(o.gravity()).drag(o.drag()).life(Math.max(6, o.life()))
                .alpha(1.0f, 0.8f).tumble(spin);
        if (R.nextFloat() < 0.5f) v.flatten();
        if ((f & 0x100) != 0) v.collide();
        // Only shards with 0x2000 set and flag 8 clear skip lighting.
        if ((f & 8) != 0 || (f & 0x2000) == 0) v.lit();
        v.spawn();
    }

    /** A glowing molten blob plus a couple of embers thrown off it. */
    private static void blob(FxOptions o, double x, double y, double z,
            double vx, double vy, double vz) {
        float s = Math.max(0.04f, o.size() * 0.45f);
        Vox.at(x, y, z).vel(vx, vy, vz).size(s, s * 0.8f).col(0xFFF0B0, o.color(), o.color2()).mid(0.2f)
                .tile(VoxDraw.T_MAGMA).grav(o.gravity()).drag(o.drag()).life(Math.max(8, o.life()))
                .alpha(1.0f, 0.8f).tumble(rf(-0.3f, 0.3f)).collide().ink().glow(0.6f).spawn();
        // Two embers carry 60% of the parent velocity plus random sideways jitter and a random 0
        // to 0.08 upward push.
        for (int i = 0; i < 2; i++) {
            Vox.at(x, y, z).vel(vx * 0.6 + rf(-0.05f, 0.05f), vy * 0.6 + rf(0.0f, 0.08f), vz * 0.6 + rf(-0.05f, 0.05f))
                    .size(0.022f, 0.008f).col(0xFFF4C0, o.color(), 0x401008).tile(VoxDraw.T_EMBER).grav(0.3f).drag(0.94f)
                    .life(rf(10.0f, 20.0f)).glow(0.8f).flicker().spawn();
        }
    }

    /** A bolt segment centred on the particle, along its axis. */
    private static void bolt(FxOptions o, double x, double y, double z) {
        Vec3 ax = new Vec3(o.ax(), o.ay(), o.az());
        // A zero axis falls back to +Y; the segment spans twice half, centred on the particle.
        if (ax.lengthSqr() < 1.0e-8) ax = new Vec3(0, 1, 0);
        ax = ax.normalize();
        float half = Math.max(0.05f, o.size());
        Vec3 c = new Vec3(x, y, z);
        VoxShapes.boltSegment(c.subtract(ax.scale(half)), c.add(ax.scale(half)), o.color(), o.color2(),
                Math.max(3, o.life()), dark(o));
    }

    /** A flat ring or shockwave around the given normal. */
    private static void ring(FxOptions o, double x, double y, double z) {
        Vec3 n = new Vec3(o.ax(), o.ay(), o.az());
        if (n.lengthSqr() < 1.0e-8) n = new Vec3(0, 1, 0);
        float k = o.kind() == FxKind.SHOCKWAVE ? 0.86f : 0.8f;
        float r0 = Math.max(0.05f, o.size() * k);
        float r1 = Math.max(0.05f, o.size2() * k);
        int f = o.flags();
        // The ring holds its size when the 0xC0 bits equal 0x80 or the radii differ by under 0.02;
        // a held ring passes r0 as both radii.
        boolean hold = (f & 0xC0) == 0x80 || Math.abs(r1 - r0) < 0.02f;
        // Of the 0x30 bits, only the value 0x20 turns on the easing argument.
        int ease = f & 0x30;
        VoxShapes.ring(new Vec3(x, y, z), n.normalize(), r0, hold ? r0 : r1, o.color(), o.color2(),
                Math.max(3, o.life()), dark(o), hold, ease == 0x20, o.kind() == FxKind.SHOCKWAVE);
    }

    private VoxParticles() {}
}
