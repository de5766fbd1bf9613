/*
 * Builds the Fushiguro house structure piece block by block. postProcess runs the yard, shell,
 * ground floor, upper floor, roof, back garden and occupant steps in that fixed order, and every
 * step writes through set and its related helpers in piece-local coordinates laid out from the
 * footprint and level constants. The order matters because later steps overwrite earlier ones: the
 * shell fills the house interior with air up to TOP before the floors are furnished and the
 * ceiling is laid. Block variety comes from hash called with local coordinates. The occupant
 * choices come from generators seeded with the piece seed XORed with fixed constants. megumiHome
 * and dogs are public and static, so any caller with a seed gets the same answers that people
 * uses, and the room accessors expose world positions of key cells.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.NpcKind;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Structure piece for the Fushiguro family house: front yard, a two-storey house with hip roof,
 * a back garden with a dog kennel, and optionally Megumi and one or two dogs.
 */
public class FushiguroHousePiece extends SitePiece {
    /**
     * Loot table key for the chest that groundFloor places on the living room's back row.
     */
    static final ResourceKey<LootTable> LOOT = loot("chests/fushiguro_house");
    /**
     * House footprint in local coordinates: the outer walls run x 2 to 17 and z 6 to 15, so the
     * interior is x 3 to 16 and z 7 to 14. Most room and furniture positions are written as
     * offsets from these four bounds.
     */
    private static final int HX0 = 2;
    private static final int HX1 = 17;
    private static final int HZ0 = 6;
    private static final int HZ1 = 15;
    /**
     * Vertical levels: F1 is the ground floor layer, F2 the upper floor layer, and TOP the
     * wall-top beam row and ceiling height. Rooms start one block above their floor, at F1 + 1 = 2
     * and F2 + 1 = 6.
     */
    private static final int F1 = 1;
    private static final int F2 = 5;
    private static final int TOP = 9;
    /**
     * Corner post block for the shell, used wherever a front or back wall meets a side wall.
     */
    private static final BlockState TRIM = s(Blocks.STRIPPED_SPRUCE_LOG);

    /**
     * Creates a new piece at the given position and facing, passing the seed to the superclass
     * together with SiteKind.FUSHIGURO.
     */
    public FushiguroHousePiece(int x, int y, int z, Direction facing, long seed) {
        super(WorldSetup.FUSHIGURO_PIECE.get(), x, y, z, facing, SiteKind.FUSHIGURO, seed);
    }

    /**
     * Restores a piece from saved tag data, under the same piece type as the other constructor.
     */
    public FushiguroHousePiece(CompoundTag tag) {
        super(WorldSetup.FUSHIGURO_PIECE.get(), tag);
    }

    /**
     * nextInt(5) yields 0 to 4 and only 0 or 1 pass, so 2 of the 5 outcomes want the MEGUMI NPC. A
     * fresh generator is built per call, so one seed always gives the same answer, and the XOR
     * constant keeps this draw apart from the one in dogs.
     */
    public static boolean megumiHome(long seed) {
        return RandomSource.create(seed ^ 0xF051L).nextInt(5) < 2;
    }

    /**
     * Returns 1 or 2, since nextInt(2) gives 0 or 1 and one is added. Like megumiHome it depends
     * only on the seed, so people can call it on every loop pass and get a stable bound that never
     * exceeds the two wolf variants listed there.
     */
    public static int dogs(long seed) {
        return 1 + RandomSource.create(seed ^ 0xD065L).nextInt(2);
    }

    /**
     * Each room accessor passes a fixed local cell to worldPos. Here local (9, 2, 10) lies in the
     * living room, which spans x 7 to 11 and z 7 to 14, one block above the ground floor.
     */
    public BlockPos livingRoom() {
        return worldPos(9, F1 + 1, 10);
    }

    /**
     * Local (14, 2, 11) lies in the kitchen, between the partition at x 12 and the counter at x
     * 16.
     */
    public BlockPos kitchen() {
        return worldPos(14, F1 + 1, 11);
    }

    /**
     * Local (9, 6, 8) lies in the x 7 to 10 upper front room, which is bounded by the partitions
     * at x 6 and x 11 and the cross wall at z 11.
     */
    public BlockPos tsumikiRoom() {
        return worldPos(9, F2 + 1, 8);
    }

    /**
     * Local (14, 6, 8) lies in the x 12 to 16 upper front room, east of the x 11 partition and in
     * front of the z 11 wall.
     */
    public BlockPos megumiRoom() {
        return worldPos(14, F2 + 1, 8);
    }

    /**
     * Local (11, 6, 13) is in the back room behind the z 11 wall. The only door upperFloor places
     * into the megumiRoom room opens from this back room.
     */
    public BlockPos emptyRoom() {
        return worldPos(11, F2 + 1, 13);
    }

    /**
     * Unlike the other accessors this one uses y = F1: the garden ground is the dirt layer at F1 -
     * 1 and the fences stand on F1. z 19 lies behind the back wall at z 15.
     */
    public BlockPos backGarden() {
        return worldPos(9, F1, 19);
    }

    /**
     * Builds the whole piece on each call and hands bb to every step; people also tests the dog
     * positions against bb. The RandomSource argument is not used, because variation comes from
     * hash and from generators built from seed.
     */
    @Override
    public void postProcess(
            WorldGenLevel level,
            StructureManager structures,
            ChunkGenerator generator,
            RandomSource unused,
            BoundingBox bb,
            ChunkPos chunkPos,
            BlockPos pivot) {
        // Order is load-bearing. The yard lays the ground before the shell, the shell clears the
        // interior to air before the floors furnish it, and roof and backGarden run after the
        // shell, so that, for example, the back door's air block replaces a shell wall cell.
        yard(level, bb);
        shell(level, bb);
        groundFloor(level, bb);
        upperFloor(level, bb);
        roof(level, bb);
        backGarden(level, bb);
        // Occupants come last, so the blocks they stand on are already in place.
        people(level, bb);
    }

    // === Front yard: wall, nameplate, path ===
    private void yard(WorldGenLevel level, BoundingBox bb) {
        // The ground layer covers x 1 to 18 and z 1 to 22, wider than the house. It is later
        // partly covered by the shell's stone base and by the garden's edge dirt.
        for (int x = 1; x <= 18; x++) {
            for (int z = 1; z <= 22; z++) {
                // h picks the surface: 0 to 13 gives coarse dirt, 14 to 19 dirt path, and 20 and
                // up grass. For example, h = 17 gives a path block.
                int h = hash(x, 0, z) % 100;
                set(
                        level,
                        bb,
                        x,
                        0,
                        z,
                        h < 14
                                ? s(Blocks.COARSE_DIRT)
                                : h < 20
                                        ? s(Blocks.DIRT_PATH)
                                        : s(Blocks.GRASS_BLOCK));
                // Plants go only outside the house's z span, so none ends up inside the walls. h
                // from 81 to 89 gives short grass, 96 and up gives a fern, and all other cells
                // stay bare.
                if (z < HZ0 || z > HZ1) {
                    if (h > 80 && h < 90) {
                        set(level, bb, x, 1, z, Blocks.SHORT_GRASS);
                    } else if (h >= 96) {
                        set(level, bb, x, 1, z, Blocks.FERN);
                    }
                }
            }
        }
        // Yard enclosure from the front row z 1 back to the house's front line z 6, across the
        // full piece width.
        for (int x = 0; x < width; x++) {
            for (int z = 1; z <= HZ0; z++) {
                boolean front = z == 1;
                boolean side = x == 0 || x == width - 1;
                // Front-row and side-edge cells get a wall. The exception is front cells x 3 to 5,
                // which leave the gap that the path below runs through.
                if ((front || side) && !(front && x >= 3 && x <= 5)) {
                    set(level, bb, x, 0, z, s(Blocks.STONE));
                    // Each wall column is stone at y 0, a mixed block at y 1, and at y 2 a block
                    // that becomes an andesite wall on front cells where (x + z) % 3 == 0 (for
                    // example x = 2 on z 1, where 3 % 3 = 0), with a smooth-stone slab cap at y 3.
                    BlockState blk = pick(
                            x,
                            1,
                            z,
                            s(Blocks.POLISHED_ANDESITE),
                            s(Blocks.POLISHED_ANDESITE),
                            s(Blocks.ANDESITE),
                            s(Blocks.CRACKED_STONE_BRICKS));
                    set(level, bb, x, 1, z, blk);
                    set(
                            level,
                            bb,
                            x,
                            2,
                            z,
                            (x + z) % 3 == 0 && front
                                    ? s(Blocks.ANDESITE_WALL)
                                    : pick(
                                            x,
                                            2,
                                            z,
                                            s(Blocks.POLISHED_ANDESITE),
                                            s(Blocks.MOSSY_STONE_BRICKS)));
                    set(level, bb, x, 3, z, bottom(Blocks.SMOOTH_STONE_SLAB));
                }
            }
        }
        // Gate posts at x 2 and x 6 rise one block above the wall. They run after the wall loop so
        // the post block replaces the y 3 slab cap, and the lantern set after the sign then
        // replaces the x 2 post's y 4 slab.
        for (int x : new int[] {2, 6}) {
            set(level, bb, x, 3, 1, LGRAY);
            set(level, bb, x, 4, 1, bottom(Blocks.SMOOTH_STONE_SLAB));
        }
        // Nameplate at y 2 on z 0, just outside the front wall row beside the x 6 post. The call
        // carries both a literal text and a translation key.
        sign(
                level,
                bb,
                6,
                2,
                0,
                Blocks.DARK_OAK_WALL_SIGN,
                BACK,
                false,
                "",
                "伏黒",
                "jjk.world.sign.fushiguro");
        set(level, bb, 2, 4, 1, s(Blocks.LANTERN));
        // Path cells x 3 to 5 run through the gate from z 1 to 5, up to the front step at z 5. A
        // cell is cobblestone where hash(x, 5, z) % 5 is 0 and smooth stone otherwise.
        for (int z = 1; z < HZ0; z++) {
            for (int x = 3; x <= 5; x++) {
                set(
                        level,
                        bb,
                        x,
                        0,
                        z,
                        hash(x, 5, z) % 5 == 0
                                ? s(Blocks.COBBLESTONE)
                                : s(Blocks.SMOOTH_STONE));
            }
        }
        set(level, bb, 1, 1, 3, Blocks.POTTED_DEAD_BUSH);
        set(level, bb, 1, 1, 4, Blocks.FLOWER_POT);
        set(level, bb, 7, 1, HZ0 - 1, Blocks.DECORATED_POT);
        // Places the bicycle at x 14 to 16 on z 2, inside the front yard.
        bicycle(level, bb, 14, 2);
        set(level, bb, 18, 1, 9, s(Blocks.SMOOTH_STONE));
        set(
                level,
                bb,
                18,
                1,
                10,
                Blocks.IRON_TRAPDOOR
                        .defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT)
                        .setValue(BlockStateProperties.OPEN, true));
        set(level, bb, 18, 2, 12, s(Blocks.LIGHTNING_ROD.waxed().unaffected()));
        set(level, bb, 1, 1, 13, s(Blocks.BARREL));
    }

    /**
     * The two open iron trapdoors at x and x + 2 flank an X-axis chain at x + 1 with black carpet
     * above it, all on one z row at y 1 and 2.
     */
    private void bicycle(WorldGenLevel level, BoundingBox bb, int x, int z) {
        set(
                level,
                bb,
                x,
                1,
                z,
                Blocks.IRON_TRAPDOOR
                        .defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, BACK)
                        .setValue(BlockStateProperties.OPEN, true));
        set(
                level,
                bb,
                x + 2,
                1,
                z,
                Blocks.IRON_TRAPDOOR
                        .defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, BACK)
                        .setValue(BlockStateProperties.OPEN, true));
        set(
                level,
                bb,
                x + 1,
                1,
                z,
                s(Blocks.IRON_CHAIN)
                        .setValue(BlockStateProperties.AXIS, Direction.Axis.X));
        set(level, bb, x + 1, 2, z, Blocks.CARPET.black());
    }

    // === The shell: timber frame, plaster walls, windows ===
    private void shell(WorldGenLevel level, BoundingBox bb) {
        // Walks every column of the footprint once, building the base, both floor layers and the
        // walls together.
        for (int x = HX0; x <= HX1; x++) {
            for (int z = HZ0; z <= HZ1; z++) {
                // ex marks the front and back walls, which run along x, and ez marks the side
                // walls, which run along z. A cell with both flags set is a corner.
                boolean ex = z == HZ0 || z == HZ1;
                boolean ez = x == HX0 || x == HX1;
                set(level, bb, x, F1 - 1, z, s(Blocks.STONE));
                set(
                        level,
                        bb,
                        x,
                        F1,
                        z,
                        !ex && !ez ? s(Blocks.SPRUCE_PLANKS) : s(Blocks.STONE_BRICKS));
                set(
                        level,
                        bb,
                        x,
                        F2,
                        z,
                        !ex && !ez ? s(Blocks.SPRUCE_PLANKS) : beam(ex));
                // y runs from 2 to TOP, skipping the F2 layer set just above. Without the skip,
                // wall cells at y 5 would get plaster or trim in place of beams, and interior air
                // would erase the upper floor planks.
                for (int y = F1 + 1; y <= TOP; y++) {
                    if (y == F2) continue;
                    BlockState st;
                    // Interior cells become air, which clears whatever the terrain left inside.
                    // This also empties the TOP layer, which upperFloor later fills with the
                    // ceiling.
                    if (!ex && !ez) st = AIR;
                    else if (ex && ez) st = TRIM;
                    else if (y == TOP) st = beam(ex);
                    else {
                        // Plaster mix by hash: 0 to 9 gives diorite, 10 to 15 smooth stone, and
                        // the rest calcite. For example, h = 12 gives smooth stone.
                        int h = hash(x, y, z) % 100;
                        st =
                                h < 10
                                        ? s(Blocks.DIORITE)
                                        : h < 16
                                                ? s(Blocks.SMOOTH_STONE)
                                                : s(Blocks.CALCITE);
                    }
                    set(level, bb, x, y, z, st);
                }
            }
        }
        // Eave ring around the first floor, left open above the front balcony.
        for (int x = 1; x <= 18; x++) {
            // z here runs from F2 to HZ1 + 1. F2 is 5, the same value as HZ0 - 1, so the ring
            // covers the row just in front of the front wall through the row just behind the back
            // wall, all at height y F2.
            for (int z = F2; z <= HZ1 + 1; z++) {
                boolean ring = x == 1 || x == 18 || z == F2 || z == HZ1 + 1;
                if (!ring) continue;
                // The front row is skipped for x 7 to 16, the same span upperFloor uses for the
                // balcony floor and rails.
                if (z == F2 && x >= HX0 + 5 && x <= HX1 - 1) continue;
                // Corners get a flat slab. Every other ring cell gets a stair whose facing depends
                // on its edge: FWD on the front row, BACK on the back row, RIGHT on x 1 and LEFT
                // on x 18.
                boolean corner = (x == 1 || x == 18) && (z == F2 || z == HZ1 + 1);
                set(
                        level,
                        bb,
                        x,
                        F2,
                        z,
                        corner
                                ? bottom(Blocks.DEEPSLATE_TILE_SLAB)
                                : step(
                                        Blocks.DEEPSLATE_TILE_STAIRS,
                                        z == F2
                                                ? FWD
                                                : z == HZ1 + 1
                                                        ? BACK
                                                        : x == 1
                                                                ? RIGHT
                                                                : LEFT));
            }
        }
        BlockState glass = s(Blocks.GLASS_PANE);
        // Front ground-floor windows have iron bars at y 3 and glass above at y 4, in the
        // inclusive x spans 8 to 9, 10 to 11 and 13 to 15.
        for (int[] w : new int[][] {{8, 9}, {10, 11}, {13, 15}}) {
            for (int x = w[0]; x <= w[1]; x++) {
                set(level, bb, x, F1 + 2, HZ0, s(Blocks.IRON_BARS));
                set(level, bb, x, F1 + 3, HZ0, glass);
            }
        }
        // Back-wall upper windows at y 7 and 8, for x 8 to 10 and x 13 to 15.
        for (int x : new int[] {8, 9, 10, 13, 14, 15}) {
            for (int y = F1 + 6; y <= F1 + 7; y++) {
                set(level, bb, x, y, HZ1, glass);
            }
        }
        // Side windows at z 8, 9, 12 and 13. Both side walls get glass at y 7, and only the x 17
        // wall also gets ground-floor glass at y 3.
        for (int z : new int[] {8, 9, 12, 13}) {
            set(level, bb, HX0, F1 + 6, z, glass);
            set(level, bb, HX1, F1 + 6, z, glass);
            set(level, bb, HX1, F1 + 2, z, glass);
        }
        // Back ground-floor windows at y 3 across x 8 to 15; columns x 11 and 12 stay wall.
        for (int x = 8; x <= 15; x++) {
            if (x == 11 || x == 12) continue;
            set(level, bb, x, F1 + 2, HZ1, glass);
        }
        // Front door at x 4, with a glass side light at x 3 on y 2 and 3. The outside step,
        // flanking slabs and hanging lantern go on z 5 in front of it.
        door(level, bb, 4, F1 + 1, HZ0, Blocks.SPRUCE_DOOR, BACK, false);
        set(level, bb, 3, F1 + 1, HZ0, glass);
        set(level, bb, 3, F1 + 2, HZ0, glass);
        set(level, bb, 4, F1, HZ0 - 1, step(Blocks.STONE_STAIRS, FWD));
        set(level, bb, 3, F1, HZ0 - 1, bottom(Blocks.SMOOTH_STONE_SLAB));
        set(level, bb, 5, F1, HZ0 - 1, bottom(Blocks.SMOOTH_STONE_SLAB));
        set(level, bb, 5, F1 + 3, HZ0 - 1, s(Blocks.LANTERN).setValue(BlockStateProperties.HANGING, true));
    }

    /**
     * Horizontal log for wall-top and floor-edge beams: true lays it along x for the front and
     * back walls, false along z for the side walls.
     */
    private static BlockState beam(boolean alongX) {
        return log(Blocks.STRIPPED_SPRUCE_LOG, alongX ? Direction.Axis.X : Direction.Axis.Z);
    }

    // === Ground floor: genkan, washroom, living room, kitchen ===
    private void groundFloor(WorldGenLevel level, BoundingBox bb) {
        // Ground-floor rooms start at y 2, and every partition fills y 2 to 4, right under the F2
        // floor.
        int fl = F1 + 1;
        BlockState wall = s(Blocks.CALCITE);
        // Two full-depth partitions at x 6 and x 12 split the floor into three parts. The west
        // strip x 3 to 5 holds the entrance at z 7, the stairs at z 8 to 11 and the washroom
        // behind z 12. The living room spans x 7 to 11 and the kitchen x 13 to 16.
        for (int z = HZ0 + 1; z < HZ1; z++) {
            for (int y = fl; y < F2; y++) {
                set(level, bb, HX0 + 4, y, z, wall);
                set(level, bb, HX1 - 5, y, z, wall);
            }
        }
        // Doorways two blocks tall are opened in the partitions, at z = 13 from the washroom and
        // at z = 9 and 10 on the kitchen side.
        for (int y = fl; y <= fl + 1; y++) {
            set(level, bb, HX0 + 4, y, HZ1 - 2, AIR);
            set(level, bb, HX1 - 5, y, HZ0 + 3, AIR);
            set(level, bb, HX1 - 5, y, HZ0 + 4, AIR);
        }
        // Genkan.
        set(level, bb, HX0 + 1, F1, HZ0 + 1, s(Blocks.SMOOTH_STONE));
        set(level, bb, HX0 + 2, F1, HZ0 + 1, s(Blocks.SMOOTH_STONE));
        set(level, bb, HX0 + 3, F1, HZ0 + 1, s(Blocks.SMOOTH_STONE));
        set(
                level,
                bb,
                HX0 + 1,
                fl,
                HZ0 + 1,
                s(Blocks.SPRUCE_SHELF)
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT));
        // Item frame with boots on the entrance floor at x 5, z 7, across from the shelf at x 3.
        frame(level, bb, HX0 + 3, fl, HZ0 + 1, Direction.UP, new ItemStack(Items.LEATHER_BOOTS), true);
        // Staircase up to the first floor.
        for (int i = 0; i < 4; i++) {
            set(level, bb, HX0 + 3, fl + i, HZ0 + 2 + i, step(Blocks.SPRUCE_STAIRS, FWD));
            // Fills solid planks under each step. For i = 3 the stair sits at y 5, level with the
            // upper floor, over planks at y 2, 3 and 4; for i = 0 the loop body never runs.
            for (int y = F1 + 1; y < fl + i; y++) {
                set(level, bb, HX0 + 3, y, HZ0 + 2 + i, s(Blocks.SPRUCE_PLANKS));
            }
        }
        // Cuts the stairwell hole in the upper floor above the first three steps, z 8 to 10, so
        // the climb has headroom. The top step at z 11 stays as part of the floor.
        for (int z = HZ0 + 2; z <= HZ0 + 4; z++) {
            set(level, bb, HX0 + 3, F2, z, AIR);
        }
        // Washroom.
        for (int y = fl; y < F2; y++) {
            // Washroom wall along z 12 for x 3 to 5. The x 4 cells at y 2 and 3 are left empty for
            // the door, which is placed next as explicit lower and upper halves.
            for (int x = HX0 + 1; x <= HX0 + 3; x++) {
                set(level, bb, x, y, HZ1 - 3, (x == HX0 + 2 && y < fl + 2) ? AIR : wall);
            }
        }
        set(level, bb, HX0 + 2, fl, HZ1 - 3, Blocks.SPRUCE_DOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, FWD).setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER));
        set(level, bb, HX0 + 2, fl + 1, HZ1 - 3, Blocks.SPRUCE_DOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, FWD).setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER));
        // Quartz floor for the washroom behind that wall, covering z 13 and 14.
        for (int x = HX0 + 1; x <= HX0 + 3; x++) {
            for (int z = HZ1 - 2; z < HZ1; z++) {
                set(level, bb, x, F1, z, s(Blocks.SMOOTH_QUARTZ));
            }
        }
        set(level, bb, HX0 + 1, fl, HZ1 - 1, Blocks.WATER_CAULDRON.defaultBlockState().setValue(BlockStateProperties.LEVEL_CAULDRON, 1));
        set(level, bb, HX0 + 1, fl, HZ1 - 2, Blocks.WATER_CAULDRON.defaultBlockState().setValue(BlockStateProperties.LEVEL_CAULDRON, 1));
        set(level, bb, HX0 + 3, fl, HZ1 - 1, s(Blocks.IRON_BLOCK));
        set(
                level,
                bb,
                HX0 + 3,
                fl + 1,
                HZ1 - 1,
                Blocks.IRON_TRAPDOOR
                        .defaultBlockState()
                        .setValue(BlockStateProperties.HALF, Half.BOTTOM));
        set(level, bb, HX0 + 2, fl + 2, HZ1 - 2, hanging(Blocks.LANTERN));
        // Living room.
        for (int x = HX0 + 5; x <= HX1 - 6; x++) {
            // Checker floor in 2 by 3 blocks made by integer division. At x = 7, z = 7 the sum is
            // 3 + 2 = 5, which is odd, so the cell is mosaic; at x = 8, z = 7 the sum is 4 + 2 =
            // 6, which is even, so the cell is planks.
            for (int z = HZ0 + 1; z < HZ1; z++) {
                set(
                        level,
                        bb,
                        x,
                        F1,
                        z,
                        (x / 2 + z / 3) % 2 == 0
                                ? s(Blocks.BAMBOO_PLANKS)
                                : s(Blocks.BAMBOO_MOSAIC));
            }
        }
        for (int x = HX0 + 6; x <= HX0 + 8; x++) {
            for (int z = HZ0 + 3; z <= HZ0 + 5; z++) {
                // In the 3 by 3 patch x 8 to 10, z 9 to 11, the 2 by 2 corner at x 9 to 10 and z
                // 10 to 11 becomes a low slab table. The remaining five cells form an L of orange
                // carpet.
                boolean table = x >= HX0 + 7 && z >= HZ0 + 4;
                set(level, bb, x, fl, z, table ? bottom(Blocks.SPRUCE_SLAB) : s(Blocks.CARPET.orange()));
            }
        }
        set(level, bb, HX1 - 6, fl, HZ0 + 4, Blocks.CARPET.orange());
        set(level, bb, HX1 - 6, fl, HZ0 + 5, Blocks.CARPET.orange());
        set(level, bb, HX1 - 8, fl, HZ0 + 6, Blocks.CARPET.orange());
        set(level, bb, HX1 - 7, fl, HZ0 + 6, Blocks.CARPET.orange());
        set(level, bb, HX0 + 6, fl, HZ0 + 6, Blocks.CARPET.red());
        set(level, bb, HX0 + 5, fl, HZ0 + 4, Blocks.CARPET.blue());
        set(
                level,
                bb,
                HX0 + 5,
                fl,
                HZ0 + 1,
                upside(Blocks.DARK_OAK_STAIRS, FWD));
        set(
                level,
                bb,
                HX0 + 6,
                fl,
                HZ0 + 1,
                upside(Blocks.DARK_OAK_STAIRS, FWD));
        set(level, bb, HX0 + 5, fl + 1, HZ0 + 1, GRAY);
        set(level, bb, HX0 + 6, fl + 1, HZ0 + 1, BLACK);
        set(
                level,
                bb,
                HX0 + 6,
                fl + 2,
                HZ0 + 1,
                s(Blocks.LIGHTNING_ROD.waxed().unaffected())
                        .setValue(BlockStateProperties.FACING, Direction.UP));
        // Bookshelf corner.
        set(
                level,
                bb,
                HX1 - 6,
                fl,
                HZ1 - 1,
                s(Blocks.CHISELED_BOOKSHELF)
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
        set(
                level,
                bb,
                HX1 - 7,
                fl,
                HZ1 - 1,
                s(Blocks.SPRUCE_SHELF).setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
        // Paper frame at y 4 on the back wall, above where the chest goes at x 7, z 14.
        frame(level, bb, HX0 + 5, fl + 2, HZ1 - 1, BACK, new ItemStack(Items.PAPER), false);
        set(level, bb, HX0 + 7, F2 - 1, HZ0 + 4, hanging(Blocks.LANTERN));
        // The chest draws from LOOT and stands on the same back row, z 14, as the shelf at x 10
        // and the chiseled bookshelf at x 11.
        chest(level, bb, HX0 + 5, fl, HZ1 - 1, BACK, LOOT);
        // Kitchen.
        for (int z = HZ0 + 1; z < HZ1; z++) {
            set(
                    level,
                    bb,
                    HX1 - 4,
                    F1,
                    z,
                    s(Blocks.DYED_TERRACOTTA.white()));
            set(level, bb, HX1 - 3, F1, z, s(Blocks.DYED_TERRACOTTA.white()));
            set(level, bb, HX1 - 2, F1, z, s(Blocks.DYED_TERRACOTTA.white()));
            set(level, bb, HX1 - 1, F1, z, s(Blocks.DYED_TERRACOTTA.white()));
        }
        set(level, bb, HX1 - 1, fl, HZ0 + 1, WHITE);
        set(level, bb, HX1 - 1, fl + 1, HZ0 + 1, WHITE);
        set(level, bb, HX1 - 1, fl, HZ0 + 2, s(Blocks.IRON_BLOCK));
        set(
                level,
                bb,
                HX1 - 1,
                fl,
                HZ0 + 3,
                Blocks.WATER_CAULDRON.defaultBlockState().setValue(BlockStateProperties.LEVEL_CAULDRON, 1));
        set(level, bb, HX1 - 1, fl, HZ0 + 4, s(Blocks.SMOKER).setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT));
        set(level, bb, HX1 - 1, fl, HZ0 + 5, s(Blocks.IRON_BLOCK));
        set(level, bb, HX1 - 1, fl + 1, HZ0 + 3, s(Blocks.IRON_CHAIN));
        // Bowl frame on top of the iron block at x 16, z 11. The counter runs along x 16 from z 7
        // to 11, with a cauldron under a chain at z 9 and a smoker at z 10.
        frame(level, bb, HX1 - 1, fl + 1, HZ0 + 5, Direction.UP, new ItemStack(Items.BOWL), true);
        set(
                level,
                bb,
                HX1 - 1,
                fl + 2,
                HZ0 + 2,
                Blocks.SPRUCE_TRAPDOOR
                        .defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT)
                        .setValue(BlockStateProperties.OPEN, true));
        set(
                level,
                bb,
                HX1 - 1,
                fl + 2,
                HZ0 + 4,
                Blocks.SPRUCE_TRAPDOOR
                        .defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT)
                        .setValue(BlockStateProperties.OPEN, true));
        // Dining table and chairs.
        set(level, bb, HX1 - 3, fl, HZ0 + 7, s(Blocks.SPRUCE_FENCE));
        set(level, bb, HX1 - 3, fl + 1, HZ0 + 7, s(Blocks.SPRUCE_PRESSURE_PLATE));
        set(
                level,
                bb,
                HX1 - 3,
                fl,
                HZ0 + 6,
                step(Blocks.SPRUCE_STAIRS, BACK));
        set(
                level,
                bb,
                HX1 - 4,
                fl,
                HZ0 + 7,
                step(Blocks.SPRUCE_STAIRS, RIGHT));
        set(
                level,
                bb,
                HX1 - 1,
                fl,
                HZ0 + 8,
                step(Blocks.SPRUCE_STAIRS, LEFT));
        set(level, bb, HX1 - 1, fl + 1, HZ0 + 8, s(Blocks.COBWEB));
        set(level, bb, HX1 - 3, F2 - 1, HZ0 + 5, hanging(Blocks.LANTERN));
    }

    // === Upper floor: bedrooms, empty room, balcony ===
    private void upperFloor(WorldGenLevel level, BoundingBox bb) {
        // Upper rooms start at y 6, and the partitions fill y 6 to 8, stopping below the TOP
        // ceiling.
        int fl = F2 + 1;
        BlockState wall = s(Blocks.CALCITE);
        // Partitions.
        for (int z = HZ0 + 1; z < HZ1; z++) {
            // This full-depth wall at x 6 separates the stair landing strip, x 3 to 5, from the
            // rooms.
            for (int y = fl; y < TOP; y++) {
                set(level, bb, HX0 + 4, y, z, wall);
            }
        }
        // A short wall at x 11, for z 7 to 10, splits the two front rooms and ends at the cross
        // wall.
        for (int z = HZ0 + 1; z <= HZ0 + 4; z++) {
            for (int y = fl; y < TOP; y++) {
                set(level, bb, HX0 + 9, y, z, wall);
            }
        }
        // The cross wall at z 11, from x 7 to 16, closes the front rooms off from the back room.
        for (int x = HX0 + 5; x < HX1; x++) {
            for (int y = fl; y < TOP; y++) {
                set(level, bb, x, y, HZ0 + 5, wall);
            }
        }
        // The two doors in the x 6 wall lead from the landing into the back room at z 13 and into
        // the x 7 to 10 front room at z 7. The third door, in the z 11 wall at x 14, is the only
        // one placed into the x 12 to 16 front room, and it opens from the back room.
        door(level, bb, HX0 + 4, fl, HZ1 - 2, Blocks.SPRUCE_DOOR, RIGHT, true);
        door(level, bb, HX0 + 4, fl, HZ0 + 1, Blocks.SPRUCE_DOOR, RIGHT, false);
        door(level, bb, HX1 - 3, fl, HZ0 + 5, Blocks.SPRUCE_DOOR, BACK, false);
        // Railing around the stairwell.
        for (int z = HZ0 + 2; z <= HZ0 + 4; z++) {
            set(level, bb, HX0 + 2, fl, z, s(Blocks.SPRUCE_FENCE));
        }
        set(level, bb, HX0 + 2, F2 + 3, HZ0 + 6, hanging(Blocks.LANTERN));
        // Ceiling at TOP over the whole interior, x 3 to 16 and z 7 to 14, replacing the air the
        // shell left there.
        for (int x = HX0 + 1; x < HX1; x++) {
            for (int z = HZ0 + 1; z < HZ1; z++) {
                set(level, bb, x, TOP, z, s(Blocks.SPRUCE_PLANKS));
            }
        }
        // Tsumiki's room.
        for (int x = HX0 + 5; x <= HX0 + 8; x++) {
            // Birch floor for x 7 to 10, z 7 to 10, laid over the F2 planks of that front room.
            for (int z = HZ0 + 1; z <= HZ0 + 4; z++) {
                set(level, bb, x, F2, z, s(Blocks.BIRCH_PLANKS));
            }
        }
        set(
                level,
                bb,
                HX0 + 5,
                fl,
                HZ0 + 3,
                Blocks.BED.pink()
                        .defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT)
                        .setValue(BlockStateProperties.BED_PART, BedPart.HEAD));
        set(
                level,
                bb,
                HX0 + 6,
                fl,
                HZ0 + 3,
                Blocks.BED.pink()
                        .defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT)
                        .setValue(BlockStateProperties.BED_PART, BedPart.FOOT));
        set(
                level,
                bb,
                HX0 + 5,
                fl,
                HZ0 + 4,
                s(Blocks.BIRCH_SHELF)
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT));
        set(
                level,
                bb,
                HX0 + 8,
                fl,
                HZ0 + 4,
                upside(Blocks.BIRCH_STAIRS, BACK));
        set(level, bb, HX0 + 8, fl + 1, HZ0 + 4, Blocks.POTTED_AZURE_BLUET);
        set(
                level,
                bb,
                HX0 + 7,
                fl,
                HZ0 + 4,
                upside(Blocks.BIRCH_STAIRS, BACK));
        // The book frame sits on the upside-down stair at x 9, z 10; the potted flower stands on
        // the matching stair at x 10.
        frame(level, bb, HX0 + 7, fl + 1, HZ0 + 4, Direction.UP, new ItemStack(Items.BOOK), true);
        set(level, bb, HX0 + 7, fl, HZ0 + 2, Blocks.CARPET.pink());
        set(level, bb, HX0 + 8, fl, HZ0 + 2, Blocks.CARPET.pink());
        set(level, bb, HX0 + 8, fl, HZ0 + 1, Blocks.CARPET.white());
        set(level, bb, HX0 + 7, F2 + 3, HZ0 + 3, hanging(Blocks.LANTERN));
        // A birch door in the front wall at x 8 opens this room onto the balcony, with glass at y
        // 7 beside it at x 9 and 10.
        door(level, bb, HX0 + 6, fl, HZ0, Blocks.BIRCH_DOOR, BACK, false);
        set(level, bb, HX0 + 7, fl + 1, HZ0, s(Blocks.GLASS_PANE));
        set(level, bb, HX0 + 8, fl + 1, HZ0, s(Blocks.GLASS_PANE));
        // Megumi's room.
        for (int x = HX0 + 10; x < HX1; x++) {
            // Spruce floor for the x 12 to 16 front room, over z 7 to 10.
            for (int z = HZ0 + 1; z <= HZ0 + 4; z++) {
                set(level, bb, x, F2, z, s(Blocks.SPRUCE_PLANKS));
            }
        }
        set(
                level,
                bb,
                HX1 - 1,
                fl,
                HZ0 + 1,
                Blocks.BED.black()
                        .defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT)
                        .setValue(BlockStateProperties.BED_PART, BedPart.HEAD));
        set(
                level,
                bb,
                HX1 - 2,
                fl,
                HZ0 + 1,
                Blocks.BED.black()
                        .defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT)
                        .setValue(BlockStateProperties.BED_PART, BedPart.FOOT));
        set(
                level,
                bb,
                HX0 + 10,
                fl,
                HZ0 + 2,
                upside(Blocks.SPRUCE_STAIRS, RIGHT));
        set(level, bb, HX0 + 10, fl + 1, HZ0 + 2, s(Blocks.COPPER_LANTERN.waxed().unaffected()));
        set(
                level,
                bb,
                HX0 + 11,
                fl,
                HZ0 + 2,
                Blocks.CARPET.gray());
        set(
                level,
                bb,
                HX0 + 10,
                fl,
                HZ0 + 4,
                s(Blocks.CHISELED_BOOKSHELF)
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT));
        set(level, bb, HX1 - 1, fl, HZ0 + 4, s(Blocks.BARREL));
        // Empty room.
        for (int x = HX0 + 5; x < HX1; x++) {
            // Uses the same 2 by 3 checker formula as the living room, here over x 7 to 16 and z
            // 12 to 14, with stripped bamboo in place of mosaic.
            for (int z = HZ0 + 6; z < HZ0 + 9; z++) {
                set(
                        level,
                        bb,
                        x,
                        F2,
                        z,
                        (x / 2 + z / 3) % 2 == 0
                                ? s(Blocks.BAMBOO_PLANKS)
                                : s(Blocks.STRIPPED_BAMBOO_BLOCK));
            }
        }
        // Cobwebs at y 8 go in three corners of the back room, every corner except x 7, z 12. One
        // more goes on the floor at x 16, z 14.
        for (int[] c : new int[][] {{HX0 + 5, HZ0 + 8}, {HX1 - 1, HZ0 + 8}, {HX1 - 1, HZ0 + 6}}) {
            set(level, bb, c[0], F2 + 3, c[1], s(Blocks.COBWEB));
        }
        set(level, bb, HX1 - 1, fl, HZ0 + 8, s(Blocks.COBWEB));
        set(level, bb, HX0 + 12, fl, HZ1 - 2, Blocks.CARPET.lightGray());
        set(level, bb, HX0 + 13, fl, HZ1 - 2, Blocks.CARPET.lightGray());
        // A paper item renamed through a translation key, so the shown name is resolved from the
        // language files. It is displayed in a floor frame at x 10, z 13.
        ItemStack slip = new ItemStack(Items.PAPER);
        slip.set(
                DataComponents.CUSTOM_NAME,
                Component.translatable("jjk.world.losing_ticket"));
        frame(level, bb, HX0 + 8, fl, HZ1 - 2, Direction.UP, slip, true);
        // Glass bottle in a floor frame at x 8, z 14, near the potted dead bush at x 11.
        frame(level, bb, HX0 + 6, fl, HZ1 - 1, Direction.UP, new ItemStack(Items.GLASS_BOTTLE), true);
        set(level, bb, HX0 + 9, fl, HZ1 - 1, Blocks.POTTED_DEAD_BUSH);
        // Balcony over the front of the house, with a row of hanging banners.
        for (int x = HX0 + 5; x <= HX1 - 1; x++) {
            // Balcony slab floor at y F2 for x 7 to 16 on the two rows in front of the house, z 4
            // and 5. This matches the gap left in the eave ring.
            for (int z = HZ0 - 2; z < HZ0; z++) {
                set(level, bb, x, F2, z, top(Blocks.SMOOTH_STONE_SLAB));
                // Rails go on the outer row and at both ends. Inner cells at y 6 are set to air to
                // clear the standing space.
                boolean rail = z == HZ0 - 2 || x == HX0 + 5 || x == HX1 - 1;
                set(
                        level,
                        bb,
                        x,
                        fl,
                        z,
                        rail ? s(Blocks.IRON_BARS) : AIR);
            }
        }
        // Iron-bar supports under the two outer corners at x 7 and x 16 run from y 1 to 4, between
        // the ground and the balcony floor.
        for (int x : new int[] {HX0 + 5, HX1 - 1}) {
            for (int y = F1; y < F2; y++) {
                set(level, bb, x, y, HZ0 - 2, s(Blocks.IRON_BARS));
            }
        }
        // Fence posts at y 7 and 8 on the inner row reach up to the birch beam laid next at TOP.
        for (int x : new int[] {HX0 + 5, HX1 - 1}) {
            set(level, bb, x, fl + 1, HZ0 - 1, s(Blocks.SPRUCE_FENCE));
            set(level, bb, x, fl + 2, HZ0 - 1, s(Blocks.SPRUCE_FENCE));
        }
        // Birch beam along x at y 9 on z 5, in front of the wall top.
        for (int x = HX0 + 5; x <= HX1 - 1; x++) {
            set(
                    level,
                    bb,
                    x,
                    TOP,
                    HZ0 - 1,
                    log(Blocks.STRIPPED_BIRCH_LOG, Direction.Axis.X));
        }
        Block[] cloth = {
            Blocks.WALL_BANNER.white(), Blocks.WALL_BANNER.lightBlue(), Blocks.WALL_BANNER.white(),
            Blocks.WALL_BANNER.pink(), Blocks.WALL_BANNER.gray(), Blocks.WALL_BANNER.white()
        };
        for (int i = 0; i < cloth.length; i++) {
            // Banner x skips one column after the third banner: i = 0, 1 and 2 give x 8, 9 and 10,
            // and i = 3, 4 and 5 give x 12, 13 and 14, leaving x 11 empty.
            int x = HX0 + 6 + i + (i >= 3 ? 1 : 0);
            set(
                    level,
                    bb,
                    x,
                    TOP,
                    HZ0 - 2,
                    cloth[i].defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
        }
    }

    // === Roof: deepslate hip roof, rooftop rod and corner chains ===
    private void roof(WorldGenLevel level, BoundingBox bb) {
        // Hip roof over the same x 1 to 18, z 5 to 16 rectangle as the eave ring, starting at y 10
        // just above the TOP beams. The blocks set after it overwrite single roof cells. The rain
        // chains at the two eave corners switch to a slab at y F2, so the eave ring's corner slab
        // stays there.
        hipRoof(
                level,
                bb,
                1,
                HZ0 - 1,
                18,
                HZ1 + 1,
                TOP + 1,
                Blocks.DEEPSLATE_TILE_STAIRS,
                Blocks.DEEPSLATE_TILE_SLAB,
                s(Blocks.DEEPSLATE_TILES),
                false);
        set(level, bb, HX0 + 5, TOP + 7, HZ0 + 5, s(Blocks.IRON_CHAIN));
        set(
                level,
                bb,
                HX0 + 5,
                TOP + 8,
                HZ0 + 5,
                s(Blocks.LIGHTNING_ROD.waxed().unaffected()));
        set(
                level,
                bb,
                HX0 + 5,
                TOP + 8,
                HZ0 + 4,
                s(Blocks.IRON_CHAIN)
                        .setValue(BlockStateProperties.AXIS, Direction.Axis.Z));
        set(
                level,
                bb,
                HX0 + 5,
                TOP + 8,
                HZ0 + 6,
                s(Blocks.IRON_CHAIN)
                        .setValue(BlockStateProperties.AXIS, Direction.Axis.Z));
        set(
                level,
                bb,
                HX0 + 10,
                TOP + 1,
                HZ1 + 1,
                step(Blocks.COBBLED_DEEPSLATE_STAIRS, BACK));
        set(
                level,
                bb,
                HX0 + 8,
                TOP + 3,
                HZ0 + 1,
                step(Blocks.COBBLED_DEEPSLATE_STAIRS, FWD));
        // Rain chains at two opposite corners.
        for (int y = 1; y <= TOP; y++) {
            set(
                    level,
                    bb,
                    1,
                    y,
                    HZ1 + 1,
                    y == F2
                            ? bottom(Blocks.DEEPSLATE_TILE_SLAB)
                            : s(Blocks.IRON_CHAIN));
            set(
                    level,
                    bb,
                    18,
                    y,
                    HZ0 - 1,
                    y == F2
                            ? bottom(Blocks.DEEPSLATE_TILE_SLAB)
                            : s(Blocks.IRON_CHAIN));
        }
    }

    // === Back garden: fence, dog kennel, back door ===
    private void backGarden(WorldGenLevel level, BoundingBox bb) {
        // Garden fence on the two side edges and the back edge, from z 7 to length - 1, using the
        // piece's width and length; the front yard wall already covers z 1 to 6.
        for (int x = 0; x < width; x++) {
            for (int z = HZ0 + 1; z < length; z++) {
                boolean edge = x == 0 || x == width - 1 || z == length - 1;
                if (!edge) continue;
                set(level, bb, x, F1 - 1, z, s(Blocks.DIRT));
                set(
                        level,
                        bb,
                        x,
                        F1,
                        z,
                        hash(x, 1, z) % 9 == 0 ? AIR : s(Blocks.SPRUCE_FENCE));
                // The fence sits at y 1 with gaps where hash(x, 1, z) % 9 is 0. A second fence
                // block goes at y 2 where hash(x, 2, z) % 3 is not 0, so the top line is uneven.
                if (hash(x, 2, z) % 3 != 0) {
                    set(level, bb, x, F1 + 1, z, s(Blocks.SPRUCE_FENCE));
                }
            }
        }
        // Coarse-dirt patches in the garden interior, x 4 to 14 and z 17 to length - 3, on cells
        // where hash(x, 3, z) % 3 is 0.
        for (int x = HX0 + 2; x <= HX1 - 3; x++) {
            for (int z = HZ1 + 2; z <= length - 3; z++) {
                if (hash(x, 3, z) % 3 == 0) set(level, bb, x, F1 - 1, z, s(Blocks.COARSE_DIRT));
            }
        }
        // Dog kennel.
        int kx = HX1 - 2;
        // With kx = 15 and kz = 19, the kennel occupies x 15 to 17 and z 19 to 21.
        int kz = HZ1 + 4;
        for (int dx = 0; dx <= 2; dx++) {
            for (int dz = 0; dz <= 2; dz++) {
                // At y 1, only the middle column dx = 1 on the two front rows is air, which leaves
                // an opening and inside space; the side columns and the back row are planks. At y
                // 2 the middle column is a plank ridge, and the side columns are stairs facing
                // RIGHT at x 15 and LEFT at x 17.
                boolean back = dz == 2;
                boolean sideW = dx == 0 || dx == 2;
                set(
                        level,
                        bb,
                        kx + dx,
                        F1,
                        kz + dz,
                        !back && !sideW ? AIR : s(Blocks.SPRUCE_PLANKS));
                set(
                        level,
                        bb,
                        kx + dx,
                        F1 + 1,
                        kz + dz,
                        dx == 1
                                ? s(Blocks.SPRUCE_PLANKS)
                                : step(Blocks.SPRUCE_STAIRS, dx == 0 ? RIGHT : LEFT));
            }
        }
        set(level, bb, kx + 1, F1, kz + 1, Blocks.CARPET.red());
        // Two bowl frames sit on the ground at x 12 and 13, z 19, just west of the kennel at x 15.
        // A slime ball frame goes at x 7, z 20.
        frame(level, bb, HX1 - 5, F1, HZ1 + 4, Direction.UP, new ItemStack(Items.BOWL), true);
        frame(level, bb, HX1 - 4, F1, HZ1 + 4, Direction.UP, new ItemStack(Items.BOWL), true);
        frame(level, bb, HX0 + 5, F1, HZ1 + 5, Direction.UP, new ItemStack(Items.SLIME_BALL), true);
        // Back door.
        set(level, bb, HX0 + 7, F1, HZ1 + 1, step(Blocks.STONE_STAIRS, BACK));
        set(level, bb, HX0 + 8, F1, HZ1 + 1, step(Blocks.STONE_STAIRS, BACK));
        set(level, bb, HX0 + 7, F1 + 1, HZ1, AIR);
        // Back door in the back wall at x 9, y 2, with two stone steps outside on z 16 at x 9 and
        // 10. The air block set just before clears the shell's wall cell at that spot.
        door(level, bb, HX0 + 7, F1 + 1, HZ1, Blocks.SPRUCE_DOOR, FWD, false);
        set(level, bb, HX0 + 1, F1, 21, log(Blocks.OAK_LOG, Direction.Axis.Y));
        set(level, bb, HX0 + 1, F1 + 1, 21, bottom(Blocks.OAK_SLAB));
        // Tall grass at fixed garden cells is set as explicit lower and upper halves; the lower
        // half is the default state.
        for (int[] g : new int[][] {{2, 20}, {4, 21}, {2, 22}, {3, 22}, {17, 22}, {18, 21}}) {
            set(level, bb, g[0], F1, g[1], Blocks.TALL_GRASS.defaultBlockState());
            set(
                    level,
                    bb,
                    g[0],
                    F1 + 1,
                    g[1],
                    Blocks.TALL_GRASS
                            .defaultBlockState()
                            .setValue(
                                    BlockStateProperties.DOUBLE_BLOCK_HALF,
                                    net.minecraft.world.level.block.state.properties.DoubleBlockHalf
                                            .UPPER));
        }
    }

    // === People ===
    private void people(WorldGenLevel level, BoundingBox bb) {
        // A separate generator for entity facings, derived from the seed with its own XOR constant
        // and shared by the NPC spawn and every dog.
        RandomSource rot = RandomSource.create(seed ^ 0x3E61L);
        // Spawns the MEGUMI NPC at local (10, 2, 9) in the living room, but only when
        // megumiHome(seed) agrees and DojoRoster.namedNear reports no MEGUMI within 256.0 of that
        // spot, so a second copy is not placed near one already present.
        if (megumiHome(seed)) {
            BlockPos at = worldPos(HX0 + 8, F1 + 1, HZ0 + 3);
            Set<NpcKind> taken = DojoRoster.namedNear(level, at, 256.0);
            if (!taken.contains(NpcKind.MEGUMI)) {
                npcAt(level, bb, HX0 + 8, F1 + 1, HZ0 + 3, NpcKind.MEGUMI, rot, null, null);
            }
        }
        net.minecraft.resources.ResourceKey<net.minecraft.world.entity.animal.wolf.WolfVariant>[] variants =
                new net.minecraft.resources.ResourceKey[] {
                    net.minecraft.world.entity.animal.wolf.WolfVariants.SNOWY,
                    net.minecraft.world.entity.animal.wolf.WolfVariants.BLACK
                };
        // dogs(seed) is evaluated on every pass but gives the same value for one seed. i = 0
        // places a dog at x 8, z 19 and i = 1 at x 11, z 20, both at y 1 in the garden.
        for (int i = 0; i < dogs(seed); i++) {
            BlockPos p = worldPos(HX0 + 6 + i * 3, F1, HZ1 + 4 + i);
            // A dog whose cell lies outside bb is skipped in this call, so only a call whose box
            // contains the cell creates that dog.
            if (!bb.isInside(p)) continue;
            try {
                net.minecraft.world.entity.animal.wolf.Wolf wolf =
                        net.minecraft.world.entity.EntityTypes.WOLF.create(
                                level.getLevel(),
                                net.minecraft.world.entity.EntitySpawnReason.STRUCTURE);
                // create can return null; no dog is added for this i then, and the loop moves on.
                if (wolf != null) {
                    // Centres the wolf on its block, with a random yaw from 0 to 360 degrees and a
                    // level pitch.
                    wolf.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, rot.nextFloat() * 360.0F, 0.0F);
                    // i is 0 or 1, matching the two entries in variants: SNOWY for the first dog
                    // and BLACK for the second.
                    var key = variants[i];
                    // The variant is set only if the registry holds an entry for the key;
                    // otherwise the wolf keeps the variant it was created with.
                    level.registryAccess()
                            .lookupOrThrow(net.minecraft.core.registries.Registries.WOLF_VARIANT)
                            .get(key)
                            .ifPresent(h -> wolf.setComponent(DataComponents.WOLF_VARIANT, h));
                    // Keeps the wolf from despawning like an ordinary spawned animal.
                    wolf.setPersistenceRequired();
                    level.addFreshEntity(wolf);
                }
            } catch (RuntimeException e) {
                // A runtime failure while making one dog is logged with its position, and the loop
                // continues with the next dog, so the error does not propagate out of postProcess.
                JJK.LOGGER.warn("Fushiguro house dog spawn failed at {}", p, e);
            }
        }
    }
}
