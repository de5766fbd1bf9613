package com.melberel.jjk.world;

import com.melberel.jjk.JJK;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

/**
 * Outskirts and the themed forest biomes that replace vanilla picks at high
 * weirdness while {@link #ENABLED} is set on the current thread.
 */
public final class Outskirts {
    /** Dedicated biome key for the outskirts. */
    public static final ResourceKey<Biome> KEY =
            ResourceKey.create(Registries.BIOME, JJK.id("outskirts"));

    /** Per-thread switch; while false, no biome is replaced. */
    public static final ThreadLocal<Boolean> ENABLED =
            ThreadLocal.withInitial(() -> false);

    /** Minimum weirdness at which any replacement happens. */
    static final long WEIRD_MIN = Climate.quantizeCoord(0.26F);

    /**
     * Biome to actually place at this cell: forest becomes Outskirts, and at
     * or above the weirdness threshold birch forests become momiji hills,
     * taiga becomes hinoki forest and stony peaks become Fuji. Anything else
     * is returned unchanged.
     */
    public static ResourceKey<Biome> claim(Climate.ParameterPoint p, ResourceKey<Biome> biome) {
        // Checked first so that no replacement happens on threads that never set the flag.
        if (!ENABLED.get()) return biome;
        // Forest is handled by claims, so both methods agree on which cells become Outskirts.
        if (claims(p, biome)) return KEY;
        // Only the lower bound of the weirdness range is compared, so a cell whose range only
        // partly reaches the threshold is left unchanged.
        long w = p.weirdness().min();
        if (w < WEIRD_MIN) return biome;
        if (biome == Biomes.BIRCH_FOREST || biome == Biomes.OLD_GROWTH_BIRCH_FOREST)
            return MOMIJI_HILLS;
        if (biome == Biomes.TAIGA) return HINOKI_FOREST;
        if (biome == Biomes.STONY_PEAKS) return FUJI;
        return biome;
    }

    /**
     * Whether a forest cell at or above the weirdness threshold becomes
     * Outskirts.
     */
    public static boolean claims(Climate.ParameterPoint p, ResourceKey<Biome> biome) {
        // This repeats the ENABLED check so that callers can use it directly without going through
        // claim.
        return ENABLED.get()
                && biome == Biomes.FOREST
                && p.weirdness().min() >= WEIRD_MIN;
    }

    public static final ResourceKey<Biome> MOMIJI_HILLS =
            ResourceKey.create(Registries.BIOME, JJK.id("momiji_hills"));
    public static final ResourceKey<Biome> HINOKI_FOREST =
            ResourceKey.create(Registries.BIOME, JJK.id("hinoki_forest"));
    public static final ResourceKey<Biome> FUJI =
            ResourceKey.create(Registries.BIOME, JJK.id("fuji"));

    private Outskirts() {}

    /** Whether the level itself reports the Outskirts biome at this position. */
    public static boolean at(LevelAccessor level, BlockPos pos) {
        // This asks the level rather than the climate, so it reflects the biome that was actually
        // placed.
        return level.getBiome(pos).is(KEY);
    }
}
