/*
 * Generates a ginkgo tree for world generation in one of three sizes, with the size read from a
 * codec field. place first checks that a sapling could survive at the origin and that there is
 * headroom. It then records the trunk in a Plan and gives up if any trunk cell is blocked, then
 * adds the root flare and main limbs for size 2, side twigs and a top tuft. Every shape is
 * collected in the Plan's log map and leaf set before any block is set, so an early return leaves
 * the world untouched; only then are unplaceable logs dropped, leaf distances computed and blocks
 * written.
 */
package com.melberel.jjk.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;

/** Procedural ginkgo tree in three sizes (0-2). Size 2 is an old tree with a
 *  2x2 lower trunk, a root flare and large main limbs; all sizes get side
 *  twigs with leaf clumps and a leaf tuft on top. */
public record GinkgoTreeFeature(int size)
        implements Feature {

    /**
     * Decoding rejects sizes outside 0 to 2. A record built directly is not checked, and any other
     * size takes the size-2 heights and lengths without being treated as old.
     */
    public static final MapCodec<GinkgoTreeFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(0, 2).fieldOf("size").forGetter(GinkgoTreeFeature::size)
    ).apply(i, GinkgoTreeFeature::new));

    public MapCodec<GinkgoTreeFeature> codec() {
        return CODEC;
    }

    /**
     * Collects the tree's blocks before placement so that checks and leaf distances can run over
     * the whole shape first.
     */
    private static final class Plan {
        /**
         * Insertion order is kept, so writes and the search seeds follow the order in which parts
         * were planned.
         */
        final Map<BlockPos, BlockState> logs = new LinkedHashMap<>();
        final Set<BlockPos> leaves = new LinkedHashSet<>();
        /**
         * Shared with place, so every clump call uses up random numbers and changes the values
         * that later branches draw.
         */
        final RandomSource r;

        Plan(RandomSource r) {
            this.r = r;
        }

        void log(BlockPos p, Direction.Axis axis) {
            logs.put(p, GinkgoWood.LOG.get().defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, axis));
            // Wood wins over leaves whichever was planned first: a later log removes the leaf
            // here, and clump skips cells that are already logs. A repeated log at a cell replaces
            // its axis.
            this.leaves.remove(p);
        }

        /** Directional branch: log cells along a line, all with the axis
         * closest to the branch direction.
         * @return the branch tip. */
        double[] branch(double x, double y, double z, double dx, double dy, double dz, double len) {
            // Normalising makes len a path length. For a side twig (cos, 0.6, sin) the norm is
            // about 1.166, so dy becomes about 0.51, below 0.75, and the logs lie along X or Z.
            double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= n;
            dy /= n;
            dz /= n;
            Direction.Axis axis = Math.abs(dy) > 0.75 ? Direction.Axis.Y
                    : (Math.abs(dx) > Math.abs(dz) ? Direction.Axis.X : Direction.Axis.Z);
            // Samples every half block, so one cell can be hit twice and is simply overwritten. A
            // len below 0.5 places no logs but still returns a tip.
            for (double t = 0.5; t <= len; t += 0.5) {
                log(BlockPos.containing(x + dx * t, y + dy * t, z + dz * t), axis);
            }
            return new double[]{x + dx * len, y + dy * len, z + dz * len};
        }

        void clump(double cx, double cy, double cz, double rad) {
            int ri = Mth.ceil(rad);
            for (int x = -ri; x <= ri; x++) {
                for (int y = -ri; y <= ri; y++) {
                    for (int z = -ri; z <= ri; z++) {
                        // An ellipsoid flattened vertically, with a vertical radius of about
                        // 0.67·rad. For rad 2.6, the cell two above the centre gives 4/3.04 ≈ 1.32
                        // and is left out, while the cell one above gives about 0.33 and is kept.
                        double d = (x * x + z * z) / (rad * rad) + y * y / (rad * rad * 0.45);
                        if (d > 1.0) {
                            continue;
                        }
                        // Outer cells are dropped 28% of the time, which gives the clump a ragged
                        // edge.
                        if (d > 0.55 && r.nextFloat() < 0.28) {
                            continue;
                        }
                        BlockPos cell = BlockPos.containing(cx + x, cy + y, cz + z);
                        // Never grow leaves through wood.
                        if (logs.containsKey(cell)) {
                            continue;
                        }
                        this.leaves.add(cell);
                    }
                }
            }
        }
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource r, BlockPos pos) {
        // Every return false happens before any setBlock, so a rejected spot is left unchanged.
        if (!GinkgoWood.SAPLING.get().defaultBlockState().canSurvive(level, pos)) {
            return false;
        }
        final boolean old = size == 2;

        // Heights are 9–12 for size 0, 12–16 for size 1 and 16–20 otherwise.
        final int height = switch (size) {
            case 0 -> 9 + r.nextInt(4);
            case 1 -> 12 + r.nextInt(5);
            default -> 16 + r.nextInt(5);
        };
        if (pos.getY() + height + 5 > level.getMaxY()) {
            return false;
        }

        final Plan plan = new Plan(r);
        // Trunk centre: old trees have a 2x2 lower trunk.
        final double cx = pos.getX() + (old ? 1.0 : 0.5);
        final double cz = pos.getZ() + (old ? 1.0 : 0.5);
        // The 2x2 part covers the lower 55% of the trunk; for height 16 that is 8 layers.
        final int thick = old ? (int) (height * 0.55) : 0;

        for (int y = 0; y < height; y++) {
            plan.log(pos.above(y), Direction.Axis.Y);
            if (y < thick) {
                for (BlockPos p : new BlockPos[]{
                        pos.offset(1, y, 0), pos.offset(0, y, 1), pos.offset(1, y, 1)}) {
                    plan.log(p, Direction.Axis.Y);
                }
            }
        }

        for (BlockPos p : plan.logs.keySet()) {
            // The origin is exempt, so the block standing at pos does not block the tree.
            if (!p.equals(pos) && !TreeFeature.validTreePos(level, p)) {
                return false;
            }
        }

        // Random starting azimuth for the branches.
        double dir = r.nextDouble() * Math.PI * 2.0;

        if (old) {
            // Root flare: random logs on the ring around the 2x2 trunk,
            // skipping the ring's corners.
            for (int rx = -1; rx <= 2; rx++) {
                for (int rz = -1; rz <= 2; rz++) {
                    // Of the 16 cells in the 4x4 square this skips the four trunk cells and the
                    // four corners, leaving eight edge cells.
                    if ((rx != -1 && rx != 2 && rz != -1 && rz != 2)
                            || ((rx == -1 || rx == 2) && (rz == -1 || rz == 2))) {
                        continue;
                    }
                    if (r.nextFloat() < 0.7) {
                        plan.log(pos.offset(rx, 0, rz), Direction.Axis.Y);
                    }
                    if (r.nextFloat() < 0.25) {
                        plan.log(pos.offset(rx, 1, rz), Direction.Axis.Y);
                    }
                }
            }
            int limbs = 4 + r.nextInt(3);
            for (int m = 0; m < limbs; m++) {
                // Main limbs spread up the trunk, each turned to a new azimuth.
                dir += 2.4 + r.nextGaussian() * 0.3;
                // Limb bases run from 70% of the thick part up to four below the top. For height
                // 16, thick 8 and four limbs they sit at 5.6, 7.2, 8.8 and 10.4 above pos.
                double my = pos.getY() + thick * 0.7
                        + (height - 4 - thick * 0.7) * m / limbs;
                // Higher limbs are shorter and, through 0.55 + m·0.12, steeper.
                double len = 6.5 + r.nextDouble() * 2.5 - m * 0.4;
                double[] tip = plan.branch(cx, my, cz, Math.cos(dir), 0.55 + m * 0.12,
                        Math.sin(dir), len);

                // Each limb splits into two twigs at its tip, each ending in
                // a leaf clump, plus a clump on the tip itself and small
                // clumps along the limb.
                for (int t = 0; t < 2; t++) {
                    double a = dir + (t == 0 ? -0.8 : 0.8) + r.nextGaussian() * 0.2;
                    double[] st = plan.branch(tip[0], tip[1], tip[2], Math.cos(a), 0.7,
                            Math.sin(a), 2.0 + r.nextDouble() * 1.5);
                    plan.clump(st[0], st[1] + 0.5, st[2], 2.3 + r.nextDouble() * 0.6);
                }
                plan.clump(tip[0], tip[1] + 1.0, tip[2], 2.6);
                for (double s = 3.0; s < len - 1.0; s += 2.5) {
                    // The height term is the rise of the normalised limb direction after path
                    // length s, while the horizontal offset is s along the azimuth.
                    plan.clump(cx + Math.cos(dir) * s,
                            my + (0.55 + m * 0.12) * s / Math.sqrt(1 + (0.55 + m * 0.12) * (0.55 + m * 0.12)) + 1.0,
                            cz + Math.sin(dir) * s, 1.4);
                }
                // Drop lines: short hanging logs below the lower limbs.
                if (m < 2 && r.nextFloat() < 0.75) {
                    // Hanging logs start one block under the point 40% along the limb and go 1 to
                    // 3 blocks down.
                    double s = len * 0.4;
                    BlockPos dropTo = BlockPos.containing(cx + Math.cos(dir) * s,
                            my + (0.55 + m * 0.12) * s / Math.sqrt(1 + (0.55 + m * 0.12) * (0.55 + m * 0.12)) - 1.0,
                            cz + Math.sin(dir) * s);
                    int drop = 1 + r.nextInt(3);
                    for (int d = 0; d < drop; d++) {
                        plan.log(dropTo.below(d), Direction.Axis.Y);
                    }
                }
            }
        }

        // Side twigs with round leaf clumps up the rest of the trunk,
        // shorter towards the top.
        double from = old ? thick + 2 : height * 0.30;
        double maxLen = switch (size) {
            case 0 -> 3.0;
            case 1 -> 4.2;
            default -> 3.5;
        };
        for (double y = from; y < height - 1; y += 1.4 + r.nextDouble()) {
            dir += 2.4 + r.nextGaussian() * 0.25;
            double frac = (y - from) / (height - from);
            // Length shrinks linearly with height. For size 1 at height 14, a twig at y 4.2 gets
            // 5.2–6.0, and one at y 12.5 gets about 1.6–2.4.
            double len = 1.0 + maxLen * (1.0 - frac) + r.nextDouble() * 0.8;
            double[] tip = plan.branch(cx, pos.getY() + y, cz, Math.cos(dir), 0.6,
                    Math.sin(dir), len);
            plan.clump(tip[0], tip[1] + 0.5, tip[2], 1.4 + len * 0.3);
        }
        // Leader tip.
        plan.clump(cx, pos.getY() + height - 0.5, cz, 1.9);
        plan.clump(cx, pos.getY() + height + 0.6, cz, 1.2);

        // Drop logs that can't be placed, then give each leaf its distance
        // to the nearest log, up to LeavesBlock's reach of 6.
        plan.logs.keySet().removeIf(p ->
                !p.equals(pos) && !TreeFeature.validTreePos(level, p)
                        && !level.getBlockState(p).is(GinkgoWood.LOG.get()));
        Map<BlockPos, Integer> dist = new HashMap<>();
        // A multi-source breadth-first search where every log is distance 0 and only planned leaf
        // cells are entered, so each leaf gets its shortest six-neighbour distance.
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(plan.logs.keySet());
        for (BlockPos seed : queue) {
            dist.put(seed, 0);
        }
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            int next = dist.get(p) + 1;
            // Leaves farther than 6 never get a distance, and the loop below skips them, so they
            // are not placed.
            if (next > 6) {
                continue;
            }
            for (Direction d : Direction.values()) {
                BlockPos adj = p.relative(d);
                if (plan.leaves.contains(adj) && !dist.containsKey(adj)) {
                    dist.put(adj, next);
                    queue.add(adj);
                }
            }
        }

        for (Map.Entry<BlockPos, BlockState> e : plan.logs.entrySet()) {
            // Flags 1, 2 and 16 notify neighbours and clients while skipping neighbour shape
            // updates.
            level.setBlock(e.getKey(), e.getValue(), 19);
        }
        BlockState leaf = GinkgoWood.LEAVES.get().defaultBlockState();
        for (BlockPos p : plan.leaves) {
            Integer d = dist.get(p);
            // Leaves are only set where validTreePos allows, so they do not replace blocks that
            // fail that check.
            if (d != null && TreeFeature.validTreePos(level, p)) {
                level.setBlock(p, leaf.setValue(LeavesBlock.DISTANCE, d), 19);
            }
        }

        // Turn grass under the trunk base into dirt.
        for (BlockPos log : plan.logs.keySet()) {
            // Only logs on the origin layer count, which covers the trunk base and any root flare
            // at ground level.
            if (log.getY() == pos.getY()
                    && level.getBlockState(log.below()).is(Blocks.GRASS_BLOCK)) {
                level.setBlock(log.below(), Blocks.DIRT.defaultBlockState(), 19);
            }
        }

        // Old trees: extend base logs down into open space, up to 3 blocks.
        if (old) {
            for (BlockPos log : plan.logs.keySet()) {
                if (log.getY() != pos.getY()) {
                    continue;
                }
                // Stops at the first cell that validTreePos rejects and copies the base log's
                // state, so the trunk reaches down over sloped ground.
                for (int d = 1; d <= 3 && TreeFeature.validTreePos(level, log.below(d)); d++) {
                    level.setBlock(log.below(d), plan.logs.get(log), 19);
                }
            }
        }
        return true;
    }
}
