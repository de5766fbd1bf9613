package com.melberel.jjk.technique;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Fx;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * When two roughly opposed continuous beams cross, they lock into a clash:
 * the weaker beam is pushed back and, once the contact point reaches its
 * caster's muzzle, it breaks.
 *
 * <p>This class is fully self-contained: a beam registers itself each tick via
 * {@link #reach} (which also shortens the beam at the collision point). Once
 * two living beams come within {@link #ATTRACT} of each other, they lock into
 * a clash; their relative power decides how far the contact point is pushed.
 */
public final class BeamClash {

    private BeamClash() {}

    /** Beams this close start clashing. */
    public static final double ATTRACT = 4.0;
    /** How hard the power difference slides the contact point, blocks/tick. */
    static final double PUSH = 0.35;

    /** Counters of clashes started and beams broken. */
    public static int clashes;
    public static int breakthroughs;
    /** Last clash contact point, whether or not it's currently locked. */
    @Nullable public static Vec3 lastPoint = null;

    private static final class Beam {
        LivingEntity owner;
        Vec3 from;
        Vec3 dir;
        double len;
        float power;
        int color;
        long until;            // game time through which this beam is live
        @Nullable Clash clash; // current clash, if any
        @Nullable Beam beaten; // the beam it last broke
        boolean broken;        // lost a clash
    }

    private static final class Clash {
        Beam a, b;
        Vec3 point;
        long stepped;          // last game time we stepped (once per tick)
        int age;

        Beam other(Beam me) { return me == a ? b : a; }
    }

    /** One beam per caster. */
    private static final Map<UUID, Beam> LIVE = new HashMap<>();

    /**
     * Reading the option before the config is loaded throws IllegalStateException; clashes then
     * default to on.
     */
    static boolean enabled() {
        try {
            return Config.BEAM_CLASHES.get();
        } catch (IllegalStateException notLoaded) {
            return true;
        }
    }

    /**
     * Register this tick's beam and return how far it should reach (clash
     * point if contested & locked, otherwise full {@code len}).
     *
     * @param holdTicks how long it stays registered after this call
     */
    public static double reach(LivingEntity owner, Vec3 from, Vec3 dir,
                               double len, float power, int color, int holdTicks) {
        // Client-side calls and disabled clashes bypass tracking entirely and keep full length.
        if (!(owner.level() instanceof ServerLevel level) || !enabled()) return len;

        long now = level.getGameTime();
        // Purge expired/dead beams (keeps the map bounded).
        LIVE.values().removeIf(b ->
                b.until < now || !b.owner.isAlive() || b.owner.isRemoved()
        );

        Beam me = LIVE.get(owner.getUUID());
        // Same UUID but a different entity instance (e.g. a respawned owner) gets a fresh Beam, so
        // no clash, broken flag or beaten link carries over.
        if (me == null || me.owner != owner) {
            me = new Beam();
            LIVE.put(owner.getUUID(), me);
        }
        me.owner = owner;
        me.from = from;
        me.dir = dir;
        me.len = len;
        me.power = power;
        me.color = color;
        me.until = now + holdTicks;

        // A broken beam has no reach of its own.
        if (me.broken) return Math.min(len, 0.5);

        Clash c = me.clash;
        // Drop a stale clash when the partner was purged from LIVE or has since moved to another
        // clash or been released, so this beam can look for a new lock this tick.
        if (c != null && (!LIVE.containsValue(c.other(me)) || c.other(me).clash != c)) {
            me.clash = null;
            c = null;                       // partner gone
        }
        if (c == null) c = find(level, me, now);
        if (c == null) return len;          // free beam — full reach

        step(level, c, now);
        if (me.broken) return Math.min(len, 0.5);
        if (me.clash == null) return len;   // released/broke the other — full reach
        // Cut the beam at the locked contact point.
        double t = c.point.subtract(from).dot(dir);
        return Math.max(0.5, Math.min(len, t));
    }

    private static @Nullable Clash find(ServerLevel level, Beam me, long now) {
        for (Beam o : LIVE.values()) {
            if (o == me || o.clash != null || o.broken) continue;
            if (o.owner.level() != level) continue;
            // Either direction of the last win counts, so the same pair cannot relock right after
            // a breakthrough.
            if (me.beaten == o || o.beaten == me) continue;     // no instant rematch
            // A dot of -1 is head-on; the -0.4 cutoff means about 114 degrees or more between
            // directions, so beams side by side or crossing at shallow angles never lock.
            if (me.dir.dot(o.dir) > -0.4) continue;             // roughly opposed only
            Vec3[] p = closest(me.from, me.from.add(me.dir.scale(me.len)),
                    o.from, o.from.add(o.dir.scale(o.len)));
            if (p[0].distanceTo(p[1]) > ATTRACT) continue;
            Clash c = new Clash();
            c.a = me;
            c.b = o;
            // Start at the average of each beam's point nearest the casters'
            // midpoint, clamped to that beam's length.
            Vec3 mid = me.from.add(o.from).scale(0.5);
            Vec3 pa = me.from.add(me.dir.scale(Math.max(0, Math.min(me.len, mid.subtract(me.from).dot(me.dir)))));
            Vec3 pb = o.from.add(o.dir.scale(Math.max(0, Math.min(o.len, mid.subtract(o.from).dot(o.dir)))));
            c.point = pa.add(pb).scale(0.5);
            // Set one tick back so the first step call in this same tick is not skipped by the
            // once-per-tick guard.
            c.stepped = now - 1;
            me.clash = c;
            o.clash = c;
            clashes++;
            lastPoint = c.point;
            Fx.flash(level, c.point, 0xFFFFFF, 6f, 10);
            Fx.shockwave(level, c.point, me.dir, me.color, 9, 18);
            Fx.shockwave(level, c.point, me.dir, o.color, 6, 14);
            Fx.light(level, c.point, me.color, 24f, 30);
            Fx.sound(level, c.point, net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM, 2.5f, 0.6f);
            Fx.sound(level, c.point, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 2f, 0.7f);
            Fx.shakeNear(level, c.point, 48, 14);
            JJK.devLog("[BeamClash] {} vs {} at {}",
                    me.owner.getName().getString(), o.owner.getName().getString(), c.point);
            return c;
        }
        return null;
    }

    /** One tick of the standoff — power gap slides the point, then break check. */
    private static void step(ServerLevel level, Clash c, long now) {
        // Both beams call reach each tick and both reach step with the same clash; this guard
        // makes the push and break check run once per game tick, not twice.
        if (c.stepped >= now) return;          // already stepped this tick
        c.stepped = now;
        c.age++;
        Beam a = c.a, b = c.b;
        // Floor stops a divide by zero when both powers are zero; lead is then 0 and only the
        // wobble moves the point.
        float total = Math.max(0.001f, a.power + b.power);
        // Lead ranges from -1 to 1; e.g. powers 3 and 1 give 0.5, so a moves the point 0.175
        // blocks/tick toward b's muzzle.
        double lead = (a.power - b.power) / total;      // >0 ⇒ a winning
        // Slide along the a→b axis toward the stronger side.
        Vec3 axis = b.from.subtract(a.from);
        double span = axis.length();
        // Casters at almost the same spot give no usable axis, so the point stays put and no break
        // check runs this tick.
        if (span < 1e-3) return;
        axis = axis.scale(1.0 / span);
        // Oscillation shrinks as the lead grows, so an even clash visibly sways while a lopsided
        // one slides steadily.
        double wobble = 0.12 * Math.sin(c.age * 0.45) * (1 - Math.abs(lead));
        c.point = c.point.add(axis.scale(PUSH * lead + wobble));
        lastPoint = c.point;

        // Continuous arcs from both muzzles to the contact point.
        for (Beam s : new Beam[] { a, b }) {
            double t = Math.max(0.5, Math.min(s.len, c.point.subtract(s.from).dot(s.dir)));
            Vec3 tip = s.from.add(s.dir.scale(t));
            if (c.age % 2 == 0 && tip.distanceToSqr(c.point) > 0.04) {
                Fx.line(level, Fx.dust(s.color, 1.6f), tip, c.point, 4, 0.02f);
            }
        }
        // The streams are colliding: glow + radial sparks both ways.
        if (c.age % 2 == 0) {
            Fx.glow(level, c.point, a.color, 2.6f, 4);
            Fx.glow(level, c.point, b.color, 2.0f, 4);
            Fx.sparks(level, c.point, axis.scale(-1), a.color, 6, 0.9f, 1.2f);
            Fx.sparks(level, c.point, axis, b.color, 6, 0.9f, 1.2f);
        }
        // Crackling shockwaves.
        if (c.age % 6 == 0) {
            Fx.shockwave(level, c.point, axis, (c.age % 12 == 0 ? a.color : b.color), 4 + level.getRandom().nextFloat() * 3, 10);
            Fx.sound(level, c.point, net.minecraft.sounds.SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.6f, 0.6f + level.getRandom().nextFloat() * 0.3f);
        }

        if (c.age % 10 == 0) Fx.shakeNear(level, c.point, 32, 6);

        // Breakthrough: contact point pushed to within 1.5 blocks of a caster's muzzle.
        boolean nearA = c.point.distanceTo(a.from) < 1.5, nearB = c.point.distanceTo(b.from) < 1.5;
        Beam loser = nearA && nearB ? (lead > 0 ? b : lead < 0 ? a : null)
                : nearB ? b : nearA ? a : null;
        if (loser != null) {
            Beam winner = c.other(loser);
            loser.broken = true;
            winner.beaten = loser;
            // Both links are cleared so the winner's next reach returns full length and the loser
            // stays broken until it expires from LIVE.
            a.clash = null;
            b.clash = null;
            breakthroughs++;
            Fx.explosion(level, c.point, winner.color, 2.4f);
            Fx.flash(level, c.point, 0xFFFFFF, 8f, 12);
            Fx.sound(level, c.point, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 3, 0.5f);
        }
    }

    // --- closest point between two segments (standard) ---

    /** {pointOnSegment1, pointOnSegment2} at minimum distance. */
    public static Vec3[] closest(Vec3 p1, Vec3 q1, Vec3 p2, Vec3 q2) {
        Vec3 d1 = q1.subtract(p1);
        Vec3 d2 = q2.subtract(p2);
        Vec3 r = p1.subtract(p2);
        double a = d1.lengthSqr(), e = d2.lengthSqr(), f = d2.dot(r);
        double s, t;
        // Zero-length segments collapse to their start point; the 1e-9 guards avoid dividing by a
        // zero squared length.
        if (a < 1e-9 && e < 1e-9) {
            s = t = 0;
        } else if (a < 1e-9) {
            s = 0;
            t = clamp(f / e);
        } else {
            double c = d1.dot(r);
            if (e < 1e-9) {
                t = 0;
                s = clamp(-c / a);
            } else {
                double b = d1.dot(d2);
                double denom = a * e - b * b;
                // Parallel segments (denominator near zero) start s at 0 and let the t clamps pick
                // the nearest endpoints.
                s = denom > 1e-9 ? clamp((b * f - c * e) / denom) : 0;
                t = (b * s + f) / e;
                // When t leaves [0,1], clamp it and recompute s for that endpoint so both points
                // stay on their segments.
                if (t < 0) {
                    t = 0;
                    s = clamp(-c / a);
                } else if (t > 1) {
                    t = 1;
                    s = clamp((b - c) / a);
                }
            }
        }
        return new Vec3[] { p1.add(d1.scale(s)), p2.add(d2.scale(t)) };
    }

    private static double clamp(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
}
