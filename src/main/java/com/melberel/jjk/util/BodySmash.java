package com.melberel.jjk.util;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.veil.VeilManager;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Feed someone into a wall hard enough and you punch through it.
 *
 * While an entity is being flung, we scan the blocks ahead along the actual
 * flight vector. Anything breakable gets blown out as we arrive, and the speed
 * bleeds off block-by-block by how hard the wall fought back. Enough wall, not
 * enough speed -> you stop. Through an open doorway you just sail on.
 */
@EventBusSubscriber(modid = "jjk")
public final class BodySmash {
    /** Launch threshold: horizontal speed per tick that starts a flight. */
    public static final double LAUNCH = 1.1;
    /** Minimum horizontal speed to keep flying, minimum speed left after a
     *  break, per-block fixed cost, and the extra cost per unit of hardness. */
    public static final double KEEP = 0.45, PASS = 0.15, COST = 0.04, COST_HARD = 0.025;
    public static final float HARDEST = 10f;
    public static final int MAX_BLOCKS = 32, MAX_TICKS = 60;
    public static final float MAX_DMG = 12f;

    static final class Flight {
        Vec3 vel;
        final long start;
        @Nullable Entity by;
        int blocks;
        /**
         * Half of Long.MIN_VALUE, so "now - lastBreak" cannot overflow and is always above 3: the
         * first break of a flight always opens a new wall.
         */
        long lastBreak = Long.MIN_VALUE / 2;
        double lastAlong;
        /** Last server-side position, to notice the entity being moved by something else. */
        Vec3 lastPos;
        int still;
        /** Owned-flight window (ticks): the flight only lasts this long and
         *  breaks no blocks. 0 = a normal flight. */
        int own;
        /** Multiplier on per-block stamina cost. */
        double cost = 1.0;

        Flight(Vec3 vel, long start, Vec3 pos) { this.vel = vel; this.start = start; lastPos = pos; }
    }

    // Flights are released with the entity -- nothing else holds them.
    private static final Map<LivingEntity, Flight> FLIGHTS = new WeakHashMap<>();

    public static int smashed, wallsHit;

    /**
     * A server-side velocity set on an entity. If it's fast enough, they become
     * a projectile. If they're already flying, treat this as the SAME flight
     * changing course -- don't reset the clock.
     */
    public static void pushed(Entity e, Vec3 v) {
        if (!(e instanceof LivingEntity le) || !(e.level() instanceof ServerLevel level)) return;
        Flight f = FLIGHTS.get(le);
        // A flight already running only takes the new velocity; its start tick, block count and
        // culprit stay.
        if (f != null) { f.vel = v; return; }
        if (v.horizontalDistanceSqr() < LAUNCH * LAUNCH) return;
        start(level, le, v);
    }

    /**
     * Launch signal from a cast: starts a flight below the launch threshold
     * (only a minimum speed is required), names who caused it and halves
     * the per-block cost.
     */
    public static void launch(LivingEntity e, Entity by) {
        if (!(e.level() instanceof ServerLevel level)) return;
        // 0.2025 is KEEP squared (0.45 * 0.45), so the minimum launch speed is the minimum speed
        // to keep flying.
        if (e.getDeltaMovement().horizontalDistanceSqr() < 0.2025) return;
        // Already flying: keep the clock and the smashed blocks.
        if (!FLIGHTS.containsKey(e)) start(level, e, e.getDeltaMovement());
        Flight f = FLIGHTS.get(e);
        // f is still null when start refused the flight (spectator, passenger or griefing off), so
        // nothing is tagged.
        if (f != null) { f.by = by; f.cost = 0.5; }
    }

    /** Take custody of this entity's flight for the given ticks, replacing
     *  any current flight and starting from its live velocity. */
    public static void own(LivingEntity e, int ticks) {
        if (!(e.level() instanceof ServerLevel level)) return;
        // Replaces any existing flight outright, so its block count, culprit and cost reset.
        Flight f = new Flight(e.getDeltaMovement(), level.getGameTime(), e.position());
        f.own = ticks;
        FLIGHTS.put(e, f);
    }

    private static void start(ServerLevel level, LivingEntity e, Vec3 v) {
        if (e.isSpectator() || e.isPassenger()) return;
        // Refused before the flight exists, so there is nothing to unwind.
        if (!Aim.canGrief(level)) return;
        FLIGHTS.put(e, new Flight(v, level.getGameTime(), e.position()));
    }

    /**
     * Is this server entity currently mid-flight under our physics? That is
     * NOT the same as "going fast" -- this is the difference between MOVING
     * and BEING THROWN.
     */
    public static boolean flying(LivingEntity e) {
        return FLIGHTS.containsKey(e);
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity le) || le.level().isClientSide()) return;
        // This runs for EVERY living entity every tick. The common case is an
        // empty map, and the cost must be a length check, not a hash lookup.
        if (FLIGHTS.isEmpty()) return;
        Flight f = FLIGHTS.get(le);
        // The flight is dropped as soon as fly reports it is no longer airborne.
        if (f != null) Guard.accept("BodySmash.fly", le, e -> { if (!fly(e, f)) FLIGHTS.remove(e); });
    }

    /** Drop all flights so none carry over into the next world. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        FLIGHTS.clear();
    }

    /** @return true if he's still airborne. */
    private static boolean fly(LivingEntity le, Flight f) {
        if (!(le.level() instanceof ServerLevel level) || !le.isAlive() || le.isPassenger()) return false;
        long now = level.getGameTime();
        // Owned flights skip every other check: no age limit, culprit, drift or speed test, and
        // smash is never called.
        if (f.own > 0)
            // Owned flight: only the time window applies.
            return now - f.start < f.own;
        long age = now - f.start;
        if (age > MAX_TICKS || !Aim.canGrief(level)) return false;
        // Attribute the wall to whoever flung him, found through the latest
        // damage; without a culprit the flight only lives two ticks.
        if (f.by == null) {
            DamageSource s = le.getLastDamageSource((int) age + 1);
            Entity by = s == null ? null : s.getEntity();
            // Damage from himself does not count as a culprit.
            if (by == null || by == le) return age < 2;
            f.by = by;
        }
        ServerPlayer sp = le instanceof ServerPlayer p ? p : null;
        // Players' velocity is tracked in the flight, because the server copy of a player's motion
        // is not used to move it.
        Vec3 v = sp != null ? f.vel : le.getDeltaMovement();
        // A position jump bigger than the flight could cover means something
        // else moved him: the flight ends.
        double moved = le.position().distanceToSqr(f.lastPos);
        // A worked number: at speed 1.5 the allowed jump is 1.5 * 2 + 3 = 6 blocks, compared
        // squared against moved.
        double reach = v.length() * 2 + 3;
        f.lastPos = le.position();
        if (moved > reach * reach) return false;
        // A player standing still for two ticks after the first few has stopped.
        if (sp != null) {
            f.still = moved < 0.01 ? f.still + 1 : 0;
            if (f.still >= 2 && now - f.start >= 3) return false;
        }
        // Same 0.45 floor as KEEP, tested on horizontal speed only.
        if (v.horizontalDistanceSqr() < 0.2025) return false;
        // Players are scanned further ahead to cover their latency.
        int ahead = sp == null ? 1 : Mth.clamp(2 + sp.connection.latency() / 50, 2, 6);
        boolean go = smash(level, le, f, v, ahead);
        if (sp != null) {
            // Velocity lives with the flight: apply vanilla ground/air drag
            // and gravity, then hand it back to the player.
            double k = sp.onGround() ? 0.546 : 0.91;
            // Same drag and gravity as in the scan, so the player's path matches the one that was
            // predicted.
            f.vel = new Vec3(f.vel.x * k, (f.vel.y - 0.08) * 0.98, f.vel.z * k);
            sp.setDeltaMovement(f.vel);
        }
        return go;
    }

    private record Hit(BlockPos pos, BlockState state, double along) {}

    /**
     * Scan the corridor along the real flight vector, break blocks nearest
     * first while the speed can pay for them, slow the entity by what was
     * spent, and hurt it once per newly hit wall.
     */
    private static boolean smash(ServerLevel level, LivingEntity le, Flight f, Vec3 v, int ahead) {
        AABB bb = le.getBoundingBox();
        double feet = bb.minY;
        Vec3 c = bb.getCenter();
        Vec3 dir = v.normalize();

        // One collision query per tick of flight, tracking the body box along
        // its predicted path.
        CollisionContext ctx = CollisionContext.of(le);
        List<Hit> hits = new ArrayList<>();
        LongOpenHashSet seen = new LongOpenHashSet();
        Vec3 off = Vec3.ZERO, vv = v;
        for (int k = 0; k < ahead; k++) {
            // With a single tick of look-ahead the sweep is stretched 1.2x, so a block just past
            // one tick's travel is still caught.
            AABB box = bb.move(off).expandTowards(ahead == 1 ? vv.scale(1.2) : vv).inflate(0.05);
            for (BlockPos p : BlockPos.betweenClosed(
                    Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                    Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
                // Swept boxes overlap from tick to tick, so each position is tested once.
                if (!seen.add(p.asLong())) continue;
                BlockState s = level.getBlockState(p);
                if (s.isAir()) continue;
                VoxelShape shape = s.getCollisionShape(level, p, ctx);
                if (shape.isEmpty()) continue;
                AABB sb = shape.bounds().move(p);
                // Footing at or below the feet is not a wall.
                if (sb.maxY <= feet + 0.01) continue;
                // along is measured from the body centre along the flight direction. Sorting by it
                // breaks the nearest blocks first.
                if (sb.intersects(box)) hits.add(new Hit(p.immutable(), s, Vec3.atCenterOf(p).subtract(c).dot(dir)));
            }
            // Vanilla drag and gravity for the next tick.
            off = off.add(vv);
            vv = new Vec3(vv.x * 0.91, (vv.y - 0.08) * 0.98, vv.z * 0.91);
        }
        if (hits.isEmpty()) return true;
        hits.sort(Comparator.comparingDouble(Hit::along));

        // Never zero here, because fly only calls this with horizontal speed of at least 0.45.
        final double s0 = v.length();
        double s = s0;
        boolean go = true;
        long now = level.getGameTime();
        Vec3 flat = new Vec3(dir.x, 0, dir.z).normalize();
        // Broken blocks grouped by wall, with the speed [entered, left] for
        // each; entered is -1 when the wall continues one broken before.
        List<List<Hit>> walls = new ArrayList<>();
        List<double[]> speeds = new ArrayList<>();
        for (Hit h : hits) {
            // The world's promise wins over stamina.
            if (!breakable(level, le, h.pos(), h.state())) { go = false; break; }
            // A worked number: a block with hardness 1.5 costs 1.0 * (0.04 + 0.025 * 1.5) = 0.0775
            // speed, or half that after launch.
            double cost = f.cost * (COST + COST_HARD * h.state().getDestroySpeed(level, h.pos()));
            // Speed never drops below PASS from breaking. A block that would push it lower stops
            // the flight instead.
            if (s - cost < PASS) { go = false; break; }
            // A new wall once breaking paused or the break lies well further
            // along the flight line.
            double along = Vec3.atCenterOf(h.pos()).dot(flat);
            if (now - f.lastBreak > 3 || Math.abs(along - f.lastAlong) > 1.6) {
                walls.add(new ArrayList<>());
                speeds.add(new double[]{ s, s });
            } else if (walls.isEmpty()) {
                walls.add(new ArrayList<>());
                speeds.add(new double[]{ -1, s });
            }
            s -= cost;
            // Flag 2 sends the change to clients.
            level.setBlock(h.pos(), Blocks.AIR.defaultBlockState(), 2);
            walls.getLast().add(h);
            speeds.getLast()[1] = s;
            f.lastBreak = now; f.lastAlong = along;
            smashed++;
            // MAX_BLOCKS counts over the whole flight, not per tick.
            if (++f.blocks >= MAX_BLOCKS) { go = false; break; }
        }
        if (walls.isEmpty()) return go;

        // Slow the entity by the speed spent on the blocks.
        Aim.push(le, v.scale(s / s0));

        // Effects a tick later; damage only for walls newly hit.
        for (int i = 0; i < walls.size(); i++) {
            List<Hit> wall = walls.get(i);
            double[] sp = speeds.get(i);
            // A continued wall has no entry speed, so its effects use the speed it was left with.
            double at = sp[0] < 0 ? sp[1] : sp[0];
            Scheduler.later(1, () -> wallFx(level, wall, dir, at));
            if (sp[0] >= 0 && le.isAlive()) {
                wallsHit++;
                // A worked number: entering at 2.0 and leaving at 1.5 gives 1 + 4 + 2 = 7 damage,
                // capped at MAX_DMG.
                float dmg = (float) Math.min(MAX_DMG, 1 + 2 * sp[0] + 4 * (sp[0] - sp[1]));
                Hits.noFrames(le);
                le.hurtServer(level, new DamageSource(level.registryAccess()
                    .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(DamageTypes.FLY_INTO_WALL),
                    null, f.by), dmg);
            }
        }

        return go && le.isAlive();
    }

    public static boolean breakable(ServerLevel level, LivingEntity le, BlockPos pos, BlockState state) {
        // Refused when erasing is not allowed there, the block is too hard,
        // a domain owns it, or a veil stands between the body and the block.
        return Aim.erasable(level, pos)
            && state.getDestroySpeed(level, pos) <= HARDEST
            && !DomainManager.ownsBlock(level, pos)
            && !VeilManager.walled(level, le.getBoundingBox().getCenter(), Vec3.atCenterOf(pos));
    }

    // Break particles, falling fragments, debris, smoke, sound and a punch
    // for one broken wall, scaled by the speed it was hit with.
    private static void wallFx(ServerLevel level, List<Hit> wall, Vec3 dir, double speed) {
        // Centre of the broken blocks, pushed a little past the wall plane.
        Vec3 at = Vec3.ZERO;
        for (Hit h : wall) at = at.add(Vec3.atCenterOf(h.pos()));
        // A wall list always holds at least one hit, so the division is never by zero.
        at = at.scale(1.0 / wall.size()).add(dir.scale(0.9));
        BlockState state = wall.getFirst().state();
        float k = (float) Mth.clamp(speed / 2, 0.5, 1.5);
        int n = wall.size();
        // Event 2001 is vanilla block-break particles and sound. At most four are sent per wall.
        for (int i = 0; i < Math.min(4, n); i++)
            level.levelEvent(2001, wall.get(i).pos(), Block.getId(wall.get(i).state()));
        // Fake falling blocks in up to three of the broken materials.
        var kinds = wall.stream().map(Hit::state).distinct().limit(3).toList();
        for (var kind : kinds)
            Fx.fakeBlocks(level, at, dir.add(0, 0.3, 0), kind,
                Math.max(2, Math.min(16, 4 + 2 * n) / kinds.size()), 0.17f, 0.3f + 0.3f * k, 50, false);
        Fx.debris(level, at, dir, state.getMapColor(level, wall.getFirst().pos()).col,
            Math.min(24, 8 + 3 * n), 0.35f + 0.35f * k);
        Fx.smoke(level, at, 0xC8C2B8, Math.min(14, 5 + n), 0.5 + 0.15 * n);
        // Louder and lower the harder the hit, plus a felt punch near the impact.
        Sfx.play(level, at, Sfx.BODY_SMASH, 0.7f + 0.5f * k, 1.15f - 0.15f * k);
        Fx.punchNear(level, at, 8f + 6f * k, Math.min(0.7f, 0.2f + 0.3f * k));
    }

    private BodySmash() {}
}
