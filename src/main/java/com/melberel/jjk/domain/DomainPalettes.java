package com.melberel.jjk.domain;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Palette factories per style, plus the deterministic noise they share. */
public final class DomainPalettes {

    /** A uniform material. */
    public static DomainSpec.Palette solid(BlockState block) {
        return (dx, dz, dist, top, r) -> block;
    }

    /** Two materials by layer: one for the top surface, one beneath it. */
    public static DomainSpec.Palette layered(BlockState top, BlockState base) {
        return (dx, dz, dist, isTop, r) -> isTop ? top : base;
    }

    /** Smooth-noise patchwork between two materials on the top layer, with an
     *  optional sparse accent block; everything below the top is {@code base}. */
    public static DomainSpec.Palette patches(BlockState main, BlockState patch, double threshold, double scale,
                                             BlockState speck, float speckChance, BlockState base) {
        return (dx, dz, dist, top, r) -> {
            if (!top) return base;
            // The accent uses hash salt 7 and the patchwork uses noise salt 3, so specks are
            // independent of the patch layout and can land on either material.
            if (speck != null && hash(dx, dz, 7) < speckChance) return speck;
            // Noise stays within [0, 1] because it blends hash values in [0, 1), so a threshold of
            // 1 or above never yields the patch block and 0 or below nearly always does.
            return noise(dx, dz, scale, 3) > threshold ? patch : main;
        };
    }

    /**
     * Every style must have a case here, since a switch expression over an enum does not compile
     * when a constant is left out.
     */
    public static DomainSpec.Palette forStyle(DomainStyle style) {
        return switch (style) {
            case VOID -> solid(Blocks.CONCRETE.black().defaultBlockState());
            // Red concrete with nether wart patches, sparse red nether bricks,
            // and netherrack underneath.
            case SHRINE -> patches(Blocks.CONCRETE.red().defaultBlockState(), Blocks.NETHER_WART_BLOCK.defaultBlockState(), 0.55, 7, Blocks.RED_NETHER_BRICKS.defaultBlockState(), 0.02f, Blocks.NETHERRACK.defaultBlockState());
            case ABYSS -> patches(Blocks.OBSIDIAN.defaultBlockState(), Blocks.CRYING_OBSIDIAN.defaultBlockState(), 0.72, 6, null, 0, Blocks.OBSIDIAN.defaultBlockState());
            case SANCTUM -> patches(Blocks.SMOOTH_QUARTZ.defaultBlockState(), Blocks.QUARTZ_BRICKS.defaultBlockState(), 0.70, 5, null, 0, Blocks.QUARTZ_BLOCK.defaultBlockState());
            case VERDANT -> patches(Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.MOSS_BLOCK.defaultBlockState(), 0.62, 6, null, 0, Blocks.DIRT.defaultBlockState());
            case TIDE -> layered(Blocks.SAND.defaultBlockState(), Blocks.SANDSTONE.defaultBlockState());
            // Blackstone and basalt with only a rare magma block showing through.
            case VOLCANO -> patches(Blocks.BLACKSTONE.defaultBlockState(), Blocks.BASALT.defaultBlockState(), 0.55, 5, Blocks.MAGMA_BLOCK.defaultBlockState(), 0.015f, Blocks.BASALT.defaultBlockState());
            case SHADOW -> patches(Blocks.CONCRETE.black().defaultBlockState(), Blocks.SCULK.defaultBlockState(), 0.66, 6, Blocks.OBSIDIAN.defaultBlockState(), 0.03f, Blocks.CONCRETE.black().defaultBlockState());
            // Pale moss and coarse dirt with scattered tuff.
            case SWORDS -> patches(Blocks.PALE_MOSS_BLOCK.defaultBlockState(), Blocks.COARSE_DIRT.defaultBlockState(), 0.66, 5, Blocks.TUFF.defaultBlockState(), 0.02f, Blocks.DIRT.defaultBlockState());
            case BLOOD -> patches(Blocks.NETHER_WART_BLOCK.defaultBlockState(), Blocks.CONCRETE.red().defaultBlockState(), 0.60, 5, null, 0, Blocks.NETHERRACK.defaultBlockState());
            case SOUL -> patches(Blocks.MUD.defaultBlockState(), Blocks.PACKED_MUD.defaultBlockState(), 0.55, 4, null, 0, Blocks.PACKED_MUD.defaultBlockState());
        };
    }

    // ---- deterministic noise ------------------------------------------------
    // The ground is a pure function of position: hashed value noise with
    // smoothstep interpolation, no generator state and nothing to seed.

    /** Hash of (x, z, salt) mapped to [0, 1). */
    public static float hash(int x, int z, int salt) {
        // Multiplication and XOR wrap in 64 bits, so negative coordinates and overflow are fine;
        // the same inputs always give the same value.
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        // Keeps the top 24 bits, which a float holds exactly, then divides by 2^24, so the result
        // lies in [0, 1) and never reaches 1.
        return (h >>> 40) / 16777216f;
    }

    /**
     * Value noise in [0, 1]: scale is the cell size in blocks, so with scale 7 the lattice corners
     * sit 7 blocks apart; scale must not be zero.
     */
    public static double noise(int x, int z, double scale, int salt) {
        double fx = x / scale;
        double fz = z / scale;
        // Math.floor rather than a cast, so negative positions land in the right cell; a cast
        // would make -0.5 fall in cell 0 instead of -1.
        int x0 = (int) Math.floor(fx), z0 = (int) Math.floor(fz);
        double tx = fx - x0, tz = fz - z0;
        // Smoothstep 3t² − 2t³ has zero slope at 0 and 1, which hides the cell edges; for example
        // t = 0.25 becomes 0.15625.
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double a = hash(x0, z0, salt), b = hash(x0 + 1, z0, salt);
        double c = hash(x0, z0 + 1, salt), d = hash(x0 + 1, z0 + 1, salt);
        return (a + (b - a) * tx) * (1 - tz) + (c + (d - c) * tx) * tz;
    }

    private DomainPalettes() {}
}
