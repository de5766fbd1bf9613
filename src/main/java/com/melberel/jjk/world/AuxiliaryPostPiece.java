package com.melberel.jjk.world;

import com.melberel.jjk.entity.npc.NpcKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * The auxiliary post site: an entry road, a parking lot with a car, a small
 * office with a notice board, street props, and a crew from {@link #roster}.
 */
public class AuxiliaryPostPiece extends SitePiece {

    static final ResourceKey<LootTable> LOOT = loot("chests/auxiliary_post");

    /** Named characters that may join the crew. */
    public static final NpcKind[] NAMED = {
            NpcKind.YUJI, NpcKind.MEGUMI, NpcKind.NOBARA,
            NpcKind.PANDA, NpcKind.INUMAKI, NpcKind.KIRARA};
    public static final int NAMED_CHANCE = 35;

    public AuxiliaryPostPiece(int x, int y, int z, Direction facing, long seed) {
        super(WorldSetup.AUX_POST_PIECE.get(), x, y, z, facing, SiteKind.AUX_POST, seed);
    }

    public AuxiliaryPostPiece(CompoundTag tag) {
        super(WorldSetup.AUX_POST_PIECE.get(), tag);
    }

    /** The seeded crew: one or two generics (each a grade 2 one time in three,
     *  else a grade 3), plus one of {@link #NAMED} at {@link #NAMED_CHANCE} percent. */
    public static List<NpcKind> roster(long seed) {
        // Uses a different seed mix from the rotation stream in postProcess, so the crew draw and
        // the facings come from separate sequences.
        RandomSource random = RandomSource.create(seed ^ 0xA0C5L);
        var out = new ArrayList<NpcKind>();
        // Either one or two generics.
        int count = 1 + random.nextInt(2);
        for (int i = 0; i < count; i++) out.add(random.nextInt(3) == 0 ? NpcKind.GRADE_2 : NpcKind.GRADE_3);
        // The named character is drawn after the generics, so when present it is always the last
        // entry in the list.
        if (random.nextInt(100) < NAMED_CHANCE) out.add(NAMED[random.nextInt(NAMED.length)]);
        return out;
    }

    // Office footprint: x 6–12, z 8–13.
    private static final int OX0 = 6, OX1 = 12, OZ0 = 8, OZ1 = 13;

    /**
     * Same cell as the first crew spot, inside the office just behind the door.
     */
    public BlockPos officeCenter() { return worldPos(9, 2, 10); }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures,
                            ChunkGenerator generator, RandomSource unused,
                            BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        // Order matters: the road clears the air above itself, the lot skips the office footprint,
        // and the office and props are placed over the ground laid before them.
        road(level, box);
        lot(level, box);
        office(level, box);

        // Parked car on the lot.
        car(level, box, 1, 7, 1, true, 5, Blocks.CONCRETE.black(),
                Blocks.CONCRETE_SLAB.black(), false);
        // Props come after the office, so their blocks replace anything placed earlier at the same
        // cells.
        props(level, box);

        // Veil posts at the four corners.
        for (int[] p : new int[][] {{0, 5}, {13, 5}, {0, 15}, {13, 15}})
            veilPost(level, box, p[0], p[1], 4);

        // The crew: generics take the spots in roster order, named ones stand
        // at the last spot.
        var who = roster(seed);
        // Spots 0 and 1 go to generics in roster order; a named character always uses spot 2.
        int[][] spots = {{9, 2, 10}, {3, 1, 11}, {7, 1, 5}};
        // The rotation stream is seeded from the site seed alone, so the facings repeat for the
        // same seed.
        RandomSource rotation = RandomSource.create(seed ^ 0x51DEL);
        // The roster has at most three entries, so every member gets a spot.
        for (int i = 0; i < who.size() && i < spots.length; i++) {
            // With the roster [GRADE_3, YUJI], the generic stands at spot 0 and Yuji at spot 2,
            // leaving spot 1 empty.
            int[] at = who.get(i).isGeneric() ? spots[i] : spots[2];
            npcAt(level, box, at[0], at[1], at[2], who.get(i), rotation, null, null);
        }
    }

    /** Entry road z 0–4: gray pavement with white lines and worn edges. */
    private void road(WorldGenLevel level, BoundingBox box) {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z <= 4; z++) {
                // The hash depends only on position, so the same seed always gives the same wear
                // pattern; h is taken mod 100 before the tests below.
                int h = hash(x, 0, z) % 100;
                BlockState b = h < 9 ? Blocks.CONCRETE_POWDER.gray().defaultBlockState() : GRAY;
                if (z == 2 && x % 4 < 2 && h % 9 != 0) b = WHITE; // lane dash
                if ((z == 0 || z == 4) && h % 11 != 0) b = WHITE; // street-side white strips
                // edge is 0 on the two outer columns and 1 on the next ones in, so wear is
                // heaviest at the ends of the road.
                int edge = Math.min(x, width - 1 - x);            // worn road ends
                if ((edge == 0 && h < 60) || (edge == 1 && h < 25))
                    b = h % 2 == 0 ? s(Blocks.GRAVEL) : s(Blocks.DIRT_PATH);
                set(level, box, x, 0, z, b);
                set(level, box, x, -1, z, Blocks.STONE);
                // Clears four blocks above the road so terrain cannot cover it.
                for (int y = 1; y <= 4; y++) set(level, box, x, y, z, AIR);
            }
            // Kerb along z 5.
            set(level, box, x, 0, 5, x % 3 == 0 ? s(Blocks.STONE_BRICKS)
                    : s(Blocks.POLISHED_ANDESITE));
        }
    }

    /** Lot ground: parking bays, the strip in front of the office, and the yard. */
    private void lot(WorldGenLevel level, BoundingBox box) {
        // Parking bays (x 0–5, z 6–10) with a white line at x 0.
        for (int x = 0; x <= 5; x++) {
            for (int z = 6; z <= 10; z++) {
                // The white line runs along x 0; every other bay block is andesite one time in
                // nine, else gray.
                BlockState b = (x == 0 && z <= 10) ? WHITE
                        : hash(x, 1, z) % 9 == 0 ? s(Blocks.ANDESITE) : GRAY;
                set(level, box, x, 0, z, b);
            }
        }
        // The strip runs one block past the office's east wall, to x 13, and covers z 6 and 7 just
        // in front of it.
        for (int x = OX0; x <= OX1 + 1; x++) {
            for (int z = OZ0 - 2; z <= OZ0 - 1; z++) { // strip in front of the office
                boolean chequer = (x + z) % 2 == 0;
                set(level, box, x, 0, z, chequer ? s(Blocks.SMOOTH_STONE)
                        : s(Blocks.POLISHED_ANDESITE));
            }
        }
        // Yard west of and behind the office, with scattered grass.
        for (int x = 0; x < width; x++) {
            for (int z = 11; z < length; z++) {
                // Leaves the office footprint untouched, since office() lays its own footings and
                // floor there.
                if (x >= 6 && x <= 12 && z >= 8 && z <= 13) continue; // office footprint
                int h = hash(x, 2, z) % 100;
                // Only the west side and the rows from z 14 back get new ground; the strip beside
                // the office's east side keeps whatever is there.
                boolean lot = x <= 5 || z >= 14;
                if (lot)
                    set(level, box, x, 0, z, h < 45 ? s(Blocks.GRAVEL)
                            : h < 60 ? s(Blocks.COARSE_DIRT) : s(Blocks.GRASS_BLOCK));
                // Grass goes only on top of existing air, so it never replaces a block that is
                // already present.
                if (h > 90 && get(level, box, x, 1, z).isAir())
                    set(level, box, x, 1, z, Blocks.SHORT_GRASS);
            }
        }
    }

    /** The office: a one-room box on footings, with windows, door, awning,
     *  sign and roof fittings. */
    private void office(WorldGenLevel level, BoundingBox box) {
        for (int x = OX0; x <= OX1; x++) {
            for (int z = OZ0; z <= OZ1; z++) {
                // Footings at the corners and wall midpoints.
                boolean plinth = (x == OX0 || x == OX1 || x == 9) && (z == OZ0 || z == OZ1 || z == 10);
                set(level, box, x, 0, z, plinth ? s(Blocks.POLISHED_ANDESITE)
                        : s(Blocks.GRAVEL));
                set(level, box, x, 1, z, s(Blocks.SMOOTH_STONE));
                // Walls: light gray corners and top band, white between; hollow inside.
                boolean edge = x == OX0 || x == OX1;
                // With edge, this marks the wall ring; cells with both flags set are the corners,
                // which stay light gray all the way up.
                boolean endCap = z == OZ0 || z == OZ1;
                for (int y = 2; y <= 4; y++) {
                    BlockState w;
                    if (edge && endCap) w = LGRAY;
                    else if (edge || endCap) w = y == 4 ? LGRAY : WHITE;
                    else w = AIR;
                    set(level, box, x, y, z, w);
                }
                set(level, box, x, 5, z, (edge || endCap) ? LGRAY
                        : top(Blocks.SMOOTH_STONE_SLAB));
                // The slab parapet sits only on the wall ring, above the light gray band at y 5.
                if (edge || endCap) set(level, box, x, 6, z, bottom(Blocks.SMOOTH_STONE_SLAB));
            }
        }
        // Chequered floor inside the walls.
        for (int x = OX0 + 1; x < OX1; x++)
            for (int z = OZ0 + 1; z < OZ1; z++)
                set(level, box, x, 1, z, (x + z) % 2 == 0 ? s(Blocks.SMOOTH_STONE)
                        : s(Blocks.POLISHED_DIORITE));
        // Windows: the front beside the door (z = OZ0), both sides, the back.
        BlockState pane = s(Blocks.GLASS_PANE);
        for (int x : new int[] {7, 8, 11}) set(level, box, x, 3, OZ0, pane);
        for (int z : new int[] {10, 11}) {
            set(level, box, OX0, 3, z, pane);
            set(level, box, OX1, 3, z, pane);
        }
        set(level, box, 10, 3, OZ1, pane);
        // Open shutters inside the east windows.
        for (int z : new int[] {10, 11})
            set(level, box, OX1 - 1, 3, z, trapdoor(Blocks.BIRCH_TRAPDOOR, LEFT, true, Half.TOP));
        // Front door and its step.
        door(level, box, 9, 2, OZ0, Blocks.BIRCH_DOOR, BACK, false);
        set(level, box, 9, 1, OZ0 - 1, step(Blocks.SMOOTH_QUARTZ_STAIRS, FWD));
        // Blue awning over the front, sea lantern above the door.
        for (int x = OX0; x <= OX1; x++) set(level, box, x, 5, OZ0 - 1, top(Blocks.CONCRETE_SLAB.blue()));
        set(level, box, 9, 4, OZ0 - 1, s(Blocks.SEA_LANTERN));
        // Sign beside the door.
        set(level, box, 7, 4, OZ0 - 1, AIR);
        // Two literal lines and two translation keys are passed for the sign text.
        sign(level, box, 10, 3, OZ0 - 1, Blocks.SPRUCE_WALL_SIGN, BACK, false,
                "呪術高専", "補助監督 詰所", "jjk.world.sign.jujutsu_high", "jjk.world.sign.auxiliary_office");
        // East side fittings and a rod on a chain above the roof.
        set(level, box, OX1 + 1, 1, 12, s(Blocks.POLISHED_DIORITE));
        set(level, box, OX1 + 1, 2, 12, trapdoor(Blocks.IRON_TRAPDOOR, RIGHT, true, Half.BOTTOM));
        set(level, box, OX1 + 1, 1, 10, s(Blocks.LIGHTNING_ROD.waxed().exposed()));
        set(level, box, OX1 - 1, 6, 12, s(Blocks.IRON_CHAIN));
        set(level, box, OX1 - 1, 7, 12, s(Blocks.LIGHTNING_ROD.waxed().unaffected()));
        // Furniture is placed after the walls and floor so it fills the hollow interior and is not
        // replaced by air.
        interior(level, box);

        // The notice board stands at x 5 against the outside of the west wall, so it is placed
        // after the wall.
        noticeBoard(level, box);
    }

    /** Office furniture: a desk along the back wall, shelves, the loot chest
     *  and talismans along the west wall. */
    private void interior(WorldGenLevel level, BoundingBox box) {
        // y 1 is the office floor, so fy is the first level a player can stand in.
        int fy = 2;
        // Back wall: desk with a barrel and a lectern.
        set(level, box, 8, fy, OZ1 - 1, top(Blocks.SPRUCE_SLAB));
        set(level, box, 9, fy, OZ1 - 1, s(Blocks.BARREL)
                .setValue(BlockStateProperties.FACING, Direction.SOUTH));
        set(level, box, 10, fy, OZ1 - 1,
                s(Blocks.LECTERN).setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
        set(level, box, 9, fy, OZ1 - 2, step(Blocks.SPRUCE_STAIRS, BACK));
        // Desk clutter, then the shelf with a barrel on top by the west wall.
        set(level, box, 8, fy + 1, OZ1 - 1, Blocks.POTTED_FERN);
        // Two frames share a cell on different faces: paper lying on the desk top and a map hung
        // facing the door.
        frame(level, box, 9, fy + 1, OZ1 - 1, Direction.UP, new ItemStack(Items.PAPER), true);
        frame(level, box, 9, fy + 1, OZ1 - 1, BACK, new ItemStack(Items.MAP), false);
        set(level, box, OX0 + 1, fy, OZ0 + 1,
                s(Blocks.CHISELED_BOOKSHELF).setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT));
        set(level, box, OX0 + 1, fy + 1, OZ0 + 1, s(Blocks.BARREL)
                .setValue(BlockStateProperties.FACING, Direction.UP));
        // Loot chest in the back corner.
        chest(level, box, OX0 + 1, fy, OZ1 - 1, RIGHT, LOOT);
        // Side table with a candle.
        set(level, box, OX0 + 1, fy, OZ1 - 2, top(Blocks.SPRUCE_SLAB));
        set(level, box, OX0 + 1, fy + 1, OZ1 - 2, candles(Blocks.CANDLE, 1, false));
        // Cauldron, pot, lantern and rug.
        set(level, box, OX1 - 1, fy, OZ0 + 1, s(Blocks.WATER_CAULDRON)
                .setValue(BlockStateProperties.LEVEL_CAULDRON, 2));
        set(level, box, OX1 - 1, fy, OZ1 - 1, s(Blocks.DECORATED_POT));
        set(level, box, OX0 + 3, 4, OZ1 - 2, hanging(Blocks.LANTERN));
        set(level, box, OX0 + 3, fy, OZ0 + 1, Blocks.CARPET.gray());
        // Talismans on the west wall.
        talisman(level, box, OX0 + 1, fy + 1, OZ1 - 3, RIGHT);
        talisman(level, box, OX0 + 1, fy + 1, OZ1 - 2, RIGHT);
    }

    /** Notice board west of the office: papers and maps in frames under a
     *  slab roof on two fence posts. */
    private void noticeBoard(WorldGenLevel level, BoundingBox box) {
        // This is the column just west of the office wall, at x 5.
        int x = OX0 - 1;
        for (int z = OZ0 + 1; z <= OZ1 - 1; z++) set(level, box, x, 4, z, top(Blocks.DARK_OAK_SLAB));
        set(level, box, x, 1, OZ0 + 1, s(Blocks.DARK_OAK_FENCE));
        set(level, box, x, 1, OZ1 - 1, s(Blocks.DARK_OAK_FENCE));
        // Two rows of frames over z 9–12; a cell gets a map when (z + y) % 3 == 0, for example z
        // 10 at y 2, and paper otherwise.
        for (int z = OZ0 + 1; z <= OZ1 - 1; z++)
            for (int y = 2; y <= 3; y++)
                frame(level, box, x, y, z, LEFT,
                        (z + y) % 3 == 0 ? new ItemStack(Items.MAP) : new ItemStack(Items.PAPER), false);
    }

    /** Props around the lot: utility pole, a red machine, benches and pots
     *  along the front, candles, a lamp post, a blue booth and barrels. */
    private void props(WorldGenLevel level, BoundingBox box) {
        // Stands just east of the parking bays at the edge of the front strip.
        utilityPole(level, box, 7, 5, 9, RIGHT);
        // Red machine at the east end of the front strip.
        set(level, box, 13, 0, 7, s(Blocks.SMOOTH_STONE));
        set(level, box, 13, 1, 7, Blocks.CONCRETE.red().defaultBlockState());
        set(level, box, 13, 2, 7, Blocks.CONCRETE.red().defaultBlockState());
        set(level, box, 13, 3, 7, bottom(Blocks.CONCRETE_SLAB.white()));
        set(level, box, 13, 2, 6, s(Blocks.GLASS_PANE));
        set(level, box, 13, 1, 6, trapdoor(Blocks.IRON_TRAPDOOR, BACK, true, Half.BOTTOM));
        // Benches and a cauldron along the front.
        set(level, box, 7, 1, 7, step(Blocks.SPRUCE_STAIRS, FWD));
        set(level, box, 8, 1, 7, step(Blocks.SPRUCE_STAIRS, FWD));
        set(level, box, 12, 1, 7, s(Blocks.CAULDRON));
        for (int x : new int[] {2, 4})
            set(level, box, x, 1, 5, candles(Blocks.DYED_CANDLE.orange(), 1, false));
        // Lamp post by the road.
        set(level, box, 12, 1, 5, s(Blocks.POLISHED_DEEPSLATE_WALL));
        // With the wall block at y 1, the post is a solid column from y 1 to 5.
        for (int y = 2; y <= 5; y++) set(level, box, 12, y, 5, s(Blocks.POLISHED_DEEPSLATE_WALL));
        set(level, box, 12, 6, 5, s(Blocks.POLISHED_DEEPSLATE));
        set(level, box, 12, 6, 4, top(Blocks.POLISHED_DEEPSLATE_SLAB));
        set(level, box, 12, 5, 4, hanging(Blocks.LANTERN));
        // Blue booth (x 0–3, z 12–14) with iron trapdoors on its east side.
        for (int x = 0; x <= 3; x++) {
            for (int z = 12; z <= 14; z++) {
                boolean end = x == 3;
                for (int y = 1; y <= 3; y++) {
                    BlockState b = end
                            ? y == 3 ? Blocks.CONCRETE.blue().defaultBlockState()
                            : trapdoor(Blocks.IRON_TRAPDOOR, RIGHT, true, Half.BOTTOM)
                            : y == 3 ? Blocks.CONCRETE.blue().defaultBlockState()
                            : (x + y) % 2 == 0 ? Blocks.CONCRETE.blue().defaultBlockState()
                            : Blocks.DYED_TERRACOTTA.blue().defaultBlockState();
                    // At the east column x 3, the two lower levels become solid blue.
                    if (end && y < 3) {
                        set(level, box, x, y, z, Blocks.CONCRETE.blue().defaultBlockState());
                    }
                    // The trapdoors go one block further east, at x 4, against that blue face.
                    if (end && y < 3) {
                        set(level, box, x + 1, y, z, trapdoor(Blocks.IRON_TRAPDOOR, RIGHT, true, Half.BOTTOM));
                    } else {
                        set(level, box, x, y, z, b);
                    }
                }
            }
        }
        // Pots along the front.
        for (int x : new int[] {8, 10}) set(level, box, x, 1, 7, s(Blocks.DECORATED_POT));
        set(level, box, 11, 1, 7, Blocks.POTTED_RED_TULIP);
        // Barrels in the yard.
        set(level, box, 1, 1, 15, s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP));
        set(level, box, 2, 1, 15, s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP));
        set(level, box, 1, 2, 15, s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP));
        set(level, box, 3, 1, 15, Blocks.CONCRETE.red().defaultBlockState());
    }
}
