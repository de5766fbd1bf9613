package com.melberel.jjk.colony;

import com.melberel.jjk.Config;
import com.melberel.jjk.veil.VeilSyncPayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Colony gates in the overworld: at most one per region, derived deterministically from the world seed
 * and the region coordinates, and memoised on the server.
 */
public final class ColonyVeils {
    private ColonyVeils() {
    }

    /** Side length of a gate region, in blocks. */
    public static final int REGION = 544;

    /** Minimum horizontal distance between two gates. */
    public static final int MIN_GAP = 512;

    /** Horizontal radius of a gate. */
    public static final float RADIUS = 64.0F;
    /** Fallback rarity: one region in this many hosts a gate. */
    public static final int ONE_IN = 4;
    /** Range around each player within which gates are synced. */
    static final double SYNC = 900.0D;
    /** View id of the colony's boundary. */
    public static final int BOUND_ID = -1;
    /** How far below the surface a position still counts as touching a gate. */
    public static final int DEPTH = 6;

    /**
     * A gate: a vertical cylinder of {@link #RADIUS} around {@link #center}, whose y is the surface height.
     * Gate ids are always below {@link #BOUND_ID}.
     */
    public record Gate(int id, Vec3 center) {
        public boolean contains(Vec3 p) {
            return signed(p) < 0.0D;
        }

        /** Whether {@code p} is no more than {@link #DEPTH} blocks below the surface at its column. */
        public boolean above(Level level, Vec3 p) {
            return p.y >= level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.floor(p.x), Mth.floor(p.z)) - DEPTH;
        }

        public boolean touches(Level level, Vec3 p) {
            return contains(p) && above(level, p);
        }

        /** Horizontal distance from the wall; negative inside. */
        public double signed(Vec3 p) {
            return Math.hypot(p.x - center.x, p.z - center.z) - RADIUS;
        }
    }

    /** Memo of {@link #spaced} per region. */
    private static final Map<Long, Optional<Gate>> CACHE = new ConcurrentHashMap<>();
    /** Memo of {@link #compute} per region. */
    private static final Map<Long, Optional<Gate>> RAW = new ConcurrentHashMap<>();
    public static final int SPAWN_GAP = 10;

    /**
     * Packs rx into the high 32 bits and rz into the low 32. Masking rz stops a negative rz from
     * sign-extending over rx, so (1, -1) gives 0x00000001FFFFFFFF.
     */
    private static long key(int rx, int rz) {
        return ((long) rx << 32) ^ (rz & 0xFFFFFFFFL);
    }

    /** Clears both memos. */
    static void reset() {
        CACHE.clear();
        RAW.clear();
    }

    /** The gate in region (rx, rz), or {@code null}. Overworld only. */
    @Nullable
    public static Gate at(ServerLevel level, int rx, int rz) {
        if (level.dimension() != Level.OVERWORLD) return null;
        // The Optional wrap lets regions without a gate be memoised too. Without it, a null result
        // would store nothing and be recomputed on every call.
        return CACHE.computeIfAbsent(key(rx, rz),
                k -> Optional.ofNullable(spaced(level, rx, rz))).orElse(null);
    }

    /** The region's candidate gate, before spacing against its neighbours. */
    @Nullable
    private static Gate raw(ServerLevel level, int rx, int rz) {
        return RAW.computeIfAbsent(key(rx, rz),
                k -> Optional.ofNullable(compute(level, rx, rz))).orElse(null);
    }

    /**
     * The region's candidate gate, dropped if a candidate in one of the eight neighbouring regions has a
     * lower id and lies closer than {@link #MIN_GAP}.
     */
    @Nullable
    private static Gate spaced(ServerLevel level, int rx, int rz) {
        // Spacing compares raw candidates, not spaced ones. A neighbour that is itself dropped
        // still suppresses this one, so the result does not depend on the order in which regions
        // are looked up.
        Gate g = raw(level, rx, rz);
        if (g == null) return null;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // (dx | dz) is zero only for the region itself, which is skipped.
                Gate o = (dx | dz) == 0 ? null : raw(level, rx + dx, rz + dz);
                // Only a candidate with a lower id can suppress this one. Of two close candidates,
                // the higher id is the one dropped.
                if (o == null || o.id >= g.id) continue;
                if (Math.hypot(o.center.x - g.center.x, o.center.z - g.center.z) < MIN_GAP) return null;
            }
        }
        return g;
    }

    /** Configured rarity, falling back to {@link #ONE_IN} when the config cannot be read. */
    static int oneIn() {
        try {
            return Config.COLONY_RARITY.get();
        } catch (RuntimeException unloaded) {
            return ONE_IN;
        }
    }

    /**
     * Rolls the region's gate: a few tries at a spot in the middle of the region that is away from spawn,
     * not in water or on a beach, and above sea level.
     */
    @Nullable
    private static Gate compute(ServerLevel level, int rx, int rz) {
        // The seed depends only on the world seed and the region. The same region therefore rolls
        // the same gate after a restart or a reset.
        RandomSource r = RandomSource.create(level.getSeed()
                ^ (rx * 0x5DEECE66DL) ^ (rz * 0x9E3779B97F4A7C15L) ^ 0xC0104EA1L);
        // The rarity roll comes before any spot is tried. With rarity 4, about one region in four
        // gets as far as the loop.
        if (r.nextInt(oneIn()) != 0) return null;

        BlockPos spawn = level.getRespawnData().pos();
        for (int tries = 0; tries < 6; tries++) {
            // The spot keeps 160 blocks from each region edge. For rx = 0, x falls in 160..383, a
            // 224-block band in the middle.
            int x = rx * REGION + 160 + r.nextInt(REGION - 320);
            int z = rz * REGION + 160 + r.nextInt(REGION - 320);
            // Tries landing within 160 blocks of the respawn point are wasted, not retried
            // elsewhere.
            if (Math.hypot(x - spawn.getX(), z - spawn.getZ()) < 160.0D) continue;
            // Noise biomes are sampled in quarter-block units, hence the shifts.
            Holder<Biome> b = level.getUncachedNoiseBiome(x >> 2, 16, z >> 2);
            if (b.is(BiomeTags.IS_OCEAN) || b.is(BiomeTags.IS_DEEP_OCEAN)
                    || b.is(BiomeTags.IS_RIVER) || b.is(BiomeTags.IS_BEACH)) continue;
            // The generator's base height needs no loaded chunk, so gates can be rolled for
            // regions nobody has visited.
            int y = level.getChunkSource().getGenerator().getBaseHeight(x, z,
                    Heightmap.Types.WORLD_SURFACE_WG, level, level.getChunkSource().randomState());
            if (y <= level.getSeaLevel()) continue;
            // The id depends only on the region and ranges from -2 down to -2 - (2^30 - 1). It is
            // always below BOUND_ID, so isColony holds for it.
            int id = -2 - (int) ((rx * 73856093L ^ rz * 19349663L) & 0x3FFFFFFF);
            return new Gate(id, new Vec3(x + 0.5D, y, z + 0.5D));
        }
        // After six failed tries the region has no gate.
        return null;
    }

    /** The gates whose centres lie within {@code range} of {@code pos}, horizontally. */
    public static List<Gate> near(ServerLevel level, Vec3 pos, double range) {
        List<Gate> out = new ArrayList<>();
        if (level.dimension() != Level.OVERWORLD) return out;
        // floorDiv keeps negative coordinates in the right region; x = -1 maps to region -1, not
        // 0.
        int r0x = Math.floorDiv((int) Math.floor(pos.x - range), REGION);
        int r1x = Math.floorDiv((int) Math.floor(pos.x + range), REGION);
        int r0z = Math.floorDiv((int) Math.floor(pos.z - range), REGION);
        int r1z = Math.floorDiv((int) Math.floor(pos.z + range), REGION);
        for (int rx = r0x; rx <= r1x; rx++) {
            for (int rz = r0z; rz <= r1z; rz++) {
                Gate g = at(level, rx, rz);
                if (g != null && Math.hypot(g.center.x - pos.x, g.center.z - pos.z) <= range) out.add(g);
            }
        }
        return out;
    }

    /** The gate {@code pos} is touching, or {@code null}. */
    @Nullable
    public static Gate containing(ServerLevel level, Vec3 pos) {
        // A search range of 65 is RADIUS plus one block, enough to find any gate whose cylinder
        // holds pos.
        for (Gate g : near(level, pos, 65.0D)) if (g.touches(level, pos)) return g;
        return null;
    }

    /**
     * Whether {@code p} is within 10 blocks of a curtain: the colony's bound inside the colony, or a gate's
     * wall in the overworld.
     */
    public static boolean nearCurtain(ServerLevel level, Vec3 p) {
        if (level.dimension() == Colony.DIMENSION) {
            double b = Colony.bound();
            return b > 0.0D && Math.abs(Math.hypot(p.x - Colony.BOUND_CENTER.x, p.z - Colony.BOUND_CENTER.z) - b) < 10.0D;
        }
        if (level.dimension() != Level.OVERWORLD) return false;
        // Searching to RADIUS + 10 finds every centre whose wall passes within 10 blocks of p.
        for (Gate g : near(level, p, RADIUS + 10.0D)) if (Math.abs(g.signed(p)) < 10.0D) return true;
        return false;
    }

    public static boolean isColony(int viewId) {
        return viewId < 0;
    }

    /**
     * Adds the veil views this level syncs: the colony's bound inside the colony, or every gate within
     * {@link #SYNC} of any player in the overworld.
     */
    public static void addViews(ServerLevel level, List<VeilSyncPayload.View> out) {
        // Wrap the game time so it fits an int.
        int age = (int) (level.getGameTime() % 1_000_000_000L) + 1000;
        if (level.dimension() == Colony.DIMENSION) {
            Vec3 c = Colony.BOUND_CENTER;
            double bound = Colony.bound();
            if (bound > 0.0D) {
                out.add(new VeilSyncPayload.View(BOUND_ID, c.x, c.y, c.z, (float) bound, age, Integer.MAX_VALUE));
            }
            return;
        }
        if (level.dimension() != Level.OVERWORLD) return;
        // Players' sync ranges overlap. The set keeps one view per gate.
        Set<Integer> seen = new HashSet<>();
        for (ServerPlayer p : level.players()) {
            for (Gate g : near(level, p.position(), SYNC)) {
                if (seen.add(g.id)) {
                    out.add(new VeilSyncPayload.View(g.id, g.center.x, g.center.y, g.center.z, RADIUS, age, Integer.MAX_VALUE));
                }
            }
        }
    }

    /** Sorted ids of the views {@link #addViews} produces for this level. */
    static List<Integer> ids(ServerLevel level) {
        List<VeilSyncPayload.View> v = new ArrayList<>();
        addViews(level, v);
        List<Integer> out = new ArrayList<>();
        for (VeilSyncPayload.View x : v) out.add(x.id());
        out.sort(Integer::compare);
        return out;
    }

}
