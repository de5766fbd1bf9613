package com.melberel.jjk.domain;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager.Domain;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.fx.Fx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * Lifts caught entities onto the domain floor. An entity below the floor plane or outside the
 * domain is moved to a free spot no farther than {@code R-3-inner} horizontally from the center.
 * Exempt entities are skipped. In an opened walled domain the moved entity is handed to
 * {@link DomainManager#admit}.
 */
public final class DomainCapture {

    static final int MAX_LIFTS_PER_TICK = 16;
    /** Hard cap on landing candidates examined per attempt. */
    static final int MAX_CANDIDATES = 160;
    /** Candidate budget for one opening tick or one sweep. */
    static final int MAX_CANDIDATES_TICK = 800;
    /** Minimum horizontal distance to any landing made this tick. */
    private static final double SPACING = 1.2;

    /** Lift state, owned by the {@link DomainManager.Domain}. */
    static final class State {
        /** Entities known to be captured; only these are lifted by {@link DomainCapture#sweep}. */
        final Set<UUID> roster = new HashSet<>();
        final List<Vec3> landings = new ArrayList<>();
        long landingsTick = -1;
        /** Failed lift attempts per uuid — see {@link DomainCapture#gaveUp}. */
        final Map<UUID, Integer> misses = new HashMap<>();
        int lifted;
        int failed;
        int candidates;
    }

    /** Remaining candidate checks for one pass. */
    private static final class Budget {
        int left;

        Budget(final int left) {
            this.left = left;
        }
    }

    /** Exempt: non-living, dead, removed, spectators, players in creative/spectator, domain props,
     *  armor stands, and {@code c:bosses} that are already in a domain. */
    public static boolean exempt(final Entity e) {
        if (!(e instanceof LivingEntity) || !e.isAlive() || e.isRemoved() || e.isSpectator()) {
            return true;
        }
        if (e instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return true;
        }
        if (e instanceof DomainProp || e instanceof ArmorStand) {
            return true;
        }
        // Bosses are exempt only while already in a domain, so a boss outside any domain can still
        // be caught.
        if (e.getType().builtInRegistryHolder().is(Tags.EntityTypes.BOSSES)
                && DomainManager.domainOf(e) != null) {
            return true;
        }
        return false;
    }

    /** Feet below the floor plane (down to a walls-dependent depth) and horizontally within
     *  {@code R - 1.5} of the center. */
    public static boolean underneath(final Domain d, final Entity e) {
        final double dx = e.getX() - d.center.x;
        final double dz = e.getZ() - d.center.z;
        final double h = d.radius - 1.5;
        // Walled domains look down a full radius below the floor, walkless domains only half a
        // radius.
        final double depth = d.spec.walls ? d.radius : d.radius * 0.5;
        return dx * dx + dz * dz <= h * h
                && e.getY() < d.floorY + 1 - 0.01
                && e.getY() >= d.floorY - depth;
    }

    /** Whether this living entity has to be moved: under the floor or outside the domain. */
    static boolean needsLift(final Domain d, final LivingEntity e) {
        if (exempt(e)) {
            return false;
        }
        if (underneath(d, e)) {
            return true;
        }
        // Entities not under the floor are lifted only when their bounding-box center is outside
        // the domain.
        return !d.contains(e.getBoundingBox().getCenter());
    }

    /** Position within the domain radius of the center. */
    private static boolean inSphere(final Domain d, final Entity e) {
        return e.position().distanceToSqr(d.center) <= d.radius * d.radius;
    }

    private static AABB sphereBox(final Domain d) {
        return new AABB(d.center, d.center).inflate(d.radius + 1.0);
    }

    /** Rebuilds the roster from the non-exempt entities in the sphere plus the caught ones, then
     *  lifts every caught entity that needs it, with a doubled candidate budget. */
    static void liftAll(final Domain d, final List<LivingEntity> caught) {
        final State st = d.capture;
        // The roster is rebuilt from scratch, so entities that left the sphere before this call
        // are no longer swept.
        st.roster.clear();
        for (LivingEntity e : d.level.getEntitiesOfClass(LivingEntity.class, sphereBox(d),
                living -> !exempt(living) && inSphere(d, living))) {
            st.roster.add(e.getUUID());
        }
        for (LivingEntity e : caught) {
            st.roster.add(e.getUUID());
        }
        // Twice the per-tick budget, since this pass covers every caught entity at once; there is
        // no cap on the number of lifts here.
        final Budget b = new Budget(MAX_CANDIDATES_TICK * 2);
        for (LivingEntity e : caught) {
            if (b.left <= 0) {
                break;
            }
            if (needsLift(d, e)) {
                attempt(d, e, b);
            }
        }
    }

    /** Per-tick lift during the opening: adds caught entities that need a lift to the roster and
     *  tries to move them, up to {@link #MAX_LIFTS_PER_TICK} lifts and the tick's budget. A failed
     *  attempt does not stop the walk. */
    static void tickOpening(final Domain d, final List<LivingEntity> caught) {
        final Budget b = new Budget(MAX_CANDIDATES_TICK);
        int lifts = 0;
        for (LivingEntity e : caught) {
            if (lifts >= MAX_LIFTS_PER_TICK || b.left <= 0) {
                // Once the lift cap or budget is reached the remaining caught entities are not
                // looked at until the next call.
                break; // the rest wait for a later tick
            }
            if (needsLift(d, e) && !gaveUp(d, e)) {
                // Added to the roster before the attempt, so sweep can keep retrying it later even
                // when this attempt fails.
                d.capture.roster.add(e.getUUID());
                if (attempt(d, e, b)) {
                    lifts++;
                }
            }
        }
    }

    /** Walkless domains stop trying an entity after its first failed attempt; walled domains keep
     *  trying. */
    private static boolean gaveUp(final Domain d, final LivingEntity e) {
        return !d.spec.walls && d.capture.misses.getOrDefault(e.getUUID(), 0) > 0;
    }

    /**
     * Walled domains only: lifts roster entities in the sphere that are still below the floor
     * plane and not in fluid. With {@code report}, logs the ones left behind and the totals.
     */
    static void sweep(final Domain d, final boolean report) {
        if (!d.spec.walls) {
            return;
        }
        final State st = d.capture;
        final Budget b = new Budget(MAX_CANDIDATES_TICK);
        int lifts = 0;
        final List<LivingEntity> left = new ArrayList<>();
        for (LivingEntity e : d.level.getEntitiesOfClass(LivingEntity.class, sphereBox(d),
                living -> st.roster.contains(living.getUUID())
                        && !exempt(living) && !living.noPhysics && inSphere(d, living)
                        && living.getY() < d.floorY + 1 - 0.01
                        && d.level.getFluidState(living.blockPosition()).isEmpty())) {
            // Entities past the lift cap or budget are reported as left behind without an attempt
            // being made.
            if (lifts >= MAX_LIFTS_PER_TICK || b.left <= 0 || !attempt(d, e, b)) {
                left.add(e);
            } else {
                lifts++;
            }
        }
        if (report && !left.isEmpty()) {
            for (LivingEntity e : left) {
                JJK.devLog("[Domain] capture: no landing for {} in {} (at {}, floor {})",
                        e.getName().getString(), d.spec.id, e.blockPosition().toShortString(), d.floorY);
            }
        }
        if (report) {
            JJK.devLog("[Domain] capture {}: {} lifted, {} searches without a spot, {} spots tried, {} landing pads",
                    d.spec.id, st.lifted, st.failed, st.candidates, d.swap.statPads);
        }
    }

    /** One lift attempt: find a landing within the given budget and move there. */
    static boolean attempt(final Domain d, final LivingEntity e, final Budget b) {
        final State st = d.capture;
        final long now = d.level.getGameTime();
        // Landings are kept for one game tick only; the first attempt in a new tick clears them so
        // spacing applies only between lifts made in the same tick.
        if (st.landingsTick != now) {
            st.landingsTick = now;
            st.landings.clear();
        }
        final Vec3 to = findLanding(d, e, b);
        if (to == null) {
            st.failed++;
            // Counts per-entity failures; in walkless domains one miss makes gaveUp true and that
            // entity is never tried again in tickOpening.
            st.misses.merge(e.getUUID(), 1, Integer::sum);
            return false;
        }
        st.landings.add(to);
        move(d, e, to);
        // Only an opened walled domain hands the moved entity to DomainManager.admit; before
        // opening the entity is only moved.
        if (d.spec.walls && d.opened) {
            DomainManager.admit(d, e, to);
        }
        st.lifted++;
        return true;
    }

    /**
     * Finds a landing spot no farther than {@code R-3-inner} horizontally from the center: first
     * the entity's own column clamped to that radius, then rings 2 blocks apart around it, then
     * points 3 to 6 blocks around the cast position.
     */
    @Nullable
    static Vec3 findLanding(final Domain d, final LivingEntity e, final Budget b) {
        final EntityDimensions dims = e.getDimensions(Pose.STANDING);
        // per-attempt sub-cap keeps one doomed entity from eating the sweep's whole budget;
        // the shared budget still gates how many entities get attempts at all
        final Budget mine = new Budget(Math.min(b.left, MAX_CANDIDATES));
        final int before = mine.left;
        try {
            // Never below 1.0, so a small radius or thick inner layer still leaves a one-block
            // landing disc; for example radius 8 and inner thickness 2 gives 8 - 3 - 2 = 3.
            final double maxH = Math.max(1.0, d.radius - 3.0 - d.spec.innerThickness);
            double px = e.getX() - d.center.x;
            double pz = e.getZ() - d.center.z;
            final double h = Math.sqrt(px * px + pz * pz);
            // Scaling both offsets by maxH / h keeps the direction and puts the column on the edge
            // of the allowed disc; an entity 12 blocks out with maxH 5 is pulled to 5 blocks out
            // along the same line.
            if (h > maxH) {
                px *= maxH / h;
                pz *= maxH / h;
            }

            // 1. the entity's current column, clamped to the allowed radius
            Vec3 to = candidate(d, e, dims, d.center.x + px, d.center.z + pz, mine);
            if (to != null) {
                return to;
            }

            // 2. rings 2 blocks apart around the clamped column, starting toward the cast position
            final double baseAlpha = Math.atan2(d.castPos.z - (d.center.z + pz),
                    d.castPos.x - (d.center.x + px));
            // One ring per 2 blocks of allowed radius, so the outermost ring can reach the far
            // edge of the maxH disc even from the clamped column; points outside the disc are
            // skipped below.
            final int rings = (int) Math.ceil(maxH / 2.0);
            for (int k = 1; k <= rings && mine.left > 0; k++) {
                // Points per ring grow with the ring index so spacing stays near 2 blocks, with at
                // least six; for example ring 3 gets round(3π) = 9 points.
                final int n = Math.max(6, (int) Math.round(Math.PI * k));
                for (int i = 0; i < n && mine.left > 0; i++) {
                    final double a = baseAlpha + Math.PI * 2.0 * i / n;
                    final double x = px + Math.cos(a) * 2.0 * k;
                    final double z = pz + Math.sin(a) * 2.0 * k;
                    if (x * x + z * z > maxH * maxH) {
                        continue;
                    }
                    to = candidate(d, e, dims, d.center.x + x, d.center.z + z, mine);
                    if (to != null) {
                        return to;
                    }
                }
            }

            // 3. circles around the cast position, starting along the cast facing
            final Vec3 look = d.castFacing;
            // Radii 3.0, 4.5 and 6.0, with eight points each, at most 24 candidates.
            for (double radius = 3.0; radius <= 6.0 && mine.left > 0; radius += 1.5) {
                final double lookAngle = Math.atan2(look.z, look.x);
                for (int i = 0; i < 8 && mine.left > 0; i++) {
                    final double a = lookAngle + Math.PI * 2.0 * i / 8.0;
                    to = candidate(d, e, dims, d.castPos.x + Math.cos(a) * radius,
                            d.castPos.z + Math.sin(a) * radius, mine);
                    if (to != null) {
                        return to;
                    }
                }
            }
            return null;
        } finally {
            // Runs on every exit, including the early returns, so the shared budget and the
            // candidate statistic always see exactly the checks this attempt used.
            final int used = before - mine.left;
            b.left -= used;
            d.capture.candidates += used;
        }
    }

    /**
     * Landing validity at one column. Walls: every block above the floor plane up to the entity's
     * height plus 2, over its footprint, must be loaded and clearable, then
     * {@code prepareLanding} must succeed; the feet go on the floor plane. Walkless domains
     * instead need sturdy ground near the floor plane. Either way the block under the feet must
     * have a collision shape, the box must be free of blocks and liquid with a block of headroom,
     * stay inside the walls and keep its distance from this tick's other landings.
     */
    @Nullable
    private static Vec3 candidate(final Domain d, final LivingEntity e, final EntityDimensions dims,
            final double fx, final double fz, final Budget b) {
        // Decrements even when it fails, so a spent budget can go negative; callers only test for
        // left <= 0.
        if (b.left-- <= 0) {
            return null;
        }
        final ServerLevel level = d.level;
        final int bx = (int) Math.floor(fx);
        final int bz = (int) Math.floor(fz);
        final double x = bx + 0.5;
        final double z = bz + 0.5;
        final double feetY;
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        if (d.spec.walls) {
            // Adds 0.3 before rounding up so the cleared footprint reaches past the entity's
            // half-width; a 0.6 wide entity gives ceil(0.6) = 1, a 3x3 column area.
            final int halfW = (int) Math.ceil(dims.width() / 2.0F + 0.3);
            // Two extra blocks above the rounded height leave room for the headroom check and any
            // clearing that prepareLanding does above the head.
            final int height = (int) Math.ceil(dims.height()) + 2;
            for (int ix = bx - halfW; ix <= bx + halfW; ix++) {
                for (int iz = bz - halfW; iz <= bz + halfW; iz++) {
                    for (int iy = d.floorY + 1; iy <= d.floorY + height; iy++) {
                        p.set(ix, iy, iz);
                        // Any unloaded or non-clearable block above the floor fails the whole
                        // column before prepareLanding runs, so prepareLanding is only reached for
                        // columns that passed every check.
                        if (!level.isLoaded(p) || !d.swap.clearable(p)) {
                            return null;
                        }
                    }
                }
            }
            if (!d.swap.prepareLanding(bx, bz, halfW, height)) {
                return null;
            }
            // Feet sit on top of the floor plane, one block above floorY.
            feetY = d.floorY + 1;
        } else {
            final Double y = sturdyGround(d, bx, bz);
            if (y == null) {
                return null;
            }
            feetY = y;
        }

        // the feet block must be loaded before any collision check
        p.set(bx, (int) Math.floor(feetY), bz);
        if (!level.isLoaded(p)) {
            return null;
        }
        p.set(bx, (int) Math.floor(feetY) - 1, bz);
        // The block under the feet needs a collision shape, so a spot over an empty column is
        // rejected even when the box itself is free.
        if (level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
            return null; // nothing to stand on
        }

        final AABB box = dims.makeBoundingBox(x, feetY, z);
        if (!level.noCollision(e, box) || level.containsAnyLiquid(box)
                || !level.noCollision(e, box.expandTowards(0.0, 1.0, 0.0))) {
            return null; // blocks, liquid, or no headroom
        }
        if (!insideWalls(d, box)) {
            return null; // too close to the domain boundary
        }

        for (Vec3 landing : d.capture.landings) { // keep apart from other landings this tick
            final double dx = landing.x - x;
            final double dz = landing.z - z;
            // Only landings within 2 blocks vertically count, so spots stacked at clearly
            // different heights may share a column.
            if (dx * dx + dz * dz < SPACING * SPACING && Math.abs(landing.y - feetY) < 2.0) {
                return null;
            }
        }
        return new Vec3(x, feetY, z);
    }

    /** Feet height on the highest block within 3 of the floor plane that is not air, fluid or
     *  leaves and has a sturdy top face; null if none or a column block is unloaded. */
    @Nullable
    private static Double sturdyGround(final Domain d, final int x, final int z) {
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Scans from three above the floor plane downward, so the highest qualifying block wins;
        // an unloaded block anywhere above it ends the scan with null.
        for (int y = d.floorY + 3; y >= d.floorY - 3; y--) {
            p.set(x, y, z);
            if (!d.level.isLoaded(p)) {
                return null;
            }
            final BlockState state = d.level.getBlockState(p);
            if (!state.isAir() && state.getFluidState().isEmpty()
                    && !state.is(BlockTags.LEAVES)
                    && state.isFaceSturdy(d.level, p, Direction.UP)) {
                // Feet go on top of the found block, one above its y.
                return (double) (y + 1);
            }
        }
        return null;
    }

    /** All box corners stay within {@code R - 1.3 - inner} of the center; walkless domains only
     *  count the horizontal distance. */
    private static boolean insideWalls(final Domain d, final AABB box) {
        final double lim = d.radius - 1.3 - d.spec.innerThickness;
        for (int i = 0; i < 8; i++) {
            final double x = (i & 1) == 0 ? box.minX : box.maxX;
            final double y = (i & 2) == 0 ? box.minY : box.maxY;
            final double z = (i & 4) == 0 ? box.minZ : box.maxZ;
            final double dx = x - d.center.x;
            // Walled domains also count vertical distance from the center; walkless ones test only
            // a horizontal circle.
            final double dy = d.spec.walls ? y - d.center.y : 0.0;
            final double dz = z - d.center.z;
            if (dx * dx + dy * dy + dz * dz > lim * lim) {
                return false;
            }
        }
        return true;
    }

    /** The actual move: wake, unmount, stop swimming and gliding, teleport, then particles and
     *  sounds. */
    static void move(final Domain d, final LivingEntity e, final Vec3 to) {
        final ServerLevel level = d.level;
        final Vec3 from = e.position();

        if (e.isSleeping()) {
            e.stopSleeping();
        }
        if (e.isPassenger()) {
            e.stopRiding();
        }
        if (e.isVehicle()) {
            e.ejectPassengers();
        }
        e.setSwimming(false);
        if (e.getPose() == Pose.SWIMMING || e.getPose() == Pose.FALL_FLYING) {
            e.setPose(Pose.STANDING);
        }
        e.setDeltaMovement(Vec3.ZERO);

        if (e instanceof ServerPlayer sp) {
            if (sp.isFallFlying()) {
                sp.stopFallFlying();
            }
            // Players are moved through their connection, and the zero motion is sent so the
            // client does not keep the old velocity.
            sp.connection.teleport(to.x, to.y, to.z, sp.getYRot(), sp.getXRot());
            sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
        } else {
            e.teleportTo(to.x, to.y, to.z);
            if (e instanceof Mob mob) {
                mob.getNavigation().stop();
            }
        }
        // Clears fall distance so the drop that came before the lift does no fall damage on
        // landing.
        e.resetFallDistance();
        e.needsSync = true;

        final int col = d.color();
        Fx.line(level, Fx.dust(col, 1.1F), from.add(0.0, e.getBbHeight() * 0.5, 0.0),
                to.add(0.0, e.getBbHeight() * 0.5, 0.0), 1, 0.01F);
        Fx.ring(level, Fx.dust(col, 1.3F), to.add(0.0, 0.06, 0.0), Fx.UP,
                0.6 + e.getBbWidth() * 0.6, 16, 0.03F);
        Fx.sound(level, to, SoundEvents.ENDERMAN_TELEPORT, 0.6F, 0.6F);
        Fx.sound(level, to, SoundEvents.WIND_CHARGE_BURST.value(), 0.6F, 0.8F);
        JJK.devLog("[Domain] capture: lifted {} in {} from {} to {}",
                e.getName().getString(), d.spec.id,
                String.format("%.1f %.1f %.1f", from.x, from.y, from.z),
                String.format("%.1f %.1f %.1f", to.x, to.y, to.z));
    }

    private DomainCapture() {
    }
}
