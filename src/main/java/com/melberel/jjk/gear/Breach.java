package com.melberel.jjk.gear;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.veil.Veil;
import com.melberel.jjk.veil.VeilManager;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Spear swings that cut temporary holes into veil and domain walls. A hole
 * lasts {@link #TICKS} game ticks and covers everything within
 * {@link #RADIUS} of the point where the look ray crossed the wall.
 */
public final class Breach {
    /**
     * Lifetime in game ticks, measured from the tick the hole is cut; at 20 ticks per second this
     * is five seconds.
     */
    public static final int TICKS = 100;      // 5s
    /** Radius of a cut hole. */
    public static final double RADIUS = 2.6;
    /**
     * Maximum distance along the look ray, in blocks, at which a wall can be cut.
     */
    public static final double REACH  = 4.5;

    /**
     * Dimension, centre and the last game tick on which the hole still counts as open.
     */
    record Hole(ResourceKey<Level> dim, Vec3 at, long until) {}

    /**
     * Shared across all levels, which is why each hole carries its dimension. Expired holes are
     * pruned only in through().
     */
    private static final List<Hole> HOLES = new ArrayList<>();

    /** Whether {@code p} lies inside a still-open hole; expired holes are dropped on the way. */
    public static boolean through(Level level, Vec3 p) {
        // Skip reading the clock and pruning when nothing is open.
        if (HOLES.isEmpty()) return false;
        long now = level.getGameTime();
        // A hole stays open through the tick equal to until and is dropped on the tick after.
        HOLES.removeIf(h -> now > h.until);
        for (Hole h : HOLES)
            if (h.dim == level.dimension() && h.at.distanceToSqr(p) < RADIUS * RADIUS) return true;
        return false;
    }

    /** Cuts a hole at {@code at} with its effects. Caller decides where. */
    static void open(ServerLevel level, Vec3 at) {
        HOLES.add(new Hole(level.dimension(), at, level.getGameTime() + TICKS));
        Fx.sound(level, at, SoundEvents.GLASS_BREAK, 1.6f, 0.5f);
        Fx.sound(level, at, SoundEvents.AMETHYST_BLOCK_BREAK, 1.2f, 0.6f);
        Fx.spawn(level, ParticleTypes.SQUID_INK, at, 30, 1.0, 0.08);
        Fx.spawn(level, ParticleTypes.END_ROD, at, 16, 1.2, 0.05);
        Fx.shockwave(level, at, Vec3.ZERO.add(0, 1, 0), 0x2a2a30, RADIUS, 12);
        JJK.devLog("[Breach] the spear cut a hole at {}", at);
    }

    /**
     * Ray against a sphere: first forward hit along the look line, inside
     * {@code reach} (or null).
     */
    static Vec3 hit(Vec3 eye, Vec3 dir, Vec3 c, double r, double reach) {
        Vec3 o = eye.subtract(c);
        // With a unit-length dir, t*t + 2bt + cc = 0 gives the ray distances to the sphere
        // surface. For example, eye 10 from the centre, r 8, looking straight at it: b = -10, cc =
        // 36, disc = 64, so t = 2 or 18.
        double b = o.dot(dir), cc = o.lengthSqr() - r * r, disc = b * b - cc;
        if (disc < 0) return null;
        double sq = Math.sqrt(disc);
        // The near root is tried first, so from outside the hit is the entry point. From inside,
        // the near root is negative and the exit point is used instead.
        for (double t : new double[]{ -b - sq, -b + sq })
            if (t > 0 && t <= reach) return eye.add(dir.scale(t));
        return null;
    }

    /**
     * A spear swing cuts the first veil, or else the first walled domain,
     * whose boundary the look ray crosses within {@link #REACH}.
     */
    public static void swing(ServerPlayer p) {
        if (!Gear.isSpear(p.getMainHandItem())) return;
        ServerLevel level = p.level();
        Vec3 eye = p.getEyePosition(), dir = p.getLookAngle();

        // Veils take precedence over domains, and a single swing opens at most one hole.
        for (Veil v : VeilManager.veils(level)) {
            Vec3 at = hit(eye, dir, v.center, v.radius, REACH);
            if (at != null) { open(level, at); return; }
        }
        for (DomainManager.Domain d : DomainManager.all()) {
            // Domains in other levels, or without walls, cannot be cut.
            if (d.level != level || !d.spec.walls) continue;
            Vec3 at = hit(eye, dir, d.center, d.radius, REACH);
            if (at != null) { open(level, at); return; }
        }
    }

    /** Client->server: the wielder swung the spear. */
    public record SwingPayload(int unused) implements CustomPacketPayload {
        /**
         * The payload carries no data beyond its type; the int field is encoded only so the record
         * has a codec field.
         */
        public static final Type<SwingPayload> TYPE =
                new Type<>(JJK.id("spear_swing"));
        public static final StreamCodec<ByteBuf, SwingPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, SwingPayload::unused, SwingPayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void handle(SwingPayload p, IPayloadContext ctx) {
            // Dead players and spectators cannot cut holes. Reach is measured from the server's
            // own view of the eye and look direction.
            if (!(ctx.player() instanceof ServerPlayer sp) || !sp.isAlive()
                    || sp.isSpectator()) return;
            Breach.swing(sp);
        }
    }

    private Breach() {}
}
