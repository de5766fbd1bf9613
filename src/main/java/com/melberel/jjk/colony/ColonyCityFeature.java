package com.melberel.jjk.colony;

import com.mojang.serialization.MapCodec;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The city, placed as a {@link Feature}: each chunk builds its own slice of the procedural city grid and the
 * highway decks above it.
 */
public record ColonyCityFeature() implements Feature {
    public static final MapCodec<ColonyCityFeature> CODEC = MapCodec.unit(new ColonyCityFeature());
    public static final int BASE = 64;
    public static final int CELL = 80;

    /** Worldgen-thread profiling of the city build: chunks placed, total nanoseconds and the slowest chunk. */
    public static final AtomicLong CHUNKS = new AtomicLong();
    public static final AtomicLong NANOS = new AtomicLong();
    public static final AtomicLong WORST = new AtomicLong();

    /** The same timings, bucketed by the plot kind the chunk lies in (indexed by {@link ColonyAreas#plotKind}). */
    public static final AtomicLongArray KIND_CHUNKS = new AtomicLongArray(26);
    public static final AtomicLongArray KIND_NANOS = new AtomicLongArray(26);
    public static final AtomicLongArray KIND_WORST = new AtomicLongArray(26);

    public MapCodec<ColonyCityFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        long t0 = System.nanoTime();
        // Snaps the origin down to the chunk's north-west corner, so the box covers exactly one
        // 16x16 chunk column, e.g. x 37 becomes 32 and x -5 becomes -16.
        final int x0 = origin.getX() & ~15;
        final int z0 = origin.getZ() & ~15;
        BoundingBox bb = new BoundingBox(x0, level.getMinY(), z0, x0 + 15, level.getMaxY(), z0 + 15);
        final long seed = level.getSeed();
        // The city goes in before the highways, so the decks and ramps are written over whatever
        // the city put in the same chunk.
        ColonyCity.build(level, seed, bb);
        ColonyHighways.build(level, seed, bb);
        // The elapsed time includes both builds but not the bookkeeping that follows.
        long dt = System.nanoTime() - t0;
        CHUNKS.incrementAndGet();
        NANOS.addAndGet(dt);
        // The atomic max lets concurrent worldgen threads each record a slowest chunk without
        // losing updates.
        WORST.accumulateAndGet(dt, Math::max);
        // floorDiv keeps negative coordinates in the right cell: x0 -16 gives cell -1, not 0. The
        // result indexes the 26-slot arrays, so plotKind has to stay within 0..25.
        int kind = ColonyAreas.plotKind(seed, Math.floorDiv(x0, CELL), Math.floorDiv(z0, CELL));
        KIND_CHUNKS.incrementAndGet(kind);
        KIND_NANOS.addAndGet(kind, dt);
        KIND_WORST.accumulateAndGet(kind, dt, Math::max);
        return true;
    }
}
