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

/** Rice paddies: a grid of water plots (2..3 across, 1..2 down) with grass
 *  bunds between them and a dirt path along one outer edge, set into fairly
 *  flat grass or dirt ground. */
public record PaddyFeature() implements Feature {
    public static final MapCodec<PaddyFeature> CODEC = MapCodec.unit(new PaddyFeature());

    public MapCodec<PaddyFeature> codec() {
        return CODEC;
    }

    private static int ground(WorldGenLevel level, int x, int z) {
        return level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // nx is 2 or 3 plots across, and nz is 1 or 2 plots down.
        int nx = 2 + random.nextInt(2); // across
        int nz = 1 + random.nextInt(2); // down
        int pw = 5 + random.nextInt(2); // plot width
        int pl = 4 + random.nextInt(2);
        // Each plot plus one bund is repeated, with one closing bund added; for example, 2 plots
        // of width 5 give a width of 2*6+1 = 13.
        int w = nx * (pw + 1) + 1;
        int l = nz * (pl + 1) + 1;

        // This centres the field on the origin.
        int x0 = origin.getX() - w / 2;
        int z0 = origin.getZ() - l / 2;

        // Flat field only.
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int x = 0; x < w; x++) for (int z = 0; z < l; z++) {
            int y = ground(level, x0 + x, z0 + z);
            BlockState s = level.getBlockState(new BlockPos(x0 + x, y, z0 + z));
            // Any surface that is not grass or dirt rejects the whole field before any block is
            // written.
            if (!s.is(Blocks.GRASS_BLOCK) && !s.is(Blocks.DIRT)) return false;
            lo = Math.min(lo, y);
            hi = Math.max(hi, y);
        }
        // The surface heights across the whole field may differ by at most 4.
        if (hi - lo > 4) return false;

        // Plot water level: each plot takes the LOWEST natural ground found
        // anywhere on it, including its bund ring.
        int[][] lvl = new int[nx][nz];
        for (int i = 0; i < nx; i++) for (int j = 0; j < nz; j++) {
            int m = Integer.MAX_VALUE;
            // This spans the plot together with both bund rows, so neighbouring plots share a ring
            // line when taking their minimum.
            for (int x = 0; x <= pw + 1; x++) for (int z = 0; z <= pl + 1; z++)
                m = Math.min(m, ground(level, x0 + i * (pw + 1) + x, z0 + j * (pl + 1) + z));
            lvl[i][j] = m;
        }

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int pathSide = random.nextInt(2);
        for (int x = 0; x < w; x++) for (int z = 0; z < l; z++) {
            // For x = 0 this gives (-1)/6 = 0 because Java division truncates toward zero, so the
            // outer bund maps to plot 0; min caps the far edge at the last plot.
            int i = Math.min(nx - 1, (x - 1) / (pw + 1));
            int j = Math.min(nz - 1, (z - 1) / (pl + 1));
            // Bunds form a grid around all plots and sit one block above the
            // higher of the two plots they separate.
            boolean bund = x % (pw + 1) == 0 || z % (pl + 1) == 0;
            int y;
            if (bund) {
                // Plot indices on either side of a bund line are clamped, so the outer bunds
                // compare a plot with itself.
                int a = lvl[Math.max(0, Math.min(nx - 1, (x - 1) / (pw + 1)))][
                        Math.max(0, Math.min(nz - 1, (z - 1) / (pl + 1)))];
                int b = lvl[Math.max(0, Math.min(nx - 1, x / (pw + 1)))][
                        Math.max(0, Math.min(nz - 1, z / (pl + 1)))];
                y = Math.max(a, b) + 1;
            } else {
                y = lvl[i][j];
            }

            int gx = x0 + x, gz = z0 + z;
            int top = ground(level, gx, gz);
            // Dirt fills from two below the lower of the natural and target heights up to the
            // target, which leaves no gaps under a lowered or raised column.
            for (int yy = Math.min(top, y) - 2; yy < y; yy++)
                level.setBlock(p.set(gx, yy, gz), Blocks.DIRT.defaultBlockState(), 2);
            // This clears everything above the target up to two above the higher of the two
            // heights, which removes old terrain and plants.
            for (int yy = y + 1; yy <= Math.max(top, y) + 2; yy++)
                level.setBlock(p.set(gx, yy, gz), Blocks.AIR.defaultBlockState(), 2);

            if (bund) {
                // The path runs along either the z = 0 edge or the x = 0 edge, depending on
                // pathSide.
                boolean path = pathSide == 0 ? z == 0 : x == 0;
                level.setBlock(p.set(gx, y, gz),
                        (path ? Blocks.DIRT_PATH : Blocks.GRASS_BLOCK).defaultBlockState(), 2);
            } else {
                level.setBlock(p.set(gx, y - 1, gz), Blocks.MUD.defaultBlockState(), 2);
                // Rice on odd columns, mostly planted; the rest stays water.
                boolean rice = x % 2 == 1 && z % (pl + 1) != 0 && random.nextFloat() < 0.8;
                level.setBlock(p.set(gx, y, gz),
                        (rice ? Blocks.SEAGRASS : Blocks.WATER).defaultBlockState(), 2);
            }
        }
        return true;
    }
}
