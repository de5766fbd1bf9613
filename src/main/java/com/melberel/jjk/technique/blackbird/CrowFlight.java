package com.melberel.jjk.technique.blackbird;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The flight model for a crow a sorcerer controls ({@link CrowLink}) - momentum-based and steered
 * relative to where the controller is looking.
 *
 * <p>Forward flies along the gaze, back drifts slowly backwards, strafe slips sideways, jump climbs,
 * sneak dives, sprint boosts. Looking down speeds the bird up toward {@link #DIVE}; looking up slows
 * it. The crow is held on a leash around an anchor point and clipped against blocks.
 */
public final class CrowFlight {

    /**
     * Cruise speed, boosted speed and the speed of a straight-down dive, in blocks per tick.
     */
    static final double CRUISE = 0.6;
    static final double BOOST = 0.95;
    static final double DIVE = 1.5;

    /** Hard cap on the crow's speed, in blocks per tick. */
    static final double MAX = 1.7;

    /**
     * One tick of controller input. {@link #of} clamps raw values into range.
     */
    public record Input(int fwd, int strafe, boolean up, boolean down, boolean boost, float yaw, float pitch) {
        public static final Input NONE = new Input(0, 0, false, false, false, 0f, 0f);

        int flags() {
            // Bit 1 is up, bit 2 is down, bit 4 is boost; of() decodes the same layout.
            return (up ? 1 : 0) | (down ? 2 : 0) | (boost ? 4 : 0);
        }

        static Input of(int fwd, int strafe, int flags, float yaw, float pitch) {
            // Raw values are clamped so stick input stays in -1..1, yaw in -180..180 and pitch in
            // -90..90 whatever the sender supplied.
            return new Input(Mth.clamp(fwd, -1, 1), Mth.clamp(strafe, -1, 1),
                    (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0,
                    Mth.wrapDegrees(yaw), Mth.clamp(pitch, -90f, 90f));
        }
    }

    /** Where the bird is this tick: its box's anchor point and its (solid-clipped) velocity. */
    public record State(Vec3 pos, Vec3 vel) {
    }

    private CrowFlight() {
    }

    /**
     * Advances the crow one tick from {@code s} under input {@code in}, keeping it within
     * {@code range} of {@code anchor}, and returns the new state.
     */
    public static State step(Entity crow, State s, Input in, Vec3 anchor, double range) {
        Vec3 look = Vec3.directionFromRotation(in.pitch(), in.yaw());
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal part; north (+Z) stands in so
        // strafing and backing still have a direction.
        flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
        // Rotating the flat forward vector by 90 degrees about the vertical axis gives the strafe
        // direction.
        Vec3 right = new Vec3(-flat.z, 0, flat.x);
        Vec3 v = s.vel();
        boolean steering = in.fwd() != 0 || in.strafe() != 0;

        Vec3 want;
        if (in.fwd() > 0) {
            // Speed follows the gaze: level flight keeps the base speed, looking down raises it up to
            // DIVE, looking up trims it by up to 45%.
            double base = in.boost() ? BOOST : CRUISE;
            double p = in.pitch() / 90.0;
            // With pitch p from -1 to 1: at cruise, looking fully down gives k = 2.5 and speed 1.5
            // (DIVE); looking fully up gives k = 0.55 and speed 0.33. A half-down look gives k
            // about 1.53, speed about 0.92.
            double k = p > 0 ? 1 + (DIVE / base - 1) * Math.pow(p, 1.5) : 1 + 0.45 * p;
            want = look.scale(base * k);
        } else if (in.fwd() < 0) {
            want = flat.scale(-0.18); // backing off slowly
        } else {
            // No stick: keep most of the horizontal speed and sink gently, so an idle crow glides
            // down a shallow ramp.
            Vec3 h = new Vec3(v.x, 0, v.z).scale(0.965);
            // The sink grows with horizontal speed and is capped at 0.12 per tick, so a stalled
            // crow hangs almost still and a fast one glides down.
            want = new Vec3(h.x, -Math.min(0.12, h.length() * 0.12), h.z);
        }
        if (in.strafe() != 0) want = want.add(right.scale(in.strafe() * 0.32));
        if (in.up()) want = want.add(0, 0.42, 0);
        if (in.down()) want = want.add(0, -0.5, 0);
        // Velocity leans toward the target instead of snapping onto it - firmer while steering than
        // while coasting, and vertically firmer while climbing or diving.
        double kh = steering ? 0.16 : 0.06;
        double kv = (in.up() || in.down()) ? 0.20 : 0.12;
        // Each tick closes 16% (steering) or 6% (coasting) of the horizontal gap, and 20% or 12%
        // of the vertical gap.
        v = new Vec3(v.x + (want.x - v.x) * kh, v.y + (want.y - v.y) * kv, v.z + (want.z - v.z) * kh);
        // The cap keeps direction and limits length, so boost plus climb or dive input cannot
        // exceed 1.7 blocks per tick.
        if (v.lengthSqr() > MAX * MAX) v = v.normalize().scale(MAX);

        // Leash: when the next move would leave the range, drop the outward part of the velocity,
        // and pull back toward the anchor once beyond it.
        Vec3 off = s.pos().subtract(anchor);
        double d = off.length();
        // The test projects the next position along the outward direction; the anchor itself (d
        // near zero) is skipped to avoid dividing by zero.
        if (d > 1.0e-4 && d + v.dot(off) / d > range) {
            Vec3 n = off.scale(1 / d);
            double out = v.dot(n);
            if (out > 0) v = v.subtract(n.scale(out));
            // Beyond the range the crow is also pulled inward by 30% of the overshoot, at most 0.5
            // per tick, e.g. 1 block out gives a 0.3 pull.
            if (d > range) v = v.subtract(n.scale(Math.min(0.5, (d - range) * 0.3)));
        }

        // Solid-clip the movement against blocks only, and zero each velocity component that clipped.
        AABB box = crow.getDimensions(crow.getPose()).makeBoundingBox(s.pos());
        Vec3 moved = Entity.collideBoundingBox(crow, v, box, crow.level(), List.of());
        // Comparing exact components marks which axes a block stopped, so the crow does not keep
        // pushing into a wall on later ticks.
        v = new Vec3(moved.x != v.x ? 0 : v.x, moved.y != v.y ? 0 : v.y, moved.z != v.z ? 0 : v.z);
        Vec3 pos = s.pos().add(moved);

        // Keep the crow at least one block above the bottom of the world.
        if (pos.y < crow.level().getMinY() + 1) pos = new Vec3(pos.x, crow.level().getMinY() + 1, pos.z);
        return new State(pos, v);
    }
}
