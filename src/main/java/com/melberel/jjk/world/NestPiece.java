/*
 * Builds the Curse Nest piece: a blighted disc of ground, an ellipsoid hollow dug beneath it with
 * a ramp, chest and lights, a leaning dead tree with branches and roots, and several curse spawns.
 * Positions are local to the piece, laid out around the trunk column (CENTER, CENTER) and written
 * through the inherited get, set, fill and worldPos helpers. postProcess runs the stages in a
 * fixed order from one random stream reseeded from the stored seed, while soil and decoration
 * picks come from hash and roll on each position.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.sorcerer.Grade;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

/** The Curse Nest: a blighted dead tree over a hollow that holds a chest and the nest's curse. */
public class NestPiece extends JPiece {

    /**
     * The loot table for the chest placed in the hollow.
     */
    static final ResourceKey<LootTable> LOOT = loot("chests/curse_nest");

    public NestPiece(int x, int y, int z, Direction facing, long seed) {
        super(WorldSetup.NEST_PIECE.get(), x, y, z, facing,
                SiteKind.NEST.width, SiteKind.NEST.height, SiteKind.NEST.length, SiteKind.NEST.depth, seed);
    }

    public NestPiece(CompoundTag tag) {
        super(WorldSetup.NEST_PIECE.get(), tag);
    }

    /**
     * The local x and z of the trunk axis, which the blight disc, hollow, ramp and roots are laid
     * out around.
     */
    private static final int CENTER = 10;

    /** Centre of the hollow beneath the tree, in world coordinates. */
    public BlockPos hollowCenter() {
        // Local (10, -5, 11) lies in carved air: its ellipsoid value is 0 + 0.014 + 0.148 = 0.16,
        // under the carving limit of 1.
        return worldPos(CENTER, -5, CENTER + 1);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource ignored, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        // Reseeding on each call, instead of using the chunk's random, keeps tree height, lean,
        // branches and curses identical in every chunk the piece spans, so the parts join up.
        RandomSource r = RandomSource.create(seed);
        // The order matters: the roots overwrite the blight ground, and the ring curses test for
        // air only once the tree stands.
        blight(level, box);
        hollow(level, box, r);
        tree(level, box, r);
        // The nest curse sits inside the hollow; local (12, -4, 10) scores about 0.24.
        curse(level, box, CENTER + 2, -4, CENTER, SpiritKind.NEST_CURSE, r);
        // Two to four minor curses go on a radius-5 ring at y = 1, skipped where the cell is
        // filled. Angle 0 gives (15, 1, 10).
        int small = 2 + r.nextInt(3);
        for (int i = 0; i < small; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            int sx = CENTER + (int) Math.round(Math.cos(a) * 5), sz = CENTER + (int) Math.round(Math.sin(a) * 5);
            if (get(level, box, sx, 1, sz).isAir()) {
                curse(level, box, sx, 1, sz, curseOf(r, Grade.GRADE_4), r);
            }
        }
        if (r.nextInt(3) == 0) {
            curse(level, box, 5, 1, CENTER + 4, curseOf(r, Grade.GRADE_3), r);
        }
    }

    private void blight(WorldGenLevel level, BoundingBox box) {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                double d = Math.sqrt((x - CENTER) * (x - CENTER) + (z - CENTER) * (z - CENTER));
                if (d > 10) continue;
                int h = hash(x, 0, z) % 100;
                // The cover thins toward the rim. A column is kept when h <= 100 - 7d, which
                // passes every h at d = 0 and only h <= 65 at d = 5.
                if (h > 100 - d * 7) continue;

                // Reuses h, so one value picks both coverage and soil; h = 42 gives 42 % 5 = 2,
                // coarse dirt.
                Block b = switch (h % 5) {
                    case 0 -> Blocks.SOUL_SOIL;
                    case 1 -> Blocks.PODZOL;
                    case 2 -> Blocks.COARSE_DIRT;
                    case 3 -> Blocks.ROOTED_DIRT;
                    default -> Blocks.MUD;
                };
                set(level, box, x, 0, z, b);
                // Decorates only over air or vegetation; picking AIR there clears the vegetation.
                if (get(level, box, x, 1, z).isAir() || Ground.isVegetation(get(level, box, x, 1, z))) {
                    int p = hash(x, 1, z) % 100;
                    BlockState top = p < 6 ? Blocks.DEAD_BUSH.defaultBlockState()
                            : p < 9 ? Blocks.WITHER_ROSE.defaultBlockState()
                            : p < 12 ? Blocks.BROWN_MUSHROOM.defaultBlockState()
                            : p < 14 ? Blocks.COBWEB.defaultBlockState()
                            : p < 16 ? Blocks.BONE_BLOCK.defaultBlockState()
                            .setValue(BlockStateProperties.AXIS, p % 2 == 0 ? Direction.Axis.X : Direction.Axis.Z)
                            : p < 30 ? Blocks.LEAF_LITTER.defaultBlockState()
                            : AIR;
                    // These three plants are dropped again on mud or soul soil.
                    if ((top.is(Blocks.DEAD_BUSH) || top.is(Blocks.WITHER_ROSE) || top.is(Blocks.BROWN_MUSHROOM))
                            && (b == Blocks.MUD || b == Blocks.SOUL_SOIL)) {
                        top = AIR;
                    }
                    set(level, box, x, 1, z, top);
                }
            }
        }
    }

    private void tree(WorldGenLevel level, BoundingBox box, RandomSource r) {
        BlockState bark = log(Blocks.DARK_OAK_LOG, Direction.Axis.Y);
        BlockState vein = log(Blocks.CRIMSON_HYPHAE, Direction.Axis.Y);

        // The height is 14-17, and lx and lz lean the trunk by up to 0.175 per block, so at y = 17
        // the top drifts at most round(2.975) = 3 blocks.
        int topY = 14 + r.nextInt(4);
        double lx = (r.nextDouble() - 0.5) * 0.35, lz = (r.nextDouble() - 0.5) * 0.35;
        for (int y = 0; y <= topY; y++) {
            // Both non-zero arms give 1, so y 0-8 use radius 1 and higher layers a single column.
            int rad = y < 4 ? 1 : y < 9 ? 1 : 0;
            int ox = (int) Math.round(lx * y), oz = (int) Math.round(lz * y);
            for (int dx = -rad; dx <= rad; dx++) {
                for (int dz = -rad; dz <= rad; dz++) {
                    // From y = 4, dropping cells with dx or dz of 1 shrinks the 3x3 to the 2x2 at
                    // dx, dz in {-1, 0}.
                    if (y >= 4 && rad == 1 && (dx == 1 || dz == 1)) continue;
                    if (y >= 2 && rad == 1 && y < 4 && Math.abs(dx) == 1 && Math.abs(dz) == 1 && hash(dx, y, dz) % 2 == 0) continue;
                    int x = CENTER + dx + ox, z = CENTER + dz + oz;
                    set(level, box, x, y, z, roll(x, y, z, 18) ? vein : bark);
                }
            }
        }

        int branches = 5 + r.nextInt(3);
        for (int i = 0; i < branches; i++) {
            double a = Math.PI * 2 * i / branches + r.nextDouble() * 0.6;
            // Start heights run from 7 to topY - 2; max keeps nextInt's bound positive.
            int y0 = 7 + r.nextInt(Math.max(1, topY - 8));
            int len = 4 + r.nextInt(4);
            double x = CENTER + lx * y0, y = y0, z = CENTER + lz * y0;
            // Each step moves one block along the heading, rises 0.5-0.9 and turns up to 0.35 rad
            // either way.
            for (int s = 0; s < len; s++) {
                x += Math.cos(a);
                z += Math.sin(a);
                y += 0.5 + r.nextDouble() * 0.4;
                a += (r.nextDouble() - 0.5) * 0.7;
                // Adding 0.5 before floor rounds to the nearest block, and the log axis follows
                // the heading's larger horizontal part.
                int bx = Mth.floor(x + 0.5), by = Mth.floor(y), bz = Mth.floor(z + 0.5);
                Direction.Axis axis = Math.abs(Math.cos(a)) > Math.abs(Math.sin(a)) ? Direction.Axis.X : Direction.Axis.Z;
                set(level, box, bx, by, bz, log(roll(bx, by, bz, 15) ? Blocks.CRIMSON_HYPHAE : Blocks.DARK_OAK_LOG, axis));

                // Decoration goes at the midpoint and the tip; with len = 4 that is steps 2 and 3.
                if (s == len - 1 || s == len / 2) {
                    int kind = hash(bx, by, bz) % 4;
                    if (kind == 0) {
                        // Kind 0 hangs 2 + hash % 3 chains with a soul lantern under the last.
                        // Kinds 1 and 2 hang two-block moss or vines, and kind 3 sets one
                        // persistent leaf above so it does not decay.
                        int n = 2 + hash(bx, 1, bz) % 3;
                        for (int k = 1; k <= n; k++) set(level, box, bx, by - k, bz, Blocks.IRON_CHAIN);
                        set(level, box, bx, by - n - 1, bz, Blocks.SOUL_LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
                    } else if (kind == 1) {
                        set(level, box, bx, by - 1, bz, Blocks.PALE_HANGING_MOSS.defaultBlockState().setValue(BlockStateProperties.TIP, false));
                        set(level, box, bx, by - 2, bz, Blocks.PALE_HANGING_MOSS);
                    } else if (kind == 2) {
                        set(level, box, bx, by - 1, bz, Blocks.WEEPING_VINES_PLANT);
                        set(level, box, bx, by - 2, bz, Blocks.WEEPING_VINES);
                    } else set(level, box, bx, by + 1, bz, Blocks.PALE_OAK_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true));
                }
            }
        }

        // Six root spokes, offset 0.3 rad, run from radius 2 to 5. Logs sit at y = 1 over rooted
        // dirt near the trunk, and mangrove roots lie at ground level further out.
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * 2 * i / 6.0 + 0.3;
            for (int s = 2; s <= 5; s++) {
                int x = CENTER + (int) Math.round(Math.cos(a) * s), z = CENTER + (int) Math.round(Math.sin(a) * s);
                // This keeps the ramp corridor clear: the spoke at about 4.49 rad puts s = 2 at
                // (10, 8), which is skipped.
                if (z < CENTER && Math.abs(x - CENTER) <= 1) continue;
                int y = s <= 3 ? 1 : 0;
                set(level, box, x, y, z, s <= 3 ? log(Blocks.DARK_OAK_LOG, Math.abs(Math.cos(a)) > 0.7 ? Direction.Axis.X : Direction.Axis.Z)
                        : Blocks.MANGROVE_ROOTS.defaultBlockState());
                if (y == 1) set(level, box, x, 0, z, Blocks.ROOTED_DIRT);
            }
        }
    }

    /**
     * The ellipsoid is centred on (10, -4, 10.5) with radii 4.2, 4.2 and 2.6, and the loop bounds
     * enclose its shell.
     */
    private void hollow(WorldGenLevel level, BoundingBox box, RandomSource r) {
        for (int x = 5; x <= 15; x++) {
            for (int z = 6; z <= 15; z++) {
                for (int y = -7; y <= -1; y++) {
                    double e = Math.pow((x - CENTER) / 4.2, 2)
                            + Math.pow((z - CENTER - 0.5) / 4.2, 2)
                            + Math.pow((y + 4) / 2.6, 2);
                    // Values up to 1 become air and values from 1 to 1.35 become a shell of mixed
                    // soils; (10, -7, 10) scores 1.345 and turns to shell.
                    if (e > 1.35) continue;
                    if (e > 1.0) {
                        int h = hash(x, y, z) % 100;
                        set(level, box, x, y, z, h < 35 ? Blocks.MUD
                                : h < 60 ? Blocks.ROOTED_DIRT
                                : h < 75 ? Blocks.SOUL_SOIL
                                : h < 85 ? Blocks.BONE_BLOCK : Blocks.NETHER_WART_BLOCK);
                    } else {
                        set(level, box, x, y, z, AIR);
                    }
                }
            }
        }

        for (int x = 6; x <= 14; x++) {
            for (int z = 7; z <= 14; z++) {
                BlockState below = get(level, box, x, -7, z);
                // Floor dressing goes only where y = -6 is air over a non-air block at y = -7.
                if (get(level, box, x, -6, z).isAir() && !below.isAir()) {
                    if (roll(x, -6, z, 20)) set(level, box, x, -6, z, Blocks.COBWEB);
                    else if (roll(x, -6, z, 10)) set(level, box, x, -6, z, Blocks.CRIMSON_ROOTS);
                }
            }
        }

        // z and y step together, so the three-wide ramp drops from (z 4, y 0) to (z 9, y -5) into
        // the hollow, with three air cells cleared above each step.
        for (int z = 4, y = 0; z <= 9; z++, y--) {
            for (int x = CENTER - 1; x <= CENTER + 1; x++) {
                set(level, box, x, y, z, Blocks.PACKED_MUD);
                fill(level, box, x, y + 1, z, x, y + 3, z, AIR);
                // The middle column is overwritten with stairs facing BACK.
                if (x == CENTER) set(level, box, x, y, z, Blocks.MUD_BRICK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
            }
            set(level, box, CENTER - 2, y + 1, z, Blocks.ROOTED_DIRT);
            set(level, box, CENTER + 2, y + 1, z, Blocks.ROOTED_DIRT);
        }

        // Three shroomlights at y = -6, each capped with nether wart and ringed by it where
        // roll(..., 70) passes.
        int[][] pods = {{7, CENTER + 2}, {13, CENTER + 3}, {8, CENTER - 1}};
        for (int[] p : pods) {
            set(level, box, p[0], -6, p[1], Blocks.SHROOMLIGHT);
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (roll(p[0] + d.getStepX(), -6, p[1] + d.getStepZ(), 70))
                    set(level, box, p[0] + d.getStepX(), -6, p[1] + d.getStepZ(), Blocks.NETHER_WART_BLOCK);
            }
            set(level, box, p[0], -5, p[1], Blocks.NETHER_WART_BLOCK);
        }

        // The skull gets one of 16 rotations, and the lantern at (10, -2, 10) hangs just under the
        // shell cell at y = -1.
        chest(level, box, CENTER + 1, -6, CENTER + 4, BACK, LOOT);
        set(level, box, CENTER - 1, -6, CENTER + 4, Blocks.SKELETON_SKULL.defaultBlockState().setValue(BlockStateProperties.ROTATION_16, r.nextInt(16)));
        set(level, box, CENTER, -2, CENTER, Blocks.SOUL_LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
    }
}
