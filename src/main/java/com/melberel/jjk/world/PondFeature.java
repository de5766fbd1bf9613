/*
 * Digs a small elliptical pond into the surface at the origin column, filling it with water over
 * clay. It refuses unless the surface block there is grass or dirt and the ground around it lies
 * within one block of that height. A second, wider pass then decides each column by its normalised
 * distance `d` from the centre: basin inside the ellipse, sometimes stone just outside it, and
 * moss and plants on grass further out. The method returns false before changing any block, or
 * true after building.
 */
package com.melberel.jjk.world;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;

/** Small elliptical pond on a clay bed, with lily pads, sea pickles, a
 *  partly stone rim and moss, sugar cane, ferns and grass around it. */
public record PondFeature() implements Feature {
    public static final MapCodec<PondFeature> CODEC = MapCodec.unit(new PondFeature());

    public MapCodec<PondFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // `WORLD_SURFACE_WG` gives the first free height, so `top - 1` below is the surface block
        // and `c` the centre of the water surface.
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, origin.getX(), origin.getZ());
        BlockPos c = new BlockPos(origin.getX(), top - 1, origin.getZ());
        if (!level.getBlockState(c).is(Blocks.GRASS_BLOCK) && !level.getBlockState(c).is(Blocks.DIRT)) return false;

        // Elliptical radii between 2.5 and 5.
        double rx = 2.5 + random.nextDouble() * 2.5;
        double rz = 2.5 + random.nextDouble() * 2.5;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        // Reject uneven ground: the surface around the pond must stay within
        // one block of the centre.
        for (int dx = (int) -rx - 1; dx <= rx + 1; dx++) for (int dz = (int) -rz - 1; dz <= rz + 1; dz++) {
            // Scans one block past each radius, while placement reaches two past, so the outermost
            // ring is never height-checked.
            int h = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, c.getX() + dx, c.getZ() + dz) - 1;
            if (Math.abs(h - c.getY()) > 1) return false;
        }

        for (int dx = (int) -rx - 2; dx <= rx + 2; dx++) for (int dz = (int) -rz - 2; dz <= rz + 2; dz++) {
            // Ellipse value, with 1.0 on the edge. For example, with rx=4 and rz=3, dx=2, dz=0
            // gives 0.25 (deep), and dx=4, dz=0 gives 1.0 (shallow edge).
            double d = (double) dx * dx / (rx * rx) + (double) dz * dz / (rz * rz);
            p.set(c.getX() + dx, c.getY(), c.getZ() + dz);
            if (d <= 1.0) {
                // Basin: two deep near the middle, one deep elsewhere.
                int depth = d < 0.4 ? 2 : 1;
                // Water starts at the surface block itself, so the pond's top sits level with the
                // surrounding ground.
                for (int y = 0; y < depth; y++)
                    level.setBlock(p.setY(c.getY() - y), Blocks.WATER.defaultBlockState(), 2);
                // The clay floor lies directly under the lowest water block.
                level.setBlock(p.setY(c.getY() - depth), Blocks.CLAY.defaultBlockState(), 2);
                // Clears three blocks above the water so nothing overhangs the pond.
                for (int y = 1; y <= 3; y++)
                    level.setBlock(p.setY(c.getY() + y), Blocks.AIR.defaultBlockState(), 2);
                // Lily pads go on about one in six shallow cells, and sea pickles on about one in
                // ten deep cells, sitting on the lower water block.
                if (depth == 1 && random.nextInt(6) == 0)
                    level.setBlock(p.setY(c.getY() + 1), Blocks.LILY_PAD.defaultBlockState(), 2);
                else if (depth == 2 && random.nextInt(10) == 0)
                    level.setBlock(p.setY(c.getY() - 1), Blocks.SEA_PICKLE.defaultBlockState(), 2);
            } else if (d <= 1.45 && random.nextInt(3) == 0) {
                // Sporadic stoned stretches of the rim, mossy or grey.
                BlockState rim = random.nextBoolean()
                        ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                        : Blocks.STONE.defaultBlockState();
                // Rim stone replaces the surface block in about one cell in three of the band 1 <
                // d ≤ 1.45.
                level.setBlock(p.setY(c.getY()), rim, 2);
            } else if (d <= 2.1 && level.getBlockState(p.setY(c.getY())).is(Blocks.GRASS_BLOCK)) {
                // One roll drives moss (above 0.7), cane (below 0.3) and fern or grass (below
                // 0.5), so a moss block never also gets a plant.
                float f = random.nextFloat();
                if (f > 0.7f) level.setBlock(p.setY(c.getY()), Blocks.MOSS_BLOCK.defaultBlockState(), 2);
                if (level.getBlockState(p.setY(c.getY() + 1)).isAir()) {
                    // This band only arrives here when the stone roll above missed, so cane grows
                    // right beside the water.
                    if (d <= 1.45 && f < 0.3f) {
                        // Sugar cane close to the rim.
                        int n = 2 + random.nextInt(2);
                        for (int y = 1; y <= n; y++)
                            level.setBlock(p.setY(c.getY() + y), Blocks.SUGAR_CANE.defaultBlockState(), 2);
                    } else if (f < 0.5f) {
                        // Outside the cane band, or in it with f from 0.3 to 0.5, a single fern or
                        // short grass is placed.
                        level.setBlock(p.setY(c.getY() + 1),
                                (random.nextBoolean() ? Blocks.FERN : Blocks.SHORT_GRASS).defaultBlockState(), 2);
                    }
                }
            }
        }
        return true;
    }
}
