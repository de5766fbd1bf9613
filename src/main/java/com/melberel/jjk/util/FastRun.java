package com.melberel.jjk.util;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.network.JitterPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A server-side blink dash: moves an entity toward a point over a few ticks,
 * stepping up over blocks and stopping at domain walls.
 */
@EventBusSubscriber(modid = "jjk")
public final class FastRun {

    /** Minimum blocks per tick while running. */
    public static final double SPEED = 2.5;
    /**
     * A plain call's speed is distance / MAX_TICKS, so an unblocked dash covers its distance in
     * about four ticks; e.g. 20 blocks gives 5 per tick.
     */
    public static final int MAX_TICKS = 4;
    public static final double TOP_SPEED = 16.0;
    /** Give-up budget: a run older than this many ticks stops. */
    static final int GIVE_UP = 40;
    /** One-block step-up, like auto-jump. */
    static final double STEP_UP = 1.0;
    private static final double SUB = 0.25;
    /** Wind-up ticks before an unchained dash moves. */
    public static final int WINDUP = 3;
    /** chain window: a blink within this many ticks of the last skips its wind-up pop */
    static final int CHAIN = 8;
    /** last blink start per caster */
    private static final Map<LivingEntity, Long> LAST = new WeakHashMap<>();

    private static final class Run {
        final LivingEntity who;
        final ArrayDeque<Vec3> points = new ArrayDeque<>();
        final Vec3 dest;
        /** where it started - the skid gate reads it */
        final Vec3 start;
        final double speed;
        /** run along the floor, following steps and short drops */
        final boolean grounded;
        /** fired on arrival and never on a collision - just walking into something shouldn't strike */
        @Nullable Runnable then;
        boolean routed;
        int age;
        /** wind-up ticks counted off before the dash moves */
        int wait;

        Run(LivingEntity who, Vec3 dest, double speed, boolean grounded, @Nullable Runnable then) {
            this.who = who; this.dest = dest; this.start = who.position();
            this.speed = speed; this.grounded = grounded; this.then = then; points.add(dest);
        }
    }

    private static final Map<LivingEntity, Run> RUNS = new WeakHashMap<>();

    public static final Sfx.Cue DASH = Sfx.cue("fast_run_dash",
            Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.60f, 1.55f),
            Sfx.layer(SoundEvents.BREEZE_SLIDE, 0.50f, 1.30f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.55f, 1.75f, 1));

    /** played when a long run arrives */
    public static final Sfx.Cue SKID = Sfx.cue("fast_run_skid",
            Sfx.layer(SoundEvents.BREEZE_LAND, 0.45f, 1.35f),
            Sfx.layer(SoundEvents.GRAVEL_STEP, 0.60f, 1.20f));
    /** runs shorter than this stop without the skid */
    static final double SKID_FROM = 4.0;

    /** chatty diagnostics in the log */
    public static boolean trace;

    /** marks a dash as just started, so the next one within the chain window skips its wind-up */
    public static void noWindup(LivingEntity who) {
        LAST.put(who, who.level().getGameTime());
    }

    /** returns true if the run was started. */
    public static boolean run(LivingEntity who, Vec3 to) {
        return run(who, to, null);
    }

    /** {@code then} fires iff the runner reaches {@code to}. */
    public static boolean run(LivingEntity who, Vec3 to, @Nullable Runnable then) {
        if (!(who.level() instanceof ServerLevel)) return false;
        double distance = who.position().distanceTo(to);
        boolean grounded = who.onGround()
                && to.y - who.getY() < 1.2 && to.y - who.getY() > -3.0;
        Run run = new Run(who, to, Mth.clamp(distance / MAX_TICKS, SPEED, TOP_SPEED), grounded, then);
        Vec3 start = who.position();
        long now = who.level().getGameTime();
        Long last = LAST.put(who, now);
        // A dash over 0.75 blocks that isn't chained within CHAIN ticks of the caster's last one
        // waits WINDUP ticks first. Short or chained dashes move this tick.
        if (distance > 0.75 && (last == null || now - last > CHAIN)) {
            // Non-pathfinders that can't take even the first sub-step fail here. Pathfinder mobs
            // get a route from the navigator once blocked.
            if (!(who instanceof PathfinderMob) && !free(who, to, grounded)) return false;
            run.wait = WINDUP;
            JitterPayload.send(who, WINDUP);
            RUNS.put(who, run);
            return true;
        }
        if (distance > 0.75)
            Sfx.play((ServerLevel) who.level(), start, DASH, distance < 3.0 ? 0.6f : 1.0f);
        RUNS.put(who, run);
        step(run); // the teleport begins this very tick
        // Reports started if the caster moved, or if the run is still pending; a run that finished
        // on its first step without moving returns false.
        return who.position().distanceToSqr(start) > 0.0001 || RUNS.get(who) == run;
    }

    /** Drive a prepared route instead of a straight line. */
    public static boolean runPath(LivingEntity who, List<Vec3> points, double speed,
                                  @Nullable Runnable then) {
        if (!(who.level() instanceof ServerLevel) || points.isEmpty()) return false;
        // The last point is the destination, which the skid gate and destination() read. The speed
        // floor is 0.5 here, lower than SPEED for straight dashes.
        Run run = new Run(who, points.get(points.size() - 1), Mth.clamp(speed, 0.5, TOP_SPEED),
                false, then);
        run.points.clear();
        run.points.addAll(points);
        run.routed = true;
        Vec3 start = who.position();
        Sfx.play((ServerLevel) who.level(), start, DASH, 1.0f);
        RUNS.put(who, run);
        step(run);
        return who.position().distanceToSqr(start) > 0.0001 || RUNS.get(who) == run;
    }

    public static boolean running(LivingEntity who) { return RUNS.containsKey(who); }

    /** where the caster is driving to, or null */
    @Nullable public static Vec3 destination(LivingEntity who) {
        Run run = RUNS.get(who);
        return run == null ? null : run.dest;
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        if (RUNS.isEmpty()) return;
        for (Run run : new ArrayList<>(RUNS.values())) {
            // The snapshot may hold a run already replaced or ended during this loop; only the
            // current run for its caster steps.
            if (RUNS.get(run.who) != run) continue;
            Guard.run("FastRun", () -> step(run));
        }
    }

    private static void step(Run run) {
        LivingEntity who = run.who;
        if (!who.isAlive() || who.isRemoved() || !(who.level() instanceof ServerLevel level)
                || DomainManager.isCasting(who) || ++run.age > GIVE_UP) { RUNS.remove(who); return; }
        if (run.wait > 0) {
            // Moves on the tick the wait reaches zero, so WINDUP = 3 means two idle ticks and
            // motion on the third.
            if (--run.wait > 0) return; // still winding up
            double d = run.dest.distanceTo(who.position());
            if (d > 0.75) Sfx.play(level, who.position(), DASH, d < 3.0 ? 0.6f : 1.0f);
        }
        Vec3 start = who.position();
        double budget = run.speed;
        boolean blocked = false;
        while (budget > 0.001 && !run.points.isEmpty()) {
            Vec3 wp = run.points.peek();
            Vec3 to = wp.subtract(who.position());
            // Grounded runs steer only horizontally; height comes from step-ups and drops in
            // advance.
            if (run.grounded) to = new Vec3(to.x, 0, to.z);
            double d = to.length();
            if (d < 0.3) { run.points.poll(); continue; } // close enough - onward
            double part = Math.min(budget, d);
            double moved = advance(who, level, to.scale(1.0 / d), part, run.grounded);
            // Charging at least SUB per attempt ends the loop even when advance returns zero
            // forever.
            budget -= Math.max(moved, SUB); // a wall taps the budget too, so it can't hang here
            if (moved < part - 0.001) { blocked = true; break; }
        }
        Vec3 end = who.position();
        if (end.distanceToSqr(start) > 1.0e-6) trail(level, who, start, end);
        who.resetFallDistance();
        // An empty queue counts as arrival even if this tick also ended blocked.
        if (run.points.isEmpty()) { finish(run, true); return; } // exhausted: reached the destination
        if (blocked) {
            if (!run.routed && who instanceof PathfinderMob mob && route(run, mob)) return;
            finish(run, false);
        }
    }

    /**
     * The dash hit something, so ask the navigator how to get there.
     * Replaces the waypoints; a run routes only once, so this can't loop.
     */
    private static boolean route(Run run, PathfinderMob mob) {
        run.routed = true;
        boolean was = mob.onGround();
        // Pretending to stand lets the navigator plan a walking path from mid-air or a grounded
        // run; the real flag is restored right after.
        if (run.grounded || !mob.level().noCollision(mob, mob.getBoundingBox().move(0, -0.1, 0)))
            mob.setOnGround(true);
        Path path = mob.getNavigation().createPath(BlockPos.containing(run.dest), 1);
        mob.setOnGround(was);
        if (trace) JJK.LOGGER.info("[FastRun] {} blocked at {} - route: {}",
                mob.getName().getString(), mob.blockPosition(),
                path == null ? "none" : path.getNodeCount() + " nodes, reaches " + path.canReach());
        if (path == null || !path.canReach()) return false;
        run.points.clear();
        // Starts at the next unreached node so the mob doesn't double back to nodes it already
        // passed. Node centres are offset by 0.5 on x and z.
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
            Node node = path.getNode(i);
            run.points.add(new Vec3(node.x + 0.5, node.y, node.z + 0.5));
        }
        // The exact destination ends the route, because node positions are block-snapped.
        run.points.add(run.dest);
        mob.getNavigation().stop(); // hand it to FastRun; the navigator and the dash fight each other
        return true;
    }

    private static void finish(Run run, boolean arrived) {
        RUNS.remove(run.who);
        LivingEntity who = run.who;
        if (trace) JJK.LOGGER.info("[FastRun] {} {} at {} after {} ticks",
                who.getName().getString(), arrived ? "arrived" : "stopped", who.blockPosition(), run.age);
        // Players keep their velocity; their movement is client-side, and place() teleports them
        // with zero velocity anyway.
        if (!(who instanceof ServerPlayer)) who.setDeltaMovement(Vec3.ZERO); // don't glide off after us
        // the hand brake, tied to distance - short dashes slip, long ones dig in.
        // only runs that ARRIVED: a blocked dash wants to stop where it is
        if (arrived && run.dest.distanceTo(run.start) >= SKID_FROM && who.level() instanceof ServerLevel sl)
            Sfx.play(sl, who.position(), SKID, 0.8f);
        // Checked after the run is removed, so a callback that starts a new run for this caster is
        // not wiped.
        if (arrived && run.then != null && who.isAlive()) run.then.run();
    }

    /** Move up to {@code len} along {@code dir}, stepping up over blocks. */
    static double advance(LivingEntity who, ServerLevel level, Vec3 dir, double len, boolean grounded) {
        AABB box = who.getBoundingBox();
        Vec3 pos = who.position();
        double done = 0;
        // Moves in SUB-sized pieces so thin walls are not tunnelled through; e.g. len 2.5 takes
        // ten 0.25 steps.
        while (done < len - 1.0e-4) {
            double s = Math.min(SUB, len - done);
            Vec3 off = dir.scale(s);
            AABB next = box.move(off);
            if (!level.noCollision(who, next)) {
                Vec3 step = null;
                // Tries a half-block rise and then a full block; both the rise in place and the
                // moved box must be clear.
                for (double up = STEP_UP / 2; up <= STEP_UP + 1.0e-3; up += STEP_UP / 2)
                    if (level.noCollision(who, box.move(0, up, 0))
                            && level.noCollision(who, box.move(off.x, off.y + up, off.z))) { step = off.add(0, up, 0); break; }
                if (step == null) break;
                off = step; next = box.move(off);
            }
            // Crossing an open walled domain's boundary in either direction stops the move before
            // the piece that would cross.
            if (barrier(level, box.getCenter(), next.getCenter())) break;
            box = next; pos = pos.add(off); done += s;
            if (grounded)
                for (double drop = SUB; drop <= 1.0 + 1.0e-3; drop += SUB) {
                    if (level.noCollision(who, box.move(0, -drop, 0))) continue;
                    double real = drop - SUB; // settle onto the floor found below
                    if (real > 1.0e-3) { box = box.move(0, -real, 0); pos = pos.add(0, -real, 0); }
                    break; // no floor within a block: stay level
                }
        }
        // A zero-length move leaves the entity unplaced and doesn't change its facing.
        if (done > 0) place(who, pos, dir);
        return done;
    }

    /** Can a straight line from here reach {@code to}, hopping at most a block? A probe, not a move. */
    private static boolean free(LivingEntity who, Vec3 to, boolean grounded) {
        Vec3 to2 = to.subtract(who.position());
        if (grounded) to2 = new Vec3(to2.x, 0, to2.z);
        double d = to2.length();
        if (d < 0.3) return true;
        Vec3 dir = to2.scale(Math.min(SUB, d) / d);
        AABB box = who.getBoundingBox();
        // Checks only the first SUB-long piece; later obstacles are left to routing and the
        // per-step checks.
        if (who.level().noCollision(who, box.move(dir))) return true;
        for (double up = STEP_UP / 2; up <= STEP_UP + 1.0e-3; up += STEP_UP / 2)
            if (who.level().noCollision(who, box.move(0, up, 0))
                    && who.level().noCollision(who, box.move(dir.x, dir.y + up, dir.z))) return true;
        return false;
    }

    private static boolean barrier(ServerLevel level, Vec3 from, Vec3 to) {
        for (DomainManager.Domain d : DomainManager.all()) {
            if (d.level != level || !d.spec.walls || !d.opened()) continue;
            if (d.contains(from) != d.contains(to)) return true;
        }
        return false;
    }

    private static void place(LivingEntity who, Vec3 pos, Vec3 dir) {
        if (who instanceof ServerPlayer sp) {
            // Players move by connection teleport with only rotation relative, so their facing is
            // kept and velocity zeroed.
            sp.connection.teleport(new PositionMoveRotation(pos, Vec3.ZERO, 0.0f, 0.0f), Relative.ROTATION);
        } else {
            who.setPos(pos.x, pos.y, pos.z);
            who.setDeltaMovement(Vec3.ZERO);
            if (dir.horizontalDistanceSqr() > 1.0e-4) {
                // Converts the movement direction to yaw in degrees, where yaw 0 faces +z, hence
                // the -90.
                float yaw = (float) (Mth.atan2(dir.z, dir.x) * 57.2957763671875) - 90.0f;
                who.setYRot(yaw); who.setYBodyRot(yaw); who.setYHeadRot(yaw);
            }
        }
        who.needsSync = true; // push the new position to tracking clients
    }

    /** dust line along the dash, with cloud puffs at the start when on or above solid ground */
    private static void trail(ServerLevel level, LivingEntity who, Vec3 a, Vec3 b) {
        double h = who.getBbHeight();
        Fx.line(level, Fx.dust(0xD8D8DE, 0.55f), a.add(0, h * 0.55, 0), b.add(0, h * 0.55, 0), 3, 0.01f);
        if (who.onGround() || who.level().getBlockState(BlockPos.containing(a).below()).isSolid())
            Fx.spawn(level, ParticleTypes.CLOUD, a.add(0, 0.1, 0), 2, 0.2, 0.01);
    }

    private FastRun() {}
}
