package com.melberel.jjk.technique.limitless;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.network.FxPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Shared particle helpers for the Limitless techniques. Every effect here is built through
 * {@link Fx}/{@link FxOptions}.
 */
final class LimitlessFx {

    /** Pure white. */
    static final int WHITE = 0xFFFFFF;

    /**
     * A contracting shell: a glow that eases in over the sphere, a dark heart at the centre, and
     * streaks on a sphere around it that are drawn towards the centre.
     */
    static void ringIn(ServerLevel level, Vec3 at, @Nullable Vec3 normal, int color, int glow,
            float reach, int life) {
        // The outer glow shrinks from 0.9 of reach to a near-point while easing in, so the shell
        // reads as closing on the centre.
        Fx.one(level, Fx.particle(FxKind.GLOW).color(color).to(glow)
                .size(reach * 0.9f, 0.05f).life(life).easeIn().build(), at, Vec3.ZERO);
        // The dark heart at the centre.
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0x040C2E).to(0x000000)
                .size(reach * 0.25f, reach * 0.05f).life(life).dark().build(), at, Vec3.ZERO);
        // Streak count scales with reach but never drops below 6; e.g. reach 2 gives round(12) =
        // 12 streaks on a sphere of radius 2.2.
        Fx.sphere(level, Fx.particle(FxKind.SPARK).color(color).to(glow)
                        .size(0.04f + reach * 0.02f, 0.01f).life(Math.max(5, life)).streak()
                        .attract(at).build(),
                at, reach * 1.1, Math.max(6, Math.round(reach * 6f)), 0.08f);
    }

    /**
     * A bursting shell: a flashing glow that grows from {@code start} towards {@code end}, a spray
     * of sparks, and a glint for larger bursts.
     */
    static void ringOut(ServerLevel level, Vec3 at, @Nullable Vec3 normal, int from, int to,
            float start, float end, int life) {
        // Start size is floored at 0.05 so a zero start still shows; the glow lives half as long
        // as the burst, at least 4 ticks.
        Fx.one(level, Fx.particle(FxKind.GLOW).color(from).to(to)
                .size(Math.max(0.05f, start), end * 0.8f).life(Math.max(4, life / 2)).easeOut()
                .flash().build(), at, Vec3.ZERO);
        // Spark count is round(end * 5) with a floor of 4; e.g. end 2 gives 10 sparks at speed
        // 0.39.
        Fx.sparks(level, at, Vec3.ZERO, to, Math.max(4, Math.round(end * 5f)), 0.15f + end * 0.12f, 1f);
        // Only bursts wider than 0.8 get a glint, and its size is capped at 1.2 so very large
        // bursts stay bounded.
        if (end > 0.8f) {
            glint(level, at, from, Math.min(1.2f, end * 0.35f), 5);
        }
    }

    /** A flat expanding ring lying in the plane perpendicular to {@code normal}. */
    static void ringFlat(ServerLevel level, Vec3 at, Vec3 normal, int color, int color2,
            float start, float end, int life) {
        // Sizes are divided by 0.8, so the drawn ring reaches start and end at 80% of its particle
        // size; normal must be non-zero to normalize.
        Fx.one(level, Fx.particle(FxKind.RING).color(color).to(color2)
                .size(start / 0.8f, end / 0.8f).life(life).easeOut().flash()
                .flat(normal.normalize()).build(), at, Vec3.ZERO);
    }

    /** A held white core that shifts towards the technique colour. */
    static void core(ServerLevel level, Vec3 at, int color, float size, int life) {
        Fx.one(level, Fx.particle(FxKind.CORE).color(WHITE).to(color)
                .size(size).life(life).hold().build(), at, Vec3.ZERO);
    }

    /** A held soft glow around a point. */
    static void halo(ServerLevel level, Vec3 at, int color, float size, int life) {
        Fx.one(level, Fx.particle(FxKind.GLOW).color(color)
                .size(size).life(life).hold().build(), at, Vec3.ZERO);
    }

    /** A short spinning flare from white to {@code color}. */
    static void glint(ServerLevel level, Vec3 at, int color, float size, int life) {
        Fx.one(level, Fx.particle(FxKind.FLARE).color(WHITE).to(color)
                .size(size * 0.4f, size).life(life).easeOut().flash().spin(0.08f).build(), at, Vec3.ZERO);
    }

    /** A thin flashing streak particle for trails. */
    static FxOptions streak(int from, int to, float length, int dragless) {
        // Drag 1.0 keeps the streak's speed constant for its whole life, which is what the
        // parameter is named for.
        return Fx.particle(FxKind.SPARK).color(from).to(to)
                .size(length, 0.02f).life(dragless).drag(1.0f).streak().flash().build();
    }

    /** A small glowing, held mote. */
    static FxOptions mote(int from, int to, float size, int life) {
        return Fx.particle(FxKind.MOTE).color(from).to(to)
                .size(size, 0f).life(life).drag(0.96f).glowing().hold().build();
    }

    /** A dark mote drawn towards {@code target}. */
    static FxOptions voidMote(Vec3 target, float size, int life) {
        return Fx.particle(FxKind.MOTE).color(0x0A0012).to(0x1A0630)
                .size(size, 0.01f).life(life).dark().attract(target).hold().build();
    }

    /** A glowing mote drawn towards {@code target}, fading to white. */
    static FxOptions lightMote(Vec3 target, int color, float size, int life) {
        return Fx.particle(FxKind.MOTE).color(color).to(WHITE)
                .size(size, 0.01f).life(life).glowing().attract(target).hold().build();
    }

    /**
     * Sends a light-shaft effect at {@code at} to players within 160 blocks. {@code pen} is passed
     * to the client as the x component of the payload's vector.
     */
    static void shafts(ServerLevel level, Vec3 at, int color, float width, int life, boolean pen) {
        // Event id 186 is read by the client; the null excluded player means the sender also
        // receives it.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 160,
                new FxPayload(
                        186,
                        Fx.particle(FxKind.GLOW).color(color).build(),
                        at, new Vec3(pen ? 1.0 : 0.0, 0, 0), width, life, 0f));
    }

    /** Uniform direction on the unit sphere. */
    static Vec3 randomDir(RandomSource r) {
        // Choosing z uniformly in [-1, 1] and an angle uniformly gives an even spread over the
        // sphere, not clustering at the poles.
        double z = r.nextDouble() * 2 - 1;
        double a = r.nextDouble() * Math.PI * 2;
        // Radius of the circle at height z; e.g. z = 0.6 gives s = 0.8.
        double s = Math.sqrt(1 - z * z);
        return new Vec3(s * Math.cos(a), z, s * Math.sin(a));
    }

    private LimitlessFx() {}
}
