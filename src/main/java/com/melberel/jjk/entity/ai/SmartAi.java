package com.melberel.jjk.entity.ai;

import com.melberel.jjk.JJK;
import com.melberel.jjk.util.Aim;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared movement helpers for {@link PathfinderMob}s: pathfinding malus setup, the swim,
 * liquid-escape and anti-air goals, stall detection with escalating recovery (hop and
 * sidestep, blink), and block breaking for large mobs that cannot reach their target.
 */
public final class SmartAi {

    /** per-mob stall state, weak-keyed by the mob. */
    private static final class Memory {
        Vec3 lastPos = Vec3.ZERO;
        int stillTicks;       // ticks spent without moving while wanting to move
        int attempts;         // recovery rungs tried for the current stall
        boolean airborne;
        int unreachable;      // ticks counted with a target it cannot path to
        int escapes;          // liquid escapes started
        int dashes;           // blinks performed
    }

    /**
     * Weak keys let a mob's state be dropped once the mob itself is no longer referenced, so
     * despawned mobs do not pile up here.
     */
    private static final Map<PathfinderMob, Memory> MEMORY = new WeakHashMap<>();

    /** transient water movement efficiency modifier. */
    public static final Identifier SWIM_ID = JJK.id("smart_ai_swim");
    /**
     * Added flat to WATER_MOVEMENT_EFFICIENCY, so a mob starting at 0 swims at 0.5; re-adding the
     * same id updates rather than stacks.
     */
    public static final double SWIM_EFFICIENCY = 0.5;
    public static final double SWIM_HEAVENLY = 0.8;

    // water malus without and with a held target
    private static final float WATER_IDLE = 12F;
    private static final float WATER_BORDER_IDLE = 4F;
    /** water malus while a target is held, so paths may cross water. */
    private static final float WATER_FIGHT = 2F;
    /** water border malus while a target is held. */
    private static final float WATER_BORDER_FIGHT = 0F;

    /**
     * Sets the pathfinding malus for hazards and water, lets the mob float (and open wooden
     * doors if asked), and adds the swim efficiency modifier.
     */
    public static void configure(PathfinderMob m, boolean hasDoors) {
        // A malus of -1 bars the path type outright, so fire-immune mobs only pay extra for lava
        // and fire while others never path through them.
        boolean fire = m.fireImmune(); // lava and fire are only avoided by mobs that burn
        m.setPathfindingMalus(PathType.LAVA, fire ? 24F : -1F);
        m.setPathfindingMalus(PathType.FIRE, fire ? 4F : -1F);
        m.setPathfindingMalus(PathType.FIRE_IN_NEIGHBOR, fire ? 0F : 16F);
        m.setPathfindingMalus(PathType.DAMAGING, -1F);
        m.setPathfindingMalus(PathType.DAMAGING_IN_NEIGHBOR, 12F);
        m.setPathfindingMalus(PathType.POWDER_SNOW, -1F);
        m.setPathfindingMalus(PathType.WATER, WATER_IDLE);
        m.setPathfindingMalus(PathType.WATER_BORDER, WATER_BORDER_IDLE);
        m.setPathfindingMalus(PathType.STICKY_HONEY, 16F);

        // Floating lets the navigation keep the mob at the surface instead of sinking while it
        // follows a path through water.
        m.getNavigation().setCanFloat(true);
        if (hasDoors) {
            m.getNavigation().setCanOpenDoors(true);
            m.setPathfindingMalus(PathType.DOOR_WOOD_CLOSED, 0F);
        }
        AttributeInstance efficiency = m.getAttribute(Attributes.WATER_MOVEMENT_EFFICIENCY);
        if (efficiency != null) {
            efficiency.addOrUpdateTransientModifier(new AttributeModifier(
                    SWIM_ID, SWIM_EFFICIENCY, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Add the shared goals: swimming and liquid-escape at the highest priority, then
     * anti-air, and for ranged casters the keep-range goal.
     *
     * @param keepsRange adds the 5-14 block keep-range goal
     */
    public static void addGoals(PathfinderMob m, GoalSelector goals, boolean keepsRange) {
        goals.addGoal(0, new SwimGoal(m));
        goals.addGoal(0, new EscapeLiquidGoal(m));
        goals.addGoal(1, new AntiAirGoal(m));
        if (keepsRange) {
            goals.addGoal(3, new KeepRangeGoal(m, 5, 14));
        }
    }

    /** per-tick landing handling, plus water malus, unreachable and stall checks every 10 ticks. */
    public static void tick(PathfinderMob m) {
        // All stall and path logic runs on the server only; the client copy of the mob returns at
        // once.
        if (!(m.level() instanceof ServerLevel level)) {
            return;
        }
        // Ridden, AI-less or no-physics mobs are moved by something else, so nudging or
        // teleporting them here would fight that control.
        boolean free = !m.isNoAi() && !m.isPassenger() && !m.noPhysics
                && !m.hasControllingPassenger();
        if (!free) {
            return;
        }
        // Recovery state is created on first tick and shared with dashToward and noteEscape
        // through the same map.
        Memory mem = MEMORY.computeIfAbsent(m, k -> new Memory());
        LivingEntity target = m.getTarget();

        // Being in a fluid or having no gravity counts as grounded, so only a real fall or jump
        // sets airborne and a re-path on landing.
        if (!m.onGround() && !m.isInWater() && !m.isInLava() && !m.isNoGravity()) {
            mem.airborne = true;
        } else if (mem.airborne) {
            // landed: drop the old path and re-path to the target
            mem.airborne = false;
            m.getNavigation().stop();
            if (target != null && target.isAlive()) {
                m.getNavigation().moveTo(target, 1.2);
            }
        }

        // Everything below runs once per 10 ticks, which is why every counter below steps by 10.
        if (m.tickCount % 10 != 0) {
            return;
        }
        boolean fighting = target != null && target.isAlive();
        // only write the water malus on a transition between idle and fighting
        float wantWater = fighting ? WATER_FIGHT : WATER_IDLE;
        float current = m.getPathfindingMalus(PathType.WATER);
        // Only the two values this class writes are switched; a malus another goal set to anything
        // else is left untouched.
        if ((current == WATER_IDLE || current == WATER_FIGHT) && (current == WATER_FIGHT) != fighting) {
            m.setPathfindingMalus(PathType.WATER, wantWater);
            m.setPathfindingMalus(PathType.WATER_BORDER,
                    fighting ? WATER_BORDER_FIGHT : WATER_BORDER_IDLE);
        }

        // large mobs that cannot reach their target break blocks toward it, or blink
        if (target != null && target.isAlive() && m.distanceTo(target) < 40F) {
            Path path = m.getNavigation().getPath();
            // With no path at all, anything beyond 4 blocks counts as unreachable; with a path,
            // only a finished one that stops short does.
            boolean cannotPath = path == null ? m.distanceTo(target) > 4F
                    : (path.isDone() && !path.canReach());
            // A swimming mob is measured from about one block below its eyes, since its feet hang
            // below the surface it fights from.
            double dy = target.getY() - (m.isInWater() && !m.onGround() ? m.getEyeY() - 1.0 : m.getY());
            if (target.isInWater() || (m.isInWater() && m.getSensing().hasLineOfSight(target))) {
                if (dy > -3.0 && dy < 2.0) {
                    cannotPath = false; // a target in or across water near the mob's level counts as reachable
                }
            }
            // Grows 10 per check while unreachable and decays 10 while reachable; 60 means six net
            // checks, about 3 seconds.
            mem.unreachable = cannotPath ? mem.unreachable + 10
                    : Math.max(0, mem.unreachable - 10);
            // Only mobs with 100+ max health or at least 2.5 blocks tall break blocks or blink
            // here; smaller mobs rely on the stall ladder.
            if (mem.unreachable >= 60 && (m.getMaxHealth() >= 100F || m.getBbHeight() >= 2.5)) {
                if (!smashToward(level, m, target.position())) {
                    // nothing to break: blink toward the target instead
                    dashToward(level, m, target.position(), 8.0);
                }
                m.getNavigation().moveTo(target, 1.2);
                // Reset to 30 rather than 0, so after three more unreachable checks (60 again) it
                // tries once more.
                mem.unreachable = 30; // a few more checks before the next attempt
            }
        }

        boolean wants = (target != null && target.isAlive() && m.distanceTo(target) > 3.5)
                || m.getNavigation().isInProgress();
        Vec3 pos = m.position();
        // 0.36 is 0.6 squared, so a mob shuffling under 0.6 blocks per check still counts as
        // still.
        if (!wants || pos.distanceToSqr(mem.lastPos) > 0.36) { // moved more than 0.6 blocks since the last check
            mem.lastPos = pos;
            mem.stillTicks = 0;
            if (!wants) {
                // Attempts reset only when the mob stops wanting to move; movement alone keeps the
                // rung so repeated stalls keep escalating.
                mem.attempts = 0;
            }
            return;
        }
        // stuck: act once 50 ticks have passed without moving
        mem.stillTicks += 10;
        // stillTicks reaches 50 after five still checks; it resets to 0 so the next rung needs
        // another full 50.
        if (mem.stillTicks < 50) {
            return;
        }
        mem.stillTicks = 0;
        mem.attempts++;
        // Lava counts as out of water, so a mob stuck in lava uses the hop and blink ladder rather
        // than the water push.
        if (!m.isInWater() || m.isInLava()) {
            // out of water, escalate one rung per stall: hop and sidestep, blink, give up
            pathingObstacle(level, m, target, pos, mem);
        } else {
            // stuck in water: push toward the target (or a random spot) with a small lift
            mem.attempts = 0;
            Vec3 goal = target != null ? target.position() : pos.add(
                    m.getRandom().nextGaussian() * 4, 0, m.getRandom().nextGaussian() * 4);
            Vec3 toward = new Vec3(goal.x - pos.x, 0, goal.z - pos.z);
            // A goal within 0.01 blocks horizontally is not normalized, avoiding a zero-length
            // normalize; only the lift is applied then.
            if (toward.lengthSqr() > 1.0e-4) {
                toward = toward.normalize().scale(0.1);
            }
            // lift harder when pressed against a wall
            double lift = m.horizontalCollision ? 0.25 : 0.04;
            m.setDeltaMovement(m.getDeltaMovement().add(toward.x, lift, toward.z));
        }
    }

    private static void pathingObstacle(ServerLevel level, PathfinderMob m,
                                        @Nullable LivingEntity target, Vec3 pos, Memory mem) {
        // An airborne mob skips the hop and goes straight to the blink or give-up branch.
        if (m.onGround() && mem.attempts <= 2) {
            // rung 1-2: hop and sidestep
            m.getJumpControl().jump();
            Vec3 goal = target != null ? target.position() : pos.add(
                    m.getRandom().nextGaussian() * 4, 0, m.getRandom().nextGaussian() * 4);
            // Rotating (dx, dz) to (dz, -dx) gives a direction perpendicular to the goal, taken 3
            // blocks to a random side.
            Vec3 side = new Vec3(goal.z - pos.z, 0, pos.x - goal.x).normalize()
                    .scale((m.getRandom().nextBoolean() ? 1 : -1) * 3);
            m.getNavigation().moveTo(pos.x + side.x, pos.y, pos.z + side.z, 1.2);
        } else if (target != null && (m.getMaxHealth() >= 100F || mem.attempts > 4)) {
            // mobs with 100+ max health blink at once; others only after several stalls
            dashToward(level, m, target.position(), 7.0);
            mem.attempts = 0;
        } else {
            // stop grinding against the obstacle and retry later
            m.getNavigation().stop();
            // Capping at 3 without a target keeps attempts from climbing past 4, so a stall out of
            // target gives up repeatedly instead of blinking without a target.
            if (target == null) {
                mem.attempts = Math.min(mem.attempts, 3);
            }
        }
    }

    // ---- obstacle helpers ----------

    /**
     * Whether the mob can stand at {@code p}: a sturdy, dry block below, and no collision
     * shape, fluid or fire anywhere in the mob's height.
     */
    public static boolean standable(ServerLevel level, PathfinderMob m, BlockPos p) {
        BlockPos below = p.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                || !level.getFluidState(below).isEmpty()) {
            return false;
        }
        // A 1.95-tall mob checks 2 blocks; the cast truncates after ceil, so a 2.0-tall mob checks
        // exactly 2.
        int height = (int) Math.ceil(m.getBbHeight());
        for (int i = 0; i < height; i++) {
            BlockPos c = p.above(i);
            if (!level.getBlockState(c).getCollisionShape(level, c).isEmpty()
                    || !level.getFluidState(c).isEmpty()) {
                return false;
            }
            if (level.getBlockState(c).is(BlockTags.FIRE)) {
                return false;
            }
        }
        return true;
    }

    public static boolean inLiquid(PathfinderMob m) {
        return m.isInWater() || m.isInLava();
    }

    // ---- spot search and blink -----------------

    /**
     * The nearest {@link #standable} spot around {@code at}, searching outward ring by ring
     * up to {@code maxRadius}, or null if there is none.
     */
    @Nullable
    public static BlockPos safeSpotNear(ServerLevel level, PathfinderMob m, BlockPos at, int maxRadius) {
        for (int r = 0; r <= maxRadius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only cells on the ring's border are visited, so each radius tests new cells
                    // and the first hit is among the nearest by Chebyshev distance.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    // Same height is tried first, then alternately up and down, with two extra
                    // upward levels before giving up on a column.
                    for (int dy : new int[]{0, 1, -1, 2, -2, 3, 4}) {
                        BlockPos p = at.offset(dx, dy, dz);
                        if (standable(level, m, p)) {
                            return p;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Teleports the mob up to {@code maxDist} blocks toward {@code to}, to the farthest step
     * with a safe spot nearby. Returns whether it moved.
     */
    public static boolean dashToward(ServerLevel level, PathfinderMob m, Vec3 to, double maxDist) {
        Vec3 from = m.position();
        Vec3 dir = to.subtract(from);
        // Stops 1.5 blocks short of the target; with the target 5 blocks away and maxDist 8, the
        // dash is at most 3.5.
        double dist = Math.min(maxDist, dir.length() - 1.5); // never land on the target
        if (dist < 1.5) {
            return false;
        }
        dir = dir.normalize();
        // Tries the farthest step first and walks back one block at a time, taking the first step
        // with a spot within 3 blocks.
        for (double d = dist; d >= 1.5; d -= 1.0) {
            BlockPos spot = safeSpotNear(level, m, BlockPos.containing(from.add(dir.scale(d))), 3);
            if (spot == null) {
                continue;
            }
            level.sendParticles(ParticleTypes.LARGE_SMOKE, from.x, from.y + m.getBbHeight() * 0.5,
                    from.z, 10, 0.3, 0.4, 0.3, 0.02);
            m.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
            m.getNavigation().stop();
            level.sendParticles(ParticleTypes.LARGE_SMOKE, spot.getX() + 0.5,
                    spot.getY() + m.getBbHeight() * 0.5, spot.getZ() + 0.5, 10, 0.3, 0.4, 0.3, 0.02);
            level.playSound(null, spot, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.6f, 0.6f);
            // Counted after every successful blink, whether from the stall ladder or the
            // unreachable check.
            MEMORY.computeIfAbsent(m, k -> new Memory()).dashes++;
            return true;
        }
        return false;
    }

    // ---- block breaking ----

    /**
     * Breaks the blocks in front of the mob toward {@code to}: two steps ahead, the mob's
     * width and height, one row higher when heading up and one lower when heading down.
     *
     * <p>Only non-air blocks without fluid or a block entity and with a hardness between 0
     * and 4 are broken, and nothing at all when griefing is not allowed. Returns whether
     * anything broke.</p>
     */
    public static boolean smashToward(ServerLevel level, PathfinderMob m, Vec3 to) {
        if (!Aim.canGrief(level)) {
            return false;
        }
        Vec3 from = m.position();
        Vec3 dir = to.subtract(from);
        if (dir.lengthSqr() < 1.0) {
            return false;
        }
        dir = dir.normalize();
        int height = (int) Math.ceil(m.getBbHeight());
        // The row spans -(width/2) to width/2, so a width of 2 or 3 clears 3 columns and a width
        // of 1 clears one.
        int width = Math.max(1, (int) Math.ceil(m.getBbWidth()));
        int broken = 0;
        for (int step = 1; step <= 2; step++) {
            // Steps start at half the mob's width ahead, so the first row cleared lies just past
            // its own bounding box.
            Vec3 c = from.add(dir.scale(step + m.getBbWidth() * 0.5));
            for (int y = 0; y < height + (dir.y > 0.3 ? 1 : 0); y++) {
                for (int w = -(width / 2); w <= width / 2; w++) {
                    // The row is laid across the larger horizontal axis of travel, so it stays
                    // perpendicular to the heading in grid terms.
                    BlockPos p = BlockPos.containing(
                            c.x + (Math.abs(dir.z) > Math.abs(dir.x) ? w : 0),
                            c.y + y + (dir.y < -0.3 ? -1 : 0),
                            c.z + (Math.abs(dir.z) > Math.abs(dir.x) ? 0 : w));
                    BlockState s = level.getBlockState(p);
                    // Blocks holding fluid or a block entity are skipped, so no liquid is released
                    // and no container contents are destroyed.
                    if (s.isAir() || !level.getFluidState(p).isEmpty() || s.hasBlockEntity()) {
                        continue;
                    }
                    float hardness = s.getDestroySpeed(level, p);
                    if (hardness < 0 || hardness > 4.0f) {
                        continue; // unbreakable or too hard
                    }
                    // Passing false drops no items; the mob is credited as the breaker.
                    level.destroyBlock(p, false, m);
                    broken++;
                }
            }
        }
        if (broken > 0) {
            level.playSound(null, m.blockPosition(), SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                    SoundSource.HOSTILE, 1f, 0.6f);
        }
        return broken > 0;
    }

    /** a water block with no collision or lava anywhere in the mob's height. */
    public static boolean swimmable(ServerLevel level, PathfinderMob m, BlockPos p) {
        if (!level.getFluidState(p).is(FluidTags.WATER)) {
            return false;
        }
        int height = (int) Math.ceil(m.getBbHeight());
        for (int i = 0; i < height; i++) {
            BlockPos c = p.above(i);
            if (!level.getBlockState(c).getCollisionShape(level, c).isEmpty()
                    || level.getFluidState(c).is(FluidTags.LAVA)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A spot for {@code m} near {@code p}: a dry standable one if there is one, else a
     * {@link #swimmable} one, or null.
     */
    @Nullable
    public static BlockPos fightSpotNear(ServerLevel level, PathfinderMob m, BlockPos p, int radius) {
        BlockPos dry = safeSpotNear(level, m, p, radius);
        if (dry != null) {
            return dry;
        }
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    for (int dy : new int[]{0, 1, -1, 2, -2}) {
                        BlockPos q = p.offset(dx, dy, dz);
                        if (swimmable(level, m, q)) {
                            return q;
                        }
                    }
                }
            }
        }
        return null;
    }

    // ---- counters ----

    /** counts a started liquid escape. */
    static void noteEscape(PathfinderMob m) {
        MEMORY.computeIfAbsent(m, k -> new Memory()).escapes++;
    }

    /**
     * A mob with no memory yet has started no escapes.
     */
    public static int escapeStarts(PathfinderMob m) {
        Memory mem = MEMORY.get(m);
        return mem == null ? 0 : mem.escapes;
    }

    public static int dashes(PathfinderMob m) {
        Memory mem = MEMORY.get(m);
        return mem == null ? 0 : mem.dashes;
    }

    /** under water, or more than 70% of its height in lava. */
    public static boolean submerged(PathfinderMob m) {
        // Lava is judged by fluid depth against height, since being under lava is not checked the
        // way water is.
        return m.isUnderWater() || m.getFluidHeight(FluidTags.LAVA) > m.getBbHeight() * 0.7;
    }

    private SmartAi() {
    }
}
