package com.melberel.jjk.domain;

import com.melberel.jjk.JJK;
import com.melberel.jjk.block.DomainBarrierBlock;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Paints a domain's floor, shell and interior and puts the original blocks back.
 *
 *  Positions are planned once on a worker thread and painted outward from the centre
 *  within a per-tick time budget. Whatever a domain replaces is recorded for restoring. */
final class DomainSwap {

    /** Precomputed, ordered list of shell positions for one radius.
     *  Packed as kind:3 bits, dx:9, dy:9, dz:9 == one int per entry, sorted by distance. */
    record Plan(int radius, int[] entries, int[] bucketStart) {
        /** End index of the entries lying within {@code front} blocks of the centre. */
        int limit(double front) {
            // Buckets are half a block wide, and start[b] counts the entries in buckets below b.
            // Taking floor(front * 2) + 1 therefore includes the bucket the front currently lies
            // in. For example, front 3.2 gives bucket 6 + 1 = 7, so the plan is painted out to
            // distance 3.5. A negative front counts as 0.
            int b = (int) Math.floor(Math.max(0.0, front) * BUCKETS_PER_BLOCK) + 1;
            return b >= bucketStart.length ? entries.length : bucketStart[b];
        }
    }

    private static final int BUCKETS_PER_BLOCK = 2;

    /** Plans are immutable, computed asynchronously and shared by every domain with the
     *  same radius and mode. */
    private static final Map<Integer, CompletableFuture<Plan>> PLANS = new ConcurrentHashMap<>();

    static CompletableFuture<Plan> plan(int radius, boolean upper) {
        // The key packs radius and mode together: radius 5 gives 10 without the upper flag and 11
        // with it. Each radius and mode pair gets its own plan.
        int key = radius * 2 + (upper ? 1 : 0);
        // This caps the cache at about four plans. When a fifth distinct key is asked for, every
        // cached plan is dropped; futures that were already handed out stay valid for whoever
        // holds them.
        if (PLANS.size() > 3 && !PLANS.containsKey(key)) PLANS.clear();
        // computeIfAbsent makes sure only one computation starts per key, even when several
        // domains ask at once. The plan is built on the common async pool, not the calling thread.
        return PLANS.computeIfAbsent(key, k -> CompletableFuture.supplyAsync(() -> computePlan(radius, upper)));
    }

    static final int CLEAR = 0, SHELL = 1, FLOOR_TOP = 2, FLOOR_BASE = 3, LOWER = 4, OUTER = 5;

    /** Width of the band outside the shell that is cleared as {@link #OUTER}. */
    static final double OUTER_BAND = 2.6;

    static final float FULL = (float) (Math.PI * 2);

    /** Block update flags used for every write. */
    static final int FLAGS = 818;

    /**
     * Each offset is stored with 256 added, in 9 bits, so every offset must fall in -256..255.
     * Offsets outside that range would run into the neighbouring field. Kind takes the low 3 bits,
     * which fits kinds 0..7.
     */
    private static int pack(int kind, int dx, int dy, int dz) {
        return (kind) | ((dx + 256) << 3) | ((dy + 256) << 12) | ((dz + 256) << 21);
    }

    static int kindOf(int e) {
        return e & 7;
    }

    static int dxOf(int e) {
        return ((e >> 3) & 511) - 256;
    }

    static int dyOf(int e) {
        return ((e >> 12) & 511) - 256;
    }

    static int dzOf(int e) {
        // An unsigned shift is used for the top field: dz sits in bits 21..29, and this reads it
        // without relying on the sign bit.
        return ((e >>> 21) & 511) - 256;
    }


    /** Which part of the shell a position belongs to, given its integer offset from the
     *  centre, or -1 if none. out[0] receives the distance used for ordering (horizontal
     *  distance for the two floor rows). */
    static int classify(int r, int dx, int dy, int dz, double[] out) { return classify(r, dx, dy, dz, out, false); }

    /** {@code span}: also report positions in the band just outside the shell, at or above the origin, as {@link #OUTER}. */
    static int classify(int r, int dx, int dy, int dz, double[] out, boolean span) {
        // The shell runs from r - 0.9 to r + 0.6. For r = 10, offsets whose squared distance is
        // below 83.81 are interior, and those below 112.36 are shell.
        double rin = r - 0.9;
        double rout = r + 0.6;
        double h2 = (double) dx * dx + (double) dz * dz;
        double d2 = h2 + (double) dy * dy;
        // Floor rows are tested before the sphere, so they reach the full outer radius
        // horizontally at any height. Their ordering distance is horizontal only, which lets them
        // be painted together with the walls at the same radius.
        if (dy == -1 || dy == -2) { // the two floor rows
            if (h2 > rout * rout) return -1;
            out[0] = Math.sqrt(h2);
            return dy == -1 ? FLOOR_TOP : FLOOR_BASE;
        }
        if (d2 >= rout * rout) {
            double ro = rout + OUTER_BAND;
            // The outer band is reported only when asked for, and only at or above the origin.
            // Points below the origin outside the shell are never classified.
            if (span && dy >= 0 && d2 < ro * ro) {
                out[0] = Math.sqrt(d2);
                return OUTER;
            }
            return -1;
        }
        out[0] = Math.sqrt(d2);
        // The interior splits at the origin: cells at or above it are cleared, and cells below it
        // are LOWER ground that gets filled in.
        if (d2 < rin * rin) return dy >= 0 ? CLEAR : LOWER;
        return SHELL;
    }


    /**
     * Two passes over the same cube build a counting sort by distance: the first counts entries
     * per half-block bucket, the second drops each entry into its bucket's next free slot, so the
     * entries come out ordered by distance without a comparison sort.
     */
    private static Plan computePlan(int r, boolean upper) {
        long t0 = System.nanoTime();
        /* with walls the plan also covers the outer band and everything below the floor */
        int R = r + 1 + (upper ? 0 : (int) Math.ceil(OUTER_BAND));
        // The bucket count leaves room for the largest distance the cube can hold, plus the extra
        // slot that the counting pass's +1 shift needs.
        int buckets = (R + 2) * BUCKETS_PER_BLOCK + 2;
        int[] count = new int[buckets + 1];
        double[] d = new double[1];
        // An upper-only plan starts at the floor rows (dy -2), so nothing deeper is ever planned
        // for it.
        for (int dy = upper ? -2 : -R; dy <= R; dy++) {
            for (int dx = -R; dx <= R; dx++) {
                for (int dz = -R; dz <= R; dz++) {
                    if (classify(r, dx, dy, dz, d, !upper) < 0) continue;
                    // Counts are shifted up by one bucket, so after the prefix sum start[b] is the
                    // number of entries in buckets below b. That makes start[b] the first slot of
                    // bucket b.
                    count[(int) (d[0] * BUCKETS_PER_BLOCK) + 1]++;
                }
            }
        }
        int[] start = new int[buckets + 1];
        for (int b = 1; b <= buckets; b++) start[b] = start[b - 1] + count[b];

        // fill is a working copy of start; start is kept untouched because Plan.limit reads it
        // later.
        int[] fill = Arrays.copyOf(start, start.length);
        int[] entries = new int[start[buckets]];
        for (int dy = upper ? -2 : -R; dy <= R; dy++) {
            for (int dx = -R; dx <= R; dx++) {
                for (int dz = -R; dz <= R; dz++) {
                    int kind = classify(r, dx, dy, dz, d, !upper);
                    if (kind < 0) continue;
                    // No +1 here, unlike the counting pass: fill[b] begins at start[b], the first
                    // slot of bucket b. Adding one would write every bucket into its neighbour's
                    // range.
                    entries[fill[(int) (d[0] * BUCKETS_PER_BLOCK)]++] = pack(kind, dx, dy, dz);
                }
            }
        }
        JJK.LOGGER.debug("Domain plan r={} : {} positions in {} ms", r, entries.length, (System.nanoTime() - t0) / 1_000_000);
        return new Plan(r, entries, start);
    }

    final ServerLevel level;
    final BlockPos origin;
    final int radius;
    final int floorY;
    final boolean walls;
    final boolean permanent;
    final DomainSpec.Palette palette;
    final BlockState barrier;
    final CompletableFuture<Plan> plan;
    final LongPredicate claimedElsewhere;

    int cursor;
    boolean built;
    private boolean pendingRescan, rescanning;
    int statRescans;

    final Long2ObjectOpenHashMap<BlockState> originals = new Long2ObjectOpenHashMap<>();
    final Long2ObjectOpenHashMap<CompoundTag> tags = new Long2ObjectOpenHashMap<>();
    final List<CompoundTag> hanging = new ArrayList<>();
    private final Long2ByteOpenHashMap sectionAir = new Long2ByteOpenHashMap();
    private final RandomSource random;

    private long @Nullable [] restoreOrder;
    int restoreCursor;
    boolean restored;
    int statCleared, statRemoved, statFloor, statShell, statLower, statPlaced, statRestored;

    /** Worst single tick and overall cost of painting and restoring. */
    int buildTicks, restoreTicks;
    long buildNanos, restoreNanos, maxTickNanos;

    private final boolean rings;

    static final double RING_1 = 0.45, RING_2 = 0.75;

    @Nullable final DomainSpec.Lining inner;

    final double innerThickness;

    DomainSwap(ServerLevel level, BlockPos origin, int radius, boolean walls, boolean rings, boolean permanent, DomainSpec.Palette palette, DomainStyle style, LongPredicate claimedElsewhere, @Nullable DomainSpec.Lining inner, double innerThickness) {
        this.rings = rings;
        this.inner = walls ? inner : null;
        this.innerThickness = this.inner == null ? 0 : innerThickness;
        this.level = level;
        this.origin = origin.immutable();
        this.radius = radius;
        this.floorY = origin.getY() - 1;
        this.walls = walls;
        this.permanent = permanent;
        this.palette = palette;
        this.barrier = ModBlocks.DOMAIN_BARRIER.get().defaultBlockState().setValue(DomainBarrierBlock.STYLE, style);
        this.claimedElsewhere = claimedElsewhere;
        // The random source is seeded from the origin, so the palette picks come out the same for
        // the same centre.
        this.random = RandomSource.create(origin.asLong());
        this.plan = plan(radius, !walls);
        // A value of -1 marks a section that has not been looked up yet. Real cached values are 0
        // or 1.
        sectionAir.defaultReturnValue((byte) -1);
    }

    /** Height above the floor kept as ring terrain at this column. */
    private int ringKeepHeight(int x, int z) {
        double dx = x - origin.getX(), dz = z - origin.getZ();
        return DomainSpec.ringKeepHeight(x, z, Math.sqrt(dx * dx + dz * dz) / Math.max(1, radius));
    }

    private boolean soft(BlockState s, BlockPos pos) {
        return s.is(BlockTags.LEAVES) || s.canBeReplaced()
                || s.getBlock() instanceof IronBarsBlock
                || s.getCollisionShape(level, pos).isEmpty();
    }


    /** Called with lining blocks that could not go in because a body stands in their cell. */
    BiConsumer<BlockPos, BlockState> blocked = (p, s) -> {};

    /* Bounding boxes of living entities near the lining, cached for one build tick. */
    @Nullable
    private List<AABB> innerBodies;
    int statInner;
    int statReskin;
    int statDeferred;
    int statDropped;
    int statPads;

    /** Arc in radians this domain may paint; a full turn means no restriction. */
    float sectorFrom, sectorSpan = FULL;
    int statSwept;
    boolean skipSweep;

    /** Arc a repaint leaves untouched until the next build completes. */
    float skipFrom, skipSpan;

    boolean inSector(int dx, int dz) {
        // A small tolerance treats spans within 1e-4 of a full turn as unrestricted, so float
        // rounding of 2π does not leave a sliver unpainted.
        if (sectorSpan >= FULL - 1e-4f) return true;
        double a = Math.atan2(dz, dx) - sectorFrom;
        // The angle is wrapped into [0, 2π) relative to sectorFrom. For example, from 6.0 a point
        // at angle 0.5 gives -5.5 + 2π ≈ 0.78, which lies inside any span greater than that.
        a -= Math.floor(a / FULL) * FULL;
        return a < sectorSpan;
    }


    /** Drops painting progress but keeps originals, so the swap won't double-capture. */
    void repaint(float keepFrom, float keepSpan) {
        skipFrom = keepFrom;
        skipSpan = keepSpan;
        built = false;
        rescanning = false;
        pendingRescan = false;
        cursor = 0;
        sectionAir.clear();
    }

    /** Takes over the other swap's recorded blocks accepted by {@code which}; returns how many. */
    int absorb(DomainSwap other, LongPredicate which) {
        int n = 0;
        var it = other.originals.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            long key = e.getLongKey();
            if (!which.test(key)) continue;
            CompoundTag tag = other.tags.remove(key);
            // When both swaps recorded a position, this swap's record wins. The other swap's entry
            // is still removed and counted, and its tag is dropped.
            if (!originals.containsKey(key)) {
                originals.put(key, e.getValue());
                if (tag != null) tags.put(key, tag);
            }
            // The entry is removed through the iterator, which keeps the iteration over the other
            // map valid.
            it.remove();
            n++;
        }
        return n;
    }

    boolean owns(long key) {
        return originals.containsKey(key);
    }

    /** Horizontal distance from the centre. */
    private double horiz(BlockPos p) {
        double dx = p.getX() - origin.getX(), dz = p.getZ() - origin.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }



    /** Saves and removes the hanging entities inside the dome so they can be put back on restore. */
    void takeDownHanging() {
        double r = radius;
        AABB box = new AABB(origin.getX() - r, floorY + 1, origin.getZ() - r,
                origin.getX() + r + 1, origin.getY() + r + 1, origin.getZ() + r + 1);
        Vec3 c = Vec3.atCenterOf(origin);
        for (var e : level.getEntitiesOfClass(HangingEntity.class, box,
                e -> e.position().distanceTo(c) < r - 1)) {
            try {
                var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
                if (!e.saveAsPassenger(out)) continue;
                hanging.add(out.buildResult());
                e.discard();
            } catch (RuntimeException ex) {
                JJK.LOGGER.warn("Domain: could not store {}", e, ex);
            }
        }
    }

    private void putBackHanging() {
        for (var t : hanging) spawnSaved(level, t);
        hanging.clear();
    }

    private static void spawnSaved(ServerLevel level, CompoundTag t) {
        try {
            var e = EntityType.loadEntityRecursive(
                    TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), t),
                    level, EntitySpawnReason.LOAD, EntityProcessor.NOP);
            if (e != null) level.addFreshEntity(e);
        } catch (RuntimeException ex) {
            JJK.LOGGER.warn("Domain: could not put back a hanging entity", ex);
        }
    }


    private void journal(BlockPos pos, long key, BlockState cur) {
        // Only the first state seen at a position is recorded. Later writes to the same position
        // keep the true original for restoring.
        if (originals.containsKey(key)) return;
        originals.put(key, cur);
        if (cur.hasBlockEntity()) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null) {
                try {
                    tags.put(key, be.saveWithFullMetadata(level.registryAccess()));
                } catch (RuntimeException ex) {
                    JJK.LOGGER.warn("Domain: could not save block entity at {}", pos, ex);
                }
            }
        }
    }

    private int sectionAirAt(int x, int y, int z) {
        long sk = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
        byte v = sectionAir.get(sk);
        // Results are cached per section: 1 means the section is all air or outside the level's
        // section range, and 0 means it holds blocks. The cache is cleared when a pass finishes or
        // a repaint starts, because painting changes what sections contain.
        if (v != -1) return v;
        var chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        // An unloaded chunk is not cached, so it is checked again on the next visit.
        if (chunk == null) return -1;
        int idx = level.getSectionIndex(y);
        byte res;
        if (idx < 0 || idx >= chunk.getSections().length) {
            res = 1;
        } else {
            var s = chunk.getSection(idx);
            res = (byte) (s.hasOnlyAir() ? 1 : 0);
        }
        sectionAir.put(sk, res);
        return res;
    }

    /** Paints plan entries out to {@code front} blocks from the centre until the deadline;
     *  true once the whole plan is painted and no rescan is pending. */
    boolean build(double front, long deadline) {
        // A requested rescan reopens a finished build: the cursor goes back to 0 and positions
        // that are already recorded are skipped.
        if (built) {
            if (!pendingRescan) return true;
            pendingRescan = false;
            built = false;
            rescanning = true;
            cursor = 0;
            statRescans++;
        }
        // Building waits for the worker thread; until the plan exists, no progress is made.
        if (!plan.isDone()) return false;
        Plan p = plan.join();
        int[] e = p.entries();
        int limit = p.limit(front);

        long t0 = System.nanoTime();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minY = level.getMinY(), maxY = level.getMaxY();
        int ox = origin.getX(), oy = origin.getY(), oz = origin.getZ();
        int n = 0;
        while (cursor < limit) {
            int en = e[cursor++];
            int kind = kindOf(en);
            int x = ox + dxOf(en), y = oy + dyOf(en), z = oz + dzOf(en);
            if (y < minY || y > maxY) continue;

            if (!inSector(dxOf(en), dzOf(en))) continue; // outside this domain's arc
            if (skipSpan > 0 && DomainClash.inArc(dxOf(en), dzOf(en), skipFrom, skipSpan)) continue;
            int air = sectionAirAt(x, y, z);
            if (air < 0) continue; // chunk not loaded
            // All-air sections have nothing to clear, except lining cells in the inner band, which
            // must be painted even in air.
            if ((kind == CLEAR || kind == LOWER || kind == OUTER) && air == 1 && !(kind == CLEAR && inBand(en))) continue;
            boolean below = dyOf(en) < 0;
            /* Without walls nothing below the origin is touched except the floor rows */
            if (!walls && (kind == LOWER || (kind == SHELL && below))) continue;
            if (!walls && kind == SHELL && air == 1) continue; // nothing to clear in an empty section
            if (rings && kind == FLOOR_BASE) continue; // ring floors are reskinned from the top row

            /* Below the ring keep height only soft blocks are cleared. */
            if (rings && kind == CLEAR && dyOf(en) < ringKeepHeight(x, z)) {
                pos.set(x, y, z);
                if (!soft(level.getBlockState(pos), pos)) continue;
            }

            pos.set(x, y, z);
            long key = pos.asLong();
            if (claimedElsewhere.test(key)) continue;
            // A rescan skips positions that already have a record, so blocks this domain placed
            // itself are not recorded as originals.
            if (rescanning && originals.containsKey(key)) continue; // already recorded by an earlier pass
            apply(kind, pos, key, x, y, z);
            n++;
            // The deadline is checked every 128 writes to keep the clock calls cheap. Entries that
            // are skipped don't count toward this, so a long run of skips is never cut short.
            if ((n & 127) == 0 && System.nanoTime() > deadline) break;
        }
        long spent = System.nanoTime() - t0;
        buildNanos += spent; maxTickNanos = Math.max(maxTickNanos, spent); buildTicks++;
        // The body cache lasts a single tick, because entities move between ticks.
        innerBodies = null;
        // Completion is measured against the full plan, not the front limit. Only when the whole
        // plan is done is the repaint's skip arc released.
        if (cursor >= e.length) {
            built = true;
            skipSpan = 0;
            rescanning = false;
            sectionAir.clear();
        }
        return built && !pendingRescan;
    }

    private boolean inBand(int en) {
        if (inner == null) return false;
        int dx = dxOf(en), dy = dyOf(en), dz = dzOf(en);
        double lo = radius - 0.9 - innerThickness;
        return (double) dx * dx + (double) dy * dy + (double) dz * dz >= lo * lo;
    }

    private void apply(int kind, BlockPos.MutableBlockPos pos, long key, int x, int y, int z) {
        int ox = origin.getX(), oz = origin.getZ();
        BlockState cur = level.getBlockState(pos);

        if (kind == FLOOR_TOP && rings) { // ringed floor is repainted on the terrain's own top
            reskin(x, z);
            return;
        }

        if (kind == CLEAR && inner != null && innerWall(pos, key, cur, x, y, z)) return;

        switch (kind) {
            case CLEAR, SHELL -> {
                if (kind == SHELL && walls) {
                    // A negative destroy speed marks unbreakable blocks; those, and cells already
                    // holding the barrier, are left alone.
                    if (cur == barrier) return;
                    if (cur.getDestroySpeed(level, pos) < 0 && !cur.isAir()) return;
                    journal(pos, key, cur);
                    level.setBlock(pos, barrier, FLAGS);
                    // The barrier gets a scheduled tick 400 ticks out.
                    level.scheduleTick(pos.immutable(), barrier.getBlock(), 400);
                    statShell++;
                } else if (!cur.isAir() && !(cur.getDestroySpeed(level, pos) < 0)) {
                    // Permanent domains don't record plain blocks; block entities are still recorded.
                    if (permanent && !cur.hasBlockEntity()) {
                        statRemoved++;
                    } else {
                        journal(pos, key, cur);
                        statCleared++;
                    }
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
                }
            }
            case LOWER -> {
                // Below ground, fluids, block entities and partial blocks become palette blocks;
                // full solid blocks stay as they are.
                if (cur.isAir() || cur.getDestroySpeed(level, pos) < 0) return;
                // In LOWER cells, full solid blocks without a block entity or fluid are kept;
                // everything else is replaced with palette ground.
                if (!cur.getFluidState().isEmpty() || cur.hasBlockEntity() || !cur.isCollisionShapeFullBlock(level, pos)) {
                    int dx = x - ox, dz = z - oz;
                    BlockState want = palette.at(dx, dz, Math.sqrt(dx * dx + dz * dz), false, random);
                    if (want == null) want = Blocks.STONE.defaultBlockState();
                    want = settle(want);
                    journal(pos, key, cur);
                    level.setBlock(pos, want, FLAGS);
                    statLower++;
                }
            }
            case OUTER -> {
                if (cur.isAir() || cur.getDestroySpeed(level, pos) < 0 || cur.is(ModBlocks.DOMAIN_BARRIER.get())) return;
                journal(pos, key, cur);
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
                statCleared++;
            }
            default -> { // floor rows
                if (!cur.isAir() && cur.getDestroySpeed(level, pos) < 0) return;
                int dx = x - ox, dz = z - oz;
                BlockState want = palette.at(dx, dz, Math.sqrt(dx * dx + dz * dz), kind == FLOOR_TOP, random);
                if (want == null) want = Blocks.STONE.defaultBlockState();
                want = settle(want);
                // When the cell already has the wanted state, nothing is recorded, so restoring
                // leaves it untouched.
                if (cur == want) return;
                journal(pos, key, cur);
                level.setBlock(pos, want, FLAGS);
                statFloor++;
            }
        }
    }

    /** Repaints the top two solid blocks of a column, searched downward from the ring keep
     *  height, with floor blocks. */
    private void reskin(int x, int z) {
        int dx = x - origin.getX(), dz = z - origin.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        var p = new BlockPos.MutableBlockPos();
        int top = floorY + ringKeepHeight(x, z);
        // The search runs down from the keep height to at most 12 below the floor, stopping at the
        // level's bottom. The first non-soft, non-fluid block decides what happens to the whole
        // column.
        for (int y = top; y >= floorY - 12 && y >= level.getMinY(); y--) {
            p.set(x, y, z);
            BlockState s = level.getBlockState(p);
            if (s.isAir() || !s.getFluidState().isEmpty() || soft(s, p)) continue;
            if (!s.isFaceSturdy(level, p, Direction.UP)) return; // top is not sturdy: leave the column
            for (int k = 0; k < 2; k++) {
                p.set(x, y - k, z);
                long key = p.asLong();
                BlockState cur = level.getBlockState(p);
                if (claimedElsewhere.test(key)) continue;
                if (cur.getDestroySpeed(level, p) < 0 || cur.hasBlockEntity() || !cur.isCollisionShapeFullBlock(level, p)) continue;
                BlockState want = palette.at(dx, dz, dist, k == 0, random);
                if (want == null) continue;
                want = settle(want);
                if (cur == want) continue;
                journal(p, key, cur);
                level.setBlock(p, want, FLAGS);
                statReskin++;
            }
            return;
        }
    }


    /** Paints one cell as inner lining when this domain has one; true if consumed. */
    private boolean innerWall(BlockPos.MutableBlockPos pos, long key, BlockState cur, int x, int y, int z) {
        int dx = x - origin.getX(), dy = y - origin.getY(), dz = z - origin.getZ();
        double dist = Math.sqrt((double) dx * dx + (double) dy * dy + (double) dz * dz);
        double rin = radius - 0.9;
        // Cells nearer than the lining's inner edge, and the exact centre, are handed back to
        // normal clearing. Excluding the centre avoids dividing by zero when building the
        // direction vector.
        if (dist < rin - innerThickness || dist <= 0.001) return false;
        Vec3 dir = new Vec3((double) dx / dist, (double) dy / dist, (double) dz / dist);
        // Clamping keeps asin within its domain when rounding pushes dir.y just past ±1.
        double h = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, dir.y))));
        // The last argument is the depth into the lining, measured from its inner edge outward.
        BlockState want = inner.paint(dx, dy, dz, dir, h, dist - (rin - innerThickness));
        if (want == null) return false;
        if (cur.getDestroySpeed(level, pos) < 0 && !cur.isAir()) return true;
        want = settle(want);
        if (cur == want) {
            journal(pos, key, cur);
            return true;
        }
        /* Never put a solid lining block into a living entity: clear the cell and report it instead. */
        if (!want.getCollisionShape(level, pos).isEmpty() && touchesBody(pos)) {
            if (!cur.isAir()) {
                journal(pos, key, cur);
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
            }
            blocked.accept(pos.immutable(), want);
            return true;
        }
        journal(pos, key, cur);
        level.setBlock(pos, want, FLAGS);
        statInner++;
        return true;
    }

    private boolean touchesBody(BlockPos pos) {
        if (innerBodies == null) {
            innerBodies = new ArrayList<>();
            // Only bodies whose centre lies outward of a point 2 blocks inside the lining are
            // cached, up to 64 of them. Bodies deeper inside are ignored.
            double r = radius + 1, band = radius - 0.9 - innerThickness - 2;
            Vec3 c = Vec3.atCenterOf(origin);
            AABB box = new AABB(c, c).inflate(r);
            for (var e : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> !e.isSpectator() && e.getBoundingBox().getCenter().distanceTo(c) > band)) {
                innerBodies.add(e.getBoundingBox());
                if (innerBodies.size() >= 64) break;
            }
        }
        if (innerBodies.isEmpty()) return false;
        AABB block = new AABB(pos);
        for (AABB b : innerBodies) if (b.intersects(block)) return true;
        return false;
    }


    /** Paints the floor and clears the space above it in a square around (cx, cz).
     *  False if this domain has no walls or a cell is not loaded. */
    boolean prepareLanding(int cx, int cz, int halfW, int height) {
        if (!walls) return false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double[] tmp = new double[1];
        int ox = origin.getX(), oy = origin.getY(), oz = origin.getZ();
        for (int x = cx - halfW; x <= cx + halfW; x++)
            for (int z = cz - halfW; z <= cz + halfW; z++)
                for (int y = floorY - 1; y <= floorY + 1 + height; y++) {
                    int kind = classify(radius, x - ox, y - oy, z - oz, tmp);
                    if (kind != CLEAR && kind != FLOOR_TOP && kind != FLOOR_BASE) continue;
                    if (!inSector(x - ox, z - oz)) continue;
                    pos.set(x, y, z);
                    // Any unloaded cell stops the pad part-way, and the cells already painted stay
                    // painted.
                    if (!level.isLoaded(pos)) return false;
                    long key = pos.asLong();
                    if (!claimedElsewhere.test(key)) apply(kind, pos, key, x, y, z);
                }
        statPads++;
        return true;
    }

    /** True if this domain may clear the block at this position. */
    boolean clearable(BlockPos pos) {
        if (claimedElsewhere.test(pos.asLong())) return false;
        BlockState s = level.getBlockState(pos);
        return s.isAir() || (s.getDestroySpeed(level, pos) >= 0 && !s.is(ModBlocks.DOMAIN_BARRIER.get()));
    }

    /** Walks the whole plan again on the next build tick, skipping positions already recorded. */
    void requestRescan() { pendingRescan = true; }

    /** Falling blocks other than sand stay put: gravel becomes tuff, the rest smooth stone. */
    private static BlockState settle(BlockState s) {
        // Sand and red sand are returned unchanged and may still fall; gravel becomes tuff and
        // every other falling block becomes smooth stone.
        if (!(s.getBlock() instanceof FallingBlock)) return s;
        if (s.is(Blocks.SAND) || s.is(Blocks.SUSPICIOUS_SAND)) return s;
        if (s.is(Blocks.RED_SAND)) return s;
        if (s.is(Blocks.GRAVEL)) return Blocks.TUFF.defaultBlockState();
        return Blocks.SMOOTH_STONE.defaultBlockState();
    }

    /** Writes one position under the same journal and claim rules the painter follows,
     *  so it is put back on restore. */
    boolean place(BlockPos pos, BlockState state) {
        long key = pos.asLong();
        if (!level.isLoaded(pos) || claimedElsewhere.test(key)) return false;
        if (!inSector(pos.getX() - origin.getX(), pos.getZ() - origin.getZ())) return false;
        BlockState cur = level.getBlockState(pos);
        // A cell that already holds the state counts as placed and is not recorded.
        if (cur == state) return true;
        if (cur.is(ModBlocks.DOMAIN_BARRIER.get())) return false;
        if (!cur.isAir() && cur.getDestroySpeed(level, pos) < 0) return false;
        journal(pos, key, cur);
        level.setBlock(pos, state, FLAGS);
        statPlaced++;
        return true;
    }

    /** Records blocks standing in cleared cells that nothing recorded yet as originally air,
     *  so restoring removes them. */
    void sweepLeftovers() {
        if (!walls || skipSweep || !plan.isDone()) return;
        Plan p = plan.join();
        int[] e = p.entries();
        int ox = origin.getX(), oy = origin.getY(), oz = origin.getZ();
        int minY = level.getMinY(), maxY = level.getMaxY();
        var pos = new BlockPos.MutableBlockPos();
        // The section cache is cleared before and after the sweep, so results from painting are
        // not reused here and the sweep's results don't leak into a later build.
        sectionAir.clear();
        /* Empty sections are skipped. */
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int en : e) {
            int kind = kindOf(en);
            if (kind != CLEAR && kind != OUTER) continue;
            int x = ox + dxOf(en), y = oy + dyOf(en), z = oz + dzOf(en);
            if (y < minY || y > maxY || !inSector(dxOf(en), dzOf(en))) continue;
            if (sectionAirAt(x, y, z) != 0) continue;
            pos.set(x, y, z);
            long key = pos.asLong();
            if (originals.containsKey(key) || claimedElsewhere.test(key)) continue;
            BlockState cur = level.getBlockState(pos);
            if (cur.isAir() || cur.getDestroySpeed(level, pos) < 0) continue;
            if (cur.is(ModBlocks.DOMAIN_BARRIER.get())) continue;
            // Leftovers are recorded as air, so restoring removes whatever now stands there.
            originals.put(key, air);
            statSwept++;
        }
        sectionAir.clear();
        DomainManager.debugSwept += statSwept;
    }

    /** Serialises the recorded originals, their block entity tags and the stored hanging entities. */
    CompoundTag snapshot() {
        var t = new CompoundTag();
        t.putLong("origin", origin.asLong());
        t.putInt("radius", radius);
        var palette = new ArrayList<BlockState>();
        var index = new Object2IntOpenHashMap<BlockState>();
        long[] keys = new long[originals.size()];
        int[] idx = new int[originals.size()];
        int i = 0;
        for (var en : originals.long2ObjectEntrySet()) {
            BlockState s = en.getValue();
            // Each distinct state is written once into the palette. Each key stores an index into
            // it, and the keys and idx arrays line up position by position.
            int id = index.computeIfAbsent(s, k -> { palette.add(s); return palette.size() - 1; });
            keys[i] = en.getLongKey();
            idx[i++] = id;
        }
        t.store("palette", BlockState.CODEC.listOf(), palette);
        t.putLongArray("keys", keys);
        t.putIntArray("idx", idx);
        var bes = new ListTag();
        for (var en : tags.long2ObjectEntrySet()) {
            // Tags whose position is no longer recorded are left out of the snapshot.
            if (!originals.containsKey(en.getLongKey())) continue;
            var b = new CompoundTag();
            b.putLong("p", en.getLongKey());
            b.put("t", en.getValue().copy());
            bes.add(b);
        }
        t.put("bes", bes);
        var hang = new ListTag();
        for (var h : hanging) hang.add(h.copy());
        t.put("hanging", hang);
        return t;
    }

    /** Writes a snapshot straight back into the level; returns the number of blocks restored. */
    static int restoreSnapshot(ServerLevel level, CompoundTag t) {
        List<BlockState> palette = t.read("palette", BlockState.CODEC.listOf()).orElse(List.of());
        long[] keys = t.getLongArray("keys").orElse(new long[0]);
        int[] idx = t.getIntArray("idx").orElse(new int[0]);
        var bes = new Long2ObjectOpenHashMap<CompoundTag>();
        for (Tag b : t.getListOrEmpty("bes"))
            if (b instanceof CompoundTag c) bes.put(c.getLongOr("p", 0), c.getCompoundOrEmpty("t"));
        var pos = new BlockPos.MutableBlockPos();
        int n = 0;
        for (int i = 0; i < keys.length && i < idx.length; i++) {
            // Indices that fall outside the palette are skipped. If the two arrays differ in
            // length, only the shorter length is read.
            if (idx[i] < 0 || idx[i] >= palette.size()) continue;
            pos.set(keys[i]);
            restoreOne(level, pos, palette.get(idx[i]), bes.get(keys[i]));
            n++;
        }
        for (Tag h : t.getListOrEmpty("hanging"))
            if (h instanceof CompoundTag c) spawnSaved(level, c);
        return n;
    }

    /** Freezes restore order: farthest blocks first, ties in recording order. */
    void beginRestore() {
        if (restoreOrder != null) return;
        // Leftovers must be recorded before the order is frozen. Anything recorded after this
        // point is not in the order and is never restored by restore().
        sweepLeftovers(); // leftovers join the recorded set before anything comes back
        long[] order = new long[originals.size()];
        int i = 0;
        for (long key : originals.keySet()) order[i++] = key;
        long[] sortable = new long[order.length];
        int ox = origin.getX(), oy = origin.getY(), oz = origin.getZ();
        for (int k = 0; k < order.length; k++) {
            long key = order[k];
            int dx = BlockPos.getX(key) - ox;
            /* Floor rows count as level with the origin. */
            int dy = floorless(BlockPos.getY(key) - oy);
            int dz = BlockPos.getZ(key) - oz;
            // Distance is kept in eighths of a block and inverted from 2^20 - 1, so an ascending
            // sort puts the farthest blocks first. The low 32 bits hold the recording index, which
            // keeps ties stable. For example, distance 10.0 becomes 80, stored as (1048575 - 80)
            // << 32 | k.
            long dist = (long) (Math.sqrt(dx * dx + dy * dy + dz * dz) * 8);
            sortable[k] = ((1_048_575L - Math.min(1_048_575L, dist)) << 32) | k;
        }
        Arrays.sort(sortable);
        long[] sorted = new long[order.length];
        for (int k = 0; k < sortable.length; k++) sorted[k] = order[(int) (sortable[k] & 0xFFFFFFFFL)];
        restoreOrder = sorted;
        restoreCursor = 0;
    }

    private double distOf(long key) {
        int dx = BlockPos.getX(key) - origin.getX();
        int dy = floorless(BlockPos.getY(key) - origin.getY());
        int dz = BlockPos.getZ(key) - origin.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Both floor rows count as dy 0, so the floor comes back with the walls at the same radius
     * instead of after them.
     */
    private static int floorless(int dy) { return dy == -1 || dy == -2 ? 0 : dy; }

    /** While {@code front} > 0, only blocks at least that far from the centre are restored. */
    boolean restore(double front, long deadline) {
        if (restored) return true;
        beginRestore();
        long t0 = System.nanoTime();
        long[] order = restoreOrder;
        var pos = new BlockPos.MutableBlockPos();
        int n = 0;
        while (restoreCursor < order.length) {
            long key = order[restoreCursor];
            // The order runs farthest first, so the first key inside the front also stops
            // everything behind it until the front shrinks.
            if (front > 0 && distOf(key) < front) break; // inside the front: wait
            restoreCursor++;
            BlockState st = originals.remove(key);
            // Positions dropped by forget or restoreNear after the order was frozen are skipped
            // here.
            if (st == null) continue;
            pos.set(key);
            CompoundTag tag = tags.remove(key);
            // A write happens only when there is a tag to load or the current state differs from
            // the original.
            if (tag != null || level.getBlockState(pos) != st) restoreOne(level, pos, st, tag);
            statRestored++;
            // The deadline is checked every 64 restored blocks.
            if ((++n & 63) == 0 && System.nanoTime() > deadline) break;
        }
        long spent = System.nanoTime() - t0;
        restoreNanos += spent; maxTickNanos = Math.max(maxTickNanos, spent); restoreTicks++;
        // Hanging entities go back only after every block has returned, so they have walls to hang
        // on. Entities are then lifted out of blocks that were restored around them.
        if (restoreCursor >= order.length) { restored = true; putBackHanging(); unstick(); }
        return restored;
    }

    static void restoreOne(ServerLevel level, BlockPos pos, BlockState st, @Nullable CompoundTag tag) {
        level.setBlock(pos, st, FLAGS);
        if (tag == null) return;
        try {
            BlockEntity be = level.getBlockEntity(pos);
            if (be == null) {
                // When setting the block created no block entity, one is built from the tag.
                // Otherwise the existing one loads the saved data.
                be = BlockEntity.loadStatic(pos.immutable(), st, tag, level.registryAccess());
                if (be != null) level.setBlockEntity(be);
            } else {
                be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
            }
            if (be != null) be.setChanged();
        } catch (RuntimeException ex) {
            JJK.LOGGER.warn("Domain: could not restore block entity at {}", pos, ex);
        }
    }

    /** Drops the record for one position without restoring it; true if it was recorded. */
    boolean forget(long key) {
        tags.remove(key);
        return originals.remove(key) != null;
    }

    /** Restores the recorded blocks within {@code r} of {@code c} at once; returns how many. */
    int restoreNear(BlockPos c, int r) {
        if (originals.isEmpty()) return 0;
        var pos = new BlockPos.MutableBlockPos();
        int n = 0;
        for (int dy = -r; dy <= r; dy++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    pos.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                    long key = pos.asLong();
                    BlockState st = originals.remove(key);
                    if (st == null) continue;
                    restoreOne(level, pos, st, tags.remove(key));
                    statRestored++;
                    n++;
                }
        return n;
    }

    /**
     * Lifts entities left inside blocks after a restore to the first free spot above them,
     * at most 96 blocks up. Domain props are left alone.
     */
    void unstick() {
        double r = radius + 1;
        AABB box = new AABB(origin.getX() - r, floorY - 1, origin.getZ() - r,
                origin.getX() + r + 1, origin.getY() + r + 1, origin.getZ() + r + 1);
        for (var e : level.getEntities((Entity) null, box, en -> !(en instanceof DomainProp))) {
            if (e.isSpectator() || level.noCollision(e, e.getBoundingBox())) continue;
            // An entity still stuck 96 blocks up is left where it is.
            for (int up = 1; up <= 96; up++) {
                AABB moved = e.getBoundingBox().move(0, up, 0);
                if (level.noCollision(e, moved)) {
                    e.teleportTo(e.getX(), e.getY() + up, e.getZ());
                    e.resetFallDistance();
                    break;
                }
            }
        }
    }
}
