package com.melberel.jjk.util;

import com.melberel.jjk.Config;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModDamage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Terrain damage for techniques: real explosions whose blast spares the caster's allies,
 * and block erasing. Destructive mode follows {@link Aim#canGrief}.
 *
 * <p>All wide terrain erasure funnels through one spread budget: jobs queue up and
 * {@link #tick} erases at most a few thousand blocks per server tick, so even a huge cut
 * never stalls the server.
 */
@EventBusSubscriber(modid = "jjk") public final class Destruction {

    /**
     * Explosions from our own damage types never break the blocks a player stands on:
     * those positions are trimmed off the affected-block list.
     */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Only the server side trims blocks; client-side detonations pass through untouched.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var type = event.getExplosion().getDamageSource().typeHolder()
                .unwrapKey().orElse(null);
        // Explosions whose damage type is unregistered or from another namespace keep their full
        // block list.
        if (type == null || !type.identifier().getNamespace().equals("jjk")) return;
        event.getAffectedBlocks().removeIf(p -> Aim.underPlayer(level, p));
    }

    /** Blocks erased per server tick, server-wide. */
    private static final int BUDGET = 5000;
    /** Hard time cap for one tick's erasing — nothing may stall the server. */
    private static final long TIME_BUDGET_NS = 8_000_000; // 8ms
    /** Ticks a queued block waits for its chunk to load before being dropped. */
    private static final int WAIT_UNLOADED = 100;

    /**
     * One batch of writes: every position in queue is set to with; created is the game time the
     * job was queued, which starts its wait window.
     */
    private record Job(ServerLevel level, java.util.ArrayDeque<net.minecraft.core.BlockPos> queue,
                       net.minecraft.world.level.block.state.BlockState with, long created) {}
    /**
     * Jobs run in insertion order, so an older job drains before a newer one gets any budget.
     */
    private static final java.util.List<Job> JOBS = new java.util.ArrayList<>();
    /** Last explosion sound — dense blasts play one spaced bomb, not a hundred stacked ones. */
    private static long lastBoomTime;

    /**
     * Runs once per server tick. Stops when either 5000 erasures are spent or 8ms have passed,
     * whichever comes first; unfinished jobs resume next tick from where they left off.
     */
    public static void tick() {
        int budget = BUDGET;
        long start = System.nanoTime();
        // The clock is only read every 64 blocks instead of per block.
        int checked = 0;
        // The budget is shared across all jobs, so a single huge job can starve the ones queued
        // behind it for several ticks.
        var it = JOBS.iterator();
        while (budget > 0 && it.hasNext()) {
            Job job = it.next();
            ServerLevel level = job.level();
            // After the wait window, blocks in unloaded chunks are dropped.
            boolean mayWait = level.getGameTime() - job.created() < WAIT_UNLOADED;
            java.util.ArrayDeque<net.minecraft.core.BlockPos> waiting = null;
            while (budget > 0 && !job.queue().isEmpty()) {
                // Checks the clock on every 64th block (checked & 63 == 0). A time-out zeroes the
                // budget, which also ends the outer loop.
                if ((++checked & 63) == 0 && System.nanoTime() - start > TIME_BUDGET_NS) {
                    budget = 0;
                    break;
                }
                // Positions are polled, so a block rejected below is gone for good and never
                // retried.
                var pos = job.queue().poll();
                // A queued block's chunk may not be loaded yet — wait for it, but only while
                // the job is fresh; positions outside the build range never load and are
                // dropped at once.
                if (!level.isLoaded(pos)) {
                    // Once the job is 100 or more ticks old, unloaded positions are dropped
                    // instead of requeued.
                    if (mayWait && !level.isOutsideBuildHeight(pos)) {
                        // Waiting positions go to a side deque so this pass never polls them
                        // again, which would loop forever.
                        if (waiting == null) waiting = new java.util.ArrayDeque<>();
                        waiting.add(pos);
                    }
                    continue;
                }
                // Protected territory is re-checked live — a ward projected after this job
                // was queued still protects.
                if (Aim.erasable(level, pos) && !com.melberel.jjk.domain.DomainManager.ownsBlock(level, pos)) {
                    // Flag 2 sends the change to clients without neighbour updates, so bulk
                    // erasure triggers no physics cascades.
                    level.setBlock(pos, job.with(), 2);
                    // Only actual writes spend budget; skipped blocks cost just the time check.
                    budget--;
                }
            }
            // Requeued at the tail, so a job keeps retrying its waiting blocks every tick until
            // they load or the window closes.
            if (waiting != null) job.queue().addAll(waiting);
            // A job is removed only once empty; a job still holding waiting positions stays alive.
            if (job.queue().isEmpty()) it.remove();
        }
    }

    /** Blocks still queued. */
    public static int pending() {
        int n = 0;
        for (Job j : JOBS) n += j.queue().size();
        return n;
    }

    /** Drops every queued removal. */
    public static void clear() {
        JOBS.clear();
    }

    /** Stops queued removals inside a sphere in the given level. */
    public static void cancelWithin(ServerLevel level, Vec3 center, double radius) {
        // Returns early so the removeIf pass is skipped when nothing is queued.
        if (JOBS.isEmpty()) return;
        double r2 = radius * radius;
        for (Job job : JOBS) {
            if (job.level() == level)
                job.queue().removeIf(p -> p.distToCenterSqr(center) <= r2);
        }
        // Jobs that cancelling emptied are removed here so tick never iterates over them.
        JOBS.removeIf(j -> j.queue().isEmpty());
    }

    /** Queues block writes as one job, skipping positions a veil walls off from {@code from}. */
    private static void queue(ServerLevel level, Vec3 from, java.util.List<net.minecraft.core.BlockPos> positions,
                              net.minecraft.world.level.block.state.BlockState with) {
        // Line of sight through veils is only computed when the level has any veil.
        if (!com.melberel.jjk.veil.VeilManager.veils(level).isEmpty())
            positions.removeIf(p -> com.melberel.jjk.veil.VeilManager.walled(level, from,
                    net.minecraft.world.phys.Vec3.atCenterOf(p)));
        // A list that is fully walled off or empty adds no job.
        if (positions.isEmpty()) return;
        // Copies positions into a deque in the caller's order; that order becomes the erase order.
        JOBS.add(new Job(level, new java.util.ArrayDeque<>(positions), with, level.getGameTime()));
    }

    /** A real explosion at {@code at}; block breaking follows {@link Aim#canGrief}. */
    public static void explode(Entity caster, Vec3 at, float power, boolean fire) {
        // The cast assumes the caster lives in a server level; calling this client-side would
        // throw.
        ServerLevel level = (ServerLevel) caster.level();
        Level.ExplosionInteraction mode = Aim.canGrief(level)
                ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE;
        // Fire needs both the caller's request and the config flag, which defaults to on.
        fire &= Config.get(Config.TECHNIQUE_FIRE, true);
        level.explode(caster, ModDamage.source(level, ModDamage.TECHNIQUE, caster, caster),
                new Spare(caster), at, power, fire, mode);
        // The visual and sound still play when griefing is off; only block breaking depends on it.
        presentExplosion(level, caster, at, power);
    }

    /**
     * Tinted blast visual in the caster's color, plus one explosion sound and a camera
     * punch nearby — rate-limited level-wide so bursts of blasts never stack.
     */
    private static void presentExplosion(ServerLevel level, Entity caster, Vec3 at, float power) {
        var sorcerer = caster.hasData(com.melberel.jjk.registry.ModAttachments.SORCERER)
                ? caster.getData(com.melberel.jjk.registry.ModAttachments.SORCERER) : null;
        // Falls back to a fixed color when the caster carries no sorcerer data.
        int color = sorcerer != null ? sorcerer.color() : 16756832;
        Fx.explosionVisual(level, at, color, power);
        long now = level.getGameTime();
        // A blast within 4 ticks and 16 blocks (256 = 16²) of the last one played gets no sound or
        // punch. Both lastBoom fields are static, so this limit is shared across every level.
        if (now - lastBoomTime < 4 && lastBoomPos.distanceToSqr(at) <= 256) return;
        lastBoomTime = now;
        lastBoomPos = at;
        // Volume grows with power and caps at 4; for example, power 4 gives 0.7 + 1.2 = 1.9.
        Sfx.play(level, at, power >= 6 ? Sfx.EXPLOSION_HUGE : Sfx.EXPLOSION_UNDERLAY,
                Math.min(4f, 0.7f + power * 0.3f));
        // Punch radius is 10 + 4·power and strength is power/8 capped at 1; for example, power 4
        // gives radius 26 and strength 0.5.
        Fx.punchNear(level, at, 10 + power * 4, Math.min(1f, power / 8f));
    }

    private static Vec3 lastBoomPos = Vec3.ZERO;

    /** Explosion rules for our techniques: entities allied with the caster take neither
     *  damage nor knockback from the blast. */
    public static final class Spare extends ExplosionDamageCalculator {
        private final Entity caster;

        public Spare(Entity caster) {
            this.caster = caster;
        }

        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            return !Aim.isAlly(entity, caster) && super.shouldDamageEntity(explosion, entity);
        }

        @Override
        public float getKnockbackMultiplier(Entity entity) {
            return Aim.isAlly(entity, caster) ? 0f : super.getKnockbackMultiplier(entity);
        }
    }

    /**
     * The explosion line: {@code count} blasts from {@code from} to {@code to}, each
     * {@code ticksBetween} ticks after the previous one.
     */
    public static void explosionTrail(Entity caster, Vec3 from, Vec3 to, float power,
                                       int count, int ticksBetween, boolean fire) {
        for (int i = 0; i < count; i++) {
            // Blasts are spread evenly with both ends included; count 1 places its only blast at
            // to. For example, count 3 gives 0, 0.5 and 1.
            Vec3 at = from.lerp(to, count == 1 ? 1D : (double) i / (count - 1));
            // The first blast fires one tick later, never in the same tick; the caster and
            // arguments are captured as they are at call time.
            Scheduler.later(1 + i * ticksBetween, () -> explode(caster, at, power, fire));
        }
    }

    /** Erases a solid sphere of blocks. */
    public static void eraseSphere(ServerLevel level, Vec3 center, double radius) {
        // Radii below 0.5 erase nothing. Griefing is checked here, at queue time, only; tick does
        // not re-check it.
        if (!Aim.canGrief(level) || radius < 0.5) return;
        BlockPos c = BlockPos.containing(center);
        // The loop cube is ceil(radius) wide, and the distance test trims it to the sphere; for
        // example, radius 2.5 scans a 7³ cube.
        int r = (int) Math.ceil(radius);
        java.util.List<BlockPos> list = new java.util.ArrayList<>();
        for (int x = -r; x <= r; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++)
                    if (x * x + y * y + z * z <= radius * radius)
                        list.add(c.offset(x, y, z));
        // Nearest the impact first: the visible crater eats up while the edges trickle in.
        list.sort(java.util.Comparator.comparingInt(p -> p.distManhattan(c)));
        queue(level, center, list, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
    }

    /**
     * Gouges a bowl-shaped crater — deepest at the core, with upheaval cleared above — and
     * kicks up a dust cloud. No-op beyond the dust when griefing is off.
     */
    public static void crater(ServerLevel level, Vec3 center, double radius, double depth) {
        // Dust fires regardless of griefing.
        Fx.dustWave(level, center, radius * 1.4, (int) Math.min(28, 8 + radius * 2));
        Fx.debris(level, center.add(0, 0.5, 0), Fx.UP, 0,
                (int) Math.min(24, 6 + radius * 2), 0.4f + (float) radius * 0.04f);
        if (!Aim.canGrief(level) || radius < 0.5) return;
        BlockPos c = BlockPos.containing(center);
        int r = (int) Math.ceil(radius);
        // Clears a cap above the centre of up to ceil(0.6·radius) blocks; for example, radius 5
        // clears 3 blocks up.
        int up = (int) Math.ceil(radius * 0.6); // upheaval above the crater
        java.util.List<BlockPos> list = new java.util.ArrayList<>();
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) {
                double h = Math.sqrt(x * x + z * z) / radius; // 0 centre .. 1 rim
                if (h > 1) continue;
                // The floor is a paraboloid: full depth at the centre and 0 at the rim. For
                // example, depth 4 at h = 0.5 gives -round(3) = -3.
                int bottom = -(int) Math.round(depth * (1 - h * h)); // deepest at the core
                // Each column runs from bottom up to the cap, so the rim still clears y 0..up.
                for (int y = bottom; y <= up; y++) list.add(c.offset(x, y, z));
            }
        list.sort(java.util.Comparator.comparingInt(p -> p.distManhattan(c)));
        queue(level, center, list, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
    }

    /**
     * Same crater, but blocks inside the vertical cylinder of {@code keepRadius} around
     * {@code keep} and below {@code keep}'s height are left standing.
     */
    public static void crater(ServerLevel level, Vec3 center, double radius, double depth,
                              Vec3 keep, double keepRadius) {
        Fx.dustWave(level, center, radius * 1.4, (int) Math.min(28, 8 + radius * 2));
        Fx.debris(level, center.add(0, 0.5, 0), Fx.UP, 0,
                (int) Math.min(24, 6 + radius * 2), 0.4f + (float) radius * 0.04f);
        if (!Aim.canGrief(level) || radius < 0.5) return;
        BlockPos c = BlockPos.containing(center);
        int r = (int) Math.ceil(radius);
        int up = (int) Math.ceil(radius * 0.6);
        java.util.List<BlockPos> list = new java.util.ArrayList<>();
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) {
                double h = Math.sqrt(x * x + z * z) / radius;
                if (h > 1) continue;
                int bottom = -(int) Math.round(depth * (1 - h * h));
                for (int y = bottom; y <= up; y++) {
                    BlockPos p = c.offset(x, y, z);
                    // Keep test per cell: spared only inside the cylinder and below keep.
                    double kx = p.getX() + 0.5 - keep.x, kz = p.getZ() + 0.5 - keep.z;
                    // Uses block centres against keep's x/z, and a strict < on y, so blocks at
                    // keep's own level are still erased.
                    boolean inHole = kx * kx + kz * kz <= keepRadius * keepRadius
                            && p.getY() < keep.y;
                    if (!inHole) list.add(p);
                }
            }
        list.sort(java.util.Comparator.comparingInt(p -> p.distManhattan(c)));
        queue(level, center, list, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
    }

    /** Erases every block within {@code radius} of the segment {@code from→to} — the
     *  wide corridor a fast sweeping cut carves. */
    public static void eraseTube(ServerLevel level, Vec3 from, Vec3 to, double radius) {
        if (!Aim.canGrief(level)) return;
        Vec3 d = to.subtract(from);
        double len = d.length();
        // A near-zero segment falls back to a sphere, which avoids dividing by zero.
        if (len < 0.001) { eraseSphere(level, from, radius); return; }
        Vec3 dir = d.scale(1.0 / len);
        java.util.LinkedHashSet<BlockPos> set = new java.util.LinkedHashSet<>();
        int r = (int) Math.ceil(radius);
        // Samples every 1 block; the set removes overlaps between neighbouring spheres and keeps
        // the order from the from end to the to end.
        for (double t = 0; t <= len; t += 1.0) {
            BlockPos c = BlockPos.containing(from.add(dir.scale(t)));
            for (int x = -r; x <= r; x++)
                for (int y = -r; y <= r; y++)
                    for (int z = -r; z <= r; z++)
                        if (x * x + y * y + z * z <= radius * radius) set.add(c.offset(x, y, z));
        }
        queue(level, from, new java.util.ArrayList<>(set), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
    }

    /**
     * A single sword cut: a thin slab, {@code length} long along {@code dir} and
     * {@code halfWidth} wide to each side along {@code side}, erased as one job.
     */
    public static void cut(ServerLevel level, Vec3 origin, Vec3 dir, Vec3 side,
                           double length, double halfWidth) {
        if (!Aim.canGrief(level)) return;
        dir = dir.normalize();
        side = side.normalize();
        java.util.LinkedHashSet<BlockPos> set = new java.util.LinkedHashSet<>();
        // Half-block steps keep the slab free of gaps; the set removes duplicate cells. The length
        // end is included only if it falls on a 0.5 step.
        for (double t = 0; t <= length; t += 0.5)
            for (double s = -halfWidth; s <= halfWidth; s += 0.5)
                set.add(BlockPos.containing(origin.add(dir.scale(t)).add(side.scale(s))));
        queue(level, origin, new java.util.ArrayList<>(set), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
    }

    /**
     * A mowing sweep: only soft blocks within the radius are broken, never hard solids,
     * and nothing a veil walls off from the center.
     */
    public static void mow(ServerLevel level, Vec3 center, double radius) {
        // Unlike the other erasers, this breaks blocks immediately and bypasses the tick budget.
        if (!Aim.canGrief(level)) return;
        BlockPos c = BlockPos.containing(center);
        int r = (int) Math.ceil(radius);
        for (BlockPos p : BlockPos.betweenClosed(
                c.offset(-r, -r, -r), c.offset(r, r, r)))
            if (p.distSqr(c) <= radius * radius && Aim.soft(level, p)
                    && !com.melberel.jjk.veil.VeilManager.walled(level, center,
                            net.minecraft.world.phys.Vec3.atCenterOf(p)))
                level.destroyBlock(p, false);
    }

    /**
     * Rips surface blocks inside a disc into real falling blocks launched radially out of
     * the disc, with dust and debris particles. Only the particles fire when griefing is off.
     */
    public static void debris(ServerLevel level, Vec3 center, double radius, int count,
                               double speed, double lift) {
        Fx.dustWave(level, center, radius, Math.min(20, 6 + count / 2));
        Fx.debris(level, center.add(0, 0.4, 0), Fx.UP, 0, Math.min(24, 4 + count),
                (float) Math.max(0.3, Math.abs(speed) * 0.6 + lift * 0.3));
        if (!Aim.canGrief(level)) return;
        RandomSource r = level.getRandom();
        for (int i = 0; i < count; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // sqrt of the sample spreads picks evenly by area rather than bunching them at the
            // centre.
            double dist = Math.sqrt(r.nextDouble()) * radius; // uniform over the disc
            // The scan starts 3 blocks above the centre and reaches down 16 blocks.
            BlockPos top = surface(level, BlockPos.containing(
                    center.x + Math.cos(a) * dist, center.y + 3, center.z + Math.sin(a) * dist), 8);
            if (top == null || !Aim.erasable(level, top)
                    || com.melberel.jjk.veil.VeilManager.walled(level, center,
                            net.minecraft.world.phys.Vec3.atCenterOf(top))) continue;
            BlockState state = level.getBlockState(top);
            // Only full opaque blocks and leaves are thrown; plants and other partial blocks are
            // skipped.
            if (!state.isSolidRender() && !state.is(net.minecraft.tags.BlockTags.LEAVES)) continue;
            FallingBlockEntity fb = FallingBlockEntity.fall(level, top, state);
            // No item drop when it breaks.
            fb.dropItem = false;
            // About half never place a block when they land.
            if (r.nextFloat() < 0.5f) fb.disableDrop();
            // Thrown radially out from the center.
            Vec3 out = new Vec3(fb.getX() - center.x, 0, fb.getZ() - center.z);
            // A block exactly at the centre gets a random horizontal direction, since normalizing
            // a zero vector would fail.
            if (out.lengthSqr() < 1.0E-4) out = new Vec3(r.nextGaussian(), 0, r.nextGaussian());
            out = out.normalize().scale(speed * (0.6 + r.nextDouble() * 0.6));
            // Vertical speed is lift times 0.6–1.4; horizontal speed is speed times 0.6–1.2.
            fb.setDeltaMovement(out.x, lift * (0.6 + r.nextDouble() * 0.8), out.z);
            fb.needsSync = true;
        }
    }

    /**
     * Walks down from start for scan·2 blocks and returns the first non-air position, or null if
     * every block is air. The start itself counts.
     */
    @org.jetbrains.annotations.Nullable
    public static BlockPos surface(ServerLevel level, BlockPos start, int scan) {
        BlockPos.MutableBlockPos p = start.mutable();
        for (int i = 0; i < scan * 2; i++) {
            if (!level.getBlockState(p).isAir()) return p.immutable();
            p.move(Direction.DOWN);
        }
        return null;
    }

    /**
     * Scatters fire onto the surface in a disc: places flame in open air directly above
     * the ground where vanilla fire may stand. Gated on griefing and the technique-fire
     * config.
     */
    public static void ignite(ServerLevel level, Vec3 center, double radius, float chance) {
        if (!Aim.canGrief(level) || !Config.get(Config.TECHNIQUE_FIRE, true)) return;
        RandomSource r = level.getRandom();
        BlockPos c = BlockPos.containing(center);
        int rad = (int) Math.ceil(radius);
        for (int x = -rad; x <= rad; x++)
            for (int z = -rad; z <= rad; z++) {
                if (x * x + z * z > radius * radius || r.nextFloat() > chance) continue;
                // Each column is scanned from 4 blocks above the centre down 16 blocks.
                BlockPos ground = surface(level, c.offset(x, 4, z), 8);
                if (ground == null) continue;
                BlockPos above = ground.above();
                if (!level.getBlockState(above).isAir()) continue;
                if (BaseFireBlock.canBePlacedAt(level, above, Direction.UP))
                    level.setBlockAndUpdate(above, BaseFireBlock.getState(level, above));
            }
    }

    /**
     * Leaves the ground scorched. Per column the surface block is replaced per a fixed
     * material map — grass/dirt turn to coarse dirt or netherrack, sand fuses to glass,
     * stone chars to blackstone/magma, logs to basalt, leaves and replaceables burn away,
     * water boils dry.
     */
    public static void scorch(ServerLevel level, Vec3 center, double radius, float chance) {
        if (!Aim.canGrief(level)) return;
        RandomSource r = level.getRandom();
        BlockPos c = BlockPos.containing(center);
        int rad = (int) Math.ceil(radius);
        for (int x = -rad; x <= rad; x++)
            for (int z = -rad; z <= rad; z++) {
                if (x * x + z * z > radius * radius || r.nextFloat() > chance) continue;
                // Scans from 4 blocks up down 20 blocks; a column with only air is skipped.
                BlockPos ground = surface(level, c.offset(x, 4, z), 10);
                if (ground == null) continue;
                BlockState s = level.getBlockState(ground);
                BlockState to = null;
                if (s.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                        || s.is(net.minecraft.world.level.block.Blocks.DIRT)
                        || s.is(net.minecraft.world.level.block.Blocks.PODZOL)
                        || s.is(net.minecraft.world.level.block.Blocks.MYCELIUM))
                    to = r.nextBoolean() ? net.minecraft.world.level.block.Blocks.COARSE_DIRT.defaultBlockState()
                            : net.minecraft.world.level.block.Blocks.NETHERRACK.defaultBlockState();
                else if (s.is(net.minecraft.tags.BlockTags.SAND))
                    to = net.minecraft.world.level.block.Blocks.GLASS.defaultBlockState();
                else if (s.is(net.minecraft.tags.BlockTags.BASE_STONE_OVERWORLD))
                    to = r.nextFloat() < 0.3f ? net.minecraft.world.level.block.Blocks.MAGMA_BLOCK.defaultBlockState()
                            : net.minecraft.world.level.block.Blocks.BLACKSTONE.defaultBlockState();
                else if (s.is(net.minecraft.tags.BlockTags.LOGS))
                    to = net.minecraft.world.level.block.Blocks.BASALT.defaultBlockState();
                else if (s.is(net.minecraft.tags.BlockTags.LEAVES) || s.is(net.minecraft.tags.BlockTags.REPLACEABLE))
                    to = net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
                else if (s.is(net.minecraft.world.level.block.Blocks.WATER))
                    to = net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
                // && binds tighter than ||: water is replaced whether or not it is erasable, while
                // every other mapped block must pass erasable.
                if (to != null && Aim.erasable(level, ground) || to != null && s.is(net.minecraft.world.level.block.Blocks.WATER))
                    level.setBlockAndUpdate(ground, to);
            }
    }

    private Destruction() {}
}
