package com.melberel.jjk.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * A roadside shrine: a stepping-stone path through a small vermilion torii between two stone
 * lanterns, up to a weathered stone plinth with an offering chest and a little gabled hokora
 * holding a candle and a sealing talisman.
 */
public class ShrinePiece extends JPiece {

    /**
     * Loot table for the offering chest in front of the hokora.
     */
    static final ResourceKey<LootTable> LOOT = loot("chests/shrine_offering");

    /**
     * The path, torii and hokora are centred on local x = 4; the plinth runs z 6..10 with the
     * hokora walls at z 8..10, and the roof overhangs to z 7..11.
     */
    private static final int CX = 4, PZ0 = 6, PZ1 = 10, HZ0 = 8;

    /**
     * The size is the shrine's catalogue row. It is 9 wide so x 0..8 centres on CX, and 12 long so
     * the roof overhang reaches z 11. It is 1 deep for the plinth's footing at y -1.
     */
    public ShrinePiece(int x, int y, int z, Direction facing, long seed) {
        super(WorldSetup.SHRINE_PIECE.get(), x, y, z, facing,
                SiteKind.SHRINE.width, SiteKind.SHRINE.height, SiteKind.SHRINE.length, SiteKind.SHRINE.depth, seed);
    }

    public ShrinePiece(CompoundTag tag) {
        super(WorldSetup.SHRINE_PIECE.get(), tag);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource unused, BoundingBox bb, ChunkPos chunkPos, BlockPos pivot) {
        // Every choice below comes from the position hash of the stored seed, so each chunk that
        // draws this piece builds the same shrine. The ground goes first so the torii and the
        // lanterns stand on it, and the hokora last so its plinth covers any weeds in its way.
        path(level, bb);
        torii(level, bb);
        // The lanterns stand at x 1 and 7, three blocks either side of the path's centre and just
        // outside the torii posts at x 2 and 6.
        lantern(level, bb, 1, 4);
        lantern(level, bb, width - 2, 4);
        hokora(level, bb);
    }

    private BlockState weathered(int x, int y, int z) {
        // 30% mossy, 15% cracked, the rest plain stone bricks.
        int h = hash(x, y, z) % 100;
        return (h < 30 ? Blocks.MOSSY_STONE_BRICKS : h < 45 ? Blocks.CRACKED_STONE_BRICKS
                                                            : Blocks.STONE_BRICKS).defaultBlockState();
    }

    /** Stepping stones from the road to the plinth step, a gravel verge, moss and weeds around. */
    private void path(WorldGenLevel level, BoundingBox bb) {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                // The same hash picks the ground: below 15 moss, 15..29 coarse dirt or mossy
                // cobblestone, and above that the terrain is left as it is.
                int h = hash(x, 0, z) % 100;
                // The walk is the three columns x 3..5 from the road up to z 5, just in front of
                // the plinth; its stones land at z 0, 2 and 4.
                boolean walk = z < PZ0 && Math.abs(x - CX) <= 1;
                if (walk) {
                    // The centre row gets the stones, one every other block; the edges and the
                    // gaps between stones are gravel.
                    set(level, bb, x, 0, z, x == CX && z % 2 == 0
                            ? (h < 40 ? Blocks.POLISHED_ANDESITE : Blocks.SMOOTH_STONE)
                            : Blocks.GRAVEL);
                    set(level, bb, x, 1, z, AIR);
                    continue;
                }
                // Around the path the pad keeps its own ground, with patches of moss and dirt.
                if (h < 15) set(level, bb, x, 0, z, Blocks.MOSS_BLOCK);
                else if (h < 25) set(level, bb, x, 0, z, Blocks.COARSE_DIRT);
                else if (h < 30) set(level, bb, x, 0, z, Blocks.MOSSY_COBBLESTONE);
                // Weeds only where nothing stands yet, so they never replace the build.
                if (roll(x, 1, z, 14) && get(level, bb, x, 1, z).isAir()) {
                    set(level, bb, x, 1, z, h % 3 == 0 ? Blocks.FERN : Blocks.SHORT_GRASS);
                }
            }
        }
    }

    /** A small vermilion torii over the path at z 1: two posts, a tie beam and a dark lintel. */
    private void torii(WorldGenLevel level, BoundingBox bb) {
        BlockState red = Blocks.CONCRETE.red().defaultBlockState();
        int z = 1;
        // The posts at x 2 and 6 flank the three-wide walk, each on a stone brick footing set into
        // the pad ground.
        for (int x : new int[]{CX - 2, CX + 2}) {
            set(level, bb, x, 0, z, Blocks.STONE_BRICKS);
            // The posts run y 1..4, so the lintel at y 5 rests on their tops and the tie beam at y
            // 3 meets them below it.
            for (int y = 1; y <= 4; y++) set(level, bb, x, y, z, red);
        }
        // The tie beam runs between the posts one below the lintel.
        fill(level, bb, CX - 1, 3, z, CX + 1, 3, z, red);
        // The lintel overhangs the posts by one block, its ends raised on top slabs.
        fill(level, bb, CX - 2, 5, z, CX + 2, 5, z, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        set(level, bb, CX - 3, 5, z, slab(Blocks.DARK_OAK_SLAB, SlabType.TOP));
        set(level, bb, CX + 3, 5, z, slab(Blocks.DARK_OAK_SLAB, SlabType.TOP));
    }

    /** A stone lantern beside the path: a weathered base, a post, the light and a slab cap. */
    private void lantern(WorldGenLevel level, BoundingBox bb, int x, int z) {
        set(level, bb, x, 0, z, Blocks.STONE_BRICKS);
        set(level, bb, x, 1, z, weathered(x, 1, z));
        set(level, bb, x, 2, z, roll(x, 2, z, 40) ? Blocks.MOSSY_STONE_BRICK_WALL : Blocks.STONE_BRICK_WALL);
        set(level, bb, x, 3, z, Blocks.LANTERN);
        set(level, bb, x, 4, z, slab(Blocks.STONE_BRICK_SLAB, SlabType.BOTTOM));
    }

    /**
     * The plinth with its front step and offering chest, and the hokora on it: plank walls on
     * corner posts, open at the front, a candle and a talisman inside, under a gabled roof.
     */
    private void hokora(WorldGenLevel level, BoundingBox bb) {
        // Plinth, on a cobbled footing down to the ground below the pad.
        for (int x = CX - 2; x <= CX + 2; x++) {
            // The plinth covers x 2..6 and z 6..10, the row at z 5 being the step in front of it.
            for (int z = PZ0; z <= PZ1; z++) {
                set(level, bb, x, 0, z, Blocks.COBBLESTONE);
                foundation(level, bb, x, -1, z, Blocks.COBBLESTONE.defaultBlockState());
                set(level, bb, x, 1, z, weathered(x, 1, z));
                // This is cleared before anything else in the hokora, so the walls, chest, candle
                // and roof set after it are all that stand on the plinth.
                for (int y = 2; y <= 6; y++) set(level, bb, x, y, z, AIR);
            }
        }
        // The step up from the path; a stair faces the way it climbs, here into the site.
        for (int x = CX - 1; x <= CX + 1; x++) {
            set(level, bb, x, 1, PZ0 - 1, stair(Blocks.STONE_BRICK_STAIRS, FWD, Half.BOTTOM));
        }
        // The offering chest faces the road; potted flowers stand at the plinth's front corners.
        chest(level, bb, CX, 2, PZ0 + 1, BACK, LOOT);
        set(level, bb, CX - 2, 2, PZ0, Blocks.POTTED_RED_TULIP);
        set(level, bb, CX + 2, 2, PZ0, Blocks.POTTED_WHITE_TULIP);

        // Walls: stripped dark oak corner posts, dark oak planks between, the front left open.
        for (int x = CX - 1; x <= CX + 1; x++) {
            // The walls span x 3..5 and z 8..10, with posts at the corners (3, 8), (5, 8), (3, 10)
            // and (5, 10). Planks fill (3, 9), (5, 9) and (4, 10).
            for (int z = HZ0; z <= PZ1; z++) {
                boolean side = x != CX;
                boolean back = z == PZ1;
                // Skipping x 4 at z 8 and 9 leaves the front doorway and the inside cell that
                // holds the candle, talisman and cobweb.
                if (!side && !back) continue;   // the shrine's inside and its open front
                boolean post = side && (z == HZ0 || back);
                // The walls stop at y 4 so the roof course at y 5 sits right on them.
                for (int y = 2; y <= 4; y++) {
                    set(level, bb, x, y, z, post ? log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.Y)
                                                 : Blocks.DARK_OAK_PLANKS.defaultBlockState());
                }
            }
        }
        // Inside: a lit candle on the plinth, the talisman on the back wall above it, and now
        // and then a cobweb under the roof.
        set(level, bb, CX, 2, PZ1 - 1, Blocks.CANDLE.defaultBlockState()
                .setValue(BlockStateProperties.CANDLES, 2).setValue(BlockStateProperties.LIT, true));
        set(level, bb, CX, 3, PZ1 - 1, OfudaBlock.onWall(BACK));   // sealed, facing the road
        // At y 4 the cobweb takes the last free block under the roof planks.
        if (roll(CX, 4, PZ1 - 1, 35)) set(level, bb, CX, 4, PZ1 - 1, Blocks.COBWEB);

        // Gabled roof along z with a one-block overhang front and back: stairs rising from the
        // eaves on both sides, a plank course under the ridge and a slab ridge on top.
        for (int z = HZ0 - 1; z <= PZ1 + 1; z++) {
            set(level, bb, CX - 2, 5, z, stair(Blocks.DARK_OAK_STAIRS, RIGHT, Half.BOTTOM));
            set(level, bb, CX + 2, 5, z, stair(Blocks.DARK_OAK_STAIRS, LEFT, Half.BOTTOM));
            // The plank course x 3..5 at y 5 lies between the eave stairs at x 2 and 6. The ridge
            // slab at y 6 is the piece's top row, height 7. The front overhang at z 7 shelters the
            // chest.
            fill(level, bb, CX - 1, 5, z, CX + 1, 5, z, Blocks.DARK_OAK_PLANKS.defaultBlockState());
            set(level, bb, CX - 1, 6, z, stair(Blocks.DARK_OAK_STAIRS, RIGHT, Half.BOTTOM));
            set(level, bb, CX + 1, 6, z, stair(Blocks.DARK_OAK_STAIRS, LEFT, Half.BOTTOM));
            set(level, bb, CX, 6, z, slab(Blocks.DARK_OAK_SLAB, SlabType.BOTTOM));
        }
    }
}
