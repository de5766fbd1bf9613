package com.melberel.jjk.world;

import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.sorcerer.Grade;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * The Cursed School: a fenced schoolyard in front of a three-storey concrete building.
 *
 * <ul>
 *   <li>z 0..11 - schoolyard with fence, gate, path and yard fixtures</li>
 *   <li>x 2..31, z 12..23 - the building; slab floors at y 5, 10, 15, rooms at y 1-4, 6-9, 11-14</li>
 *   <li>three bays per floor (x 3..9, 11..17, 19..25) behind a corridor wall at z 19, corridor at z 20..22</li>
 *   <li>stairs at x 27..30 joining the floors</li>
 *   <li>x 2..9 collapsed, with rubble spilled outside at x 0..1</li>
 *   <li>one bay is the Nest, holding curses and a loot chest</li>
 * </ul>
 */
public class SchoolPiece extends JPiece {
    static final ResourceKey<LootTable> LOOT = loot("chests/cursed_school");
    static final ResourceKey<LootTable> NEST_LOOT = loot("chests/curse_nest");

    // building bounds and layout
    private static final int BX0 = 2;
    private static final int BX1 = 31;
    private static final int BZ0 = 12;
    private static final int BZ1 = 23;
    private static final int ROOF = 15;
    private static final int CORR = 19;
    private static final int[] FLOORS = {0, 5, 10};
    private static final int[][] BAYS = {{3, 9}, {11, 17}, {19, 25}};

    private static final BlockState WHITE = Blocks.CONCRETE.white().defaultBlockState();
    private static final BlockState BAND = Blocks.CONCRETE.lightGray().defaultBlockState();

    public SchoolPiece(int x, int y, int z, Direction facing, long seed) {
        super(WorldSetup.SCHOOL_PIECE.get(), x, y, z, facing,
                SiteKind.SCHOOL.width, SiteKind.SCHOOL.height, SiteKind.SCHOOL.length, SiteKind.SCHOOL.depth, seed);
    }

    public SchoolPiece(CompoundTag tag) {
        super(WorldSetup.SCHOOL_PIECE.get(), tag);
    }

    /** index into FLOORS of the floor the nest room sits on */
    private int nestFloor() {
        // Bit 8 of the seed picks the floor: 0 gives the ground floor, 1 gives the top floor; the
        // middle floor is never chosen.
        return (int) ((seed >>> 8) & 1L) == 0 ? 0 : 2;
    }

    /**
     * The bay follows the floor, so the nest is either ground floor bay 0 (x 3..9) or top floor
     * bay 2 (x 19..25), never the entrance hall or staff room.
     */
    private int nestBay() {
        return nestFloor() == 0 ? 0 : 2;
    }

    /**
     * Example: for ground floor bay {3, 9} the centre is local (6, 1, 16), converted to world
     * coordinates by the piece orientation.
     */
    public BlockPos nestCenter() {
        int[] bay = BAYS[nestBay()];
        return worldPos((bay[0] + bay[1]) / 2, FLOORS[nestFloor()] + 1, 16);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource unused, BoundingBox bb, ChunkPos chunkPos, BlockPos pivot) {
        // The piece seeds its own generator from the stored seed, ignoring the passed one, so
        // every chunk that runs postProcess rebuilds identical random choices; draws must stay in
        // the same order or curses and nest layout differ between chunks.
        RandomSource r = RandomSource.create(seed);
        // Order matters: shell clears the interior to air before rooms are furnished, and collapse
        // and nest run after the rooms so they overwrite what was placed there.
        yard(level, bb);
        shell(level, bb);
        interior(level, bb, r);
        stairs(level, bb);
        roof(level, bb);
        collapse(level, bb);
        nest(level, bb, r);
        // These two fixed curses stand in corridors on the ground and middle floors; they consume
        // random draws after the nest, so moving them changes every nest roll.
        curse(level, bb, 14, 1, 21, curseOf(r, Grade.GRADE_4), r);
        curse(level, bb, 22, 6, 21, curseOf(r, Grade.GRADE_4), r);
    }

    /** schoolyard in front of the building: ground cover, fence with a gate, path and yard fixtures */
    private void yard(WorldGenLevel level, BoundingBox bb) {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < 11; z++) {
                // The hash is deterministic per position, so the same yard cell always gets the
                // same ground and plant regardless of which chunk generates it.
                int h = hash(x, 0, z) % 100;
                Block ground = h < 50 ? Blocks.COARSE_DIRT : h < 75 ? Blocks.DIRT
                        : h < 90 ? Blocks.GRAVEL : Blocks.GRASS_BLOCK;
                set(level, bb, x, 0, z, ground);
                // Cells with h at 90 or more (grass block) always get a plant, plus roughly one in
                // seven others; everything else is cleared to air at y 1.
                if (h >= 90 || h % 7 == 0) {
                    set(level, bb, x, 1, z, h % 2 == 0 ? Blocks.SHORT_GRASS : Blocks.TALL_GRASS);
                } else {
                    set(level, bb, x, 1, z, AIR);
                }
            }
        }
        // fence along the front and both sides: stone-brick walls with an iron rail, gap for the gate
        for (int x = 0; x < width; x++) {
            // x 14..19 is left open as the gate; the posts at x 13 and 20 frame it.
            fence(level, bb, x, 0, x >= 14 && x <= 19);
        }
        // Side fences start at z 1 because the corners at z 0 are already set by the front run.
        for (int z = 1; z < 12; z++) {
            fence(level, bb, 0, z, false);
            fence(level, bb, width - 1, z, false);
        }
        for (int x : new int[]{13, 20}) {
            fill(level, bb, x, 1, 0, x, 3, 0, Blocks.STONE_BRICKS);
            set(level, bb, x, 4, 0, slab(Blocks.STONE_BRICK_SLAB, SlabType.BOTTOM));
        }
        // worn path from the gate to the entrance
        for (int z = 0; z < 12; z++) {
            for (int x = 15; x <= 18; x++) {
                set(level, bb, x, 0, z, roll(x, 0, z, 20) ? Blocks.GRAVEL : Blocks.POLISHED_ANDESITE);
            }
        }
        // a lamp post and an iron-bar frame in the yard
        fill(level, bb, 4, 1, 3, 4, 9, 3, Blocks.IRON_BARS.defaultBlockState());
        set(level, bb, 4, 0, 3, Blocks.STONE_BRICKS);
        set(level, bb, 4, 10, 3, Blocks.END_ROD.defaultBlockState());
        // The iron-bar frame is local to gx, so moving it only needs this value changed.
        int gx = 26;
        fill(level, bb, gx, 1, 3, gx, 3, 3, Blocks.IRON_BARS.defaultBlockState());
        fill(level, bb, gx, 3, 4, gx, 3, 7, Blocks.IRON_BARS.defaultBlockState());
        fill(level, bb, gx, 1, 8, gx, 2, 8, Blocks.IRON_BARS.defaultBlockState());
        set(level, bb, gx + 1, 1, 8, Blocks.IRON_BARS);
    }

    private void fence(WorldGenLevel level, BoundingBox bb, int x, int z, boolean gate) {
        if (gate) {
            return;
        }
        set(level, bb, x, 1, z, roll(x, 1, z, 25) ? Blocks.MOSSY_STONE_BRICK_WALL : Blocks.STONE_BRICK_WALL);
        if (!roll(x, 2, z, 30)) {
            set(level, bb, x, 2, z, Blocks.IRON_BARS);
        }
    }

    /**
     * Post columns are the two end walls and the three bay partitions (x 10, 18, 26); they show as
     * a grey band on outer and corridor walls.
     */
    private boolean post(int x) {
        return x == 2 || x == 31 || x == 10 || x == 18 || x == 26;
    }

    /** the shell: ground floor, outer walls, floor slabs, bay partitions, corridor wall and entrance */
    private void shell(WorldGenLevel level, BoundingBox bb) {
        for (int x = BX0; x <= BX1; x++) {
            for (int z = BZ0; z <= BZ1; z++) {
                // Outer cells are the perimeter; everything inside gets air between slab levels,
                // which wipes terrain before the interior is built.
                boolean outer = x == BX0 || x == BX1 || z == BZ0 || z == BZ1;
                for (int y = 1; y <= ROOF; y++) {
                    boolean slabLevel = y == 5 || y == 10 || y == 15;
                    BlockState s;
                    if (slabLevel) {
                        s = outer ? BAND : Blocks.SMOOTH_STONE.defaultBlockState();
                    } else if (outer) {
                        s = wall(x, y, z);
                    } else {
                        s = AIR;
                    }
                    set(level, bb, x, y, z, s);
                }
                // ground slab under everything walkable
                set(level, bb, x, 0, z, outer ? Blocks.STONE_BRICKS.defaultBlockState()
                        : (x + z) % 2 == 0 ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                        : Blocks.SMOOTH_STONE.defaultBlockState());
            }
        }
        // on every floor: partitions between the bays and the corridor wall with doors
        for (int l : FLOORS) {
            // y runs l+1..l+4, the four storey-high rooms between slabs, so partitions never touch
            // the slab layers.
            for (int y = l + 1; y < l + 5; y++) {
                for (int z = BZ0 + 1; z < BZ1; z++) {
                    for (int x : new int[]{10, 18, 26}) {
                        // partitions stop at the corridor wall, leaving the corridor open
                        set(level, bb, x, y, z, z != CORR && z <= CORR ? WHITE : x == CORR + 7 ? AIR : AIR);
                    }
                }
                // corridor wall at z 19 with two doors into each bay
                for (int x = BX0 + 1; x < 27; x++) {
                    // Doors fall at x 4, 8, 12, 16, 20, 24, two per bay, and are only two blocks
                    // high.
                    boolean door = (x == BX0 + 2 || x == BX0 + 6 || x == BX0 + 10 || x == BX0 + 14
                            || x == BX0 + 18 || x == BX0 + 22) && y <= l + 2;
                    set(level, bb, x, y, CORR, door ? AIR : post(x) ? BAND : WHITE);
                }
            }
        }
        // front entrance: doorway, slab canopy on wall posts, paved step
        fill(level, bb, 13, 1, 12, 15, 3, 12, AIR);
        // The canopy sits one block in front of the facade at z 11, outside the building bounds,
        // on wall posts at x 12 and 16.
        fill(level, bb, 12, 4, 11, 16, 4, 11, slab(Blocks.SMOOTH_STONE_SLAB, SlabType.TOP));
        set(level, bb, 12, 1, 11, Blocks.STONE_BRICK_WALL);
        set(level, bb, 16, 1, 11, Blocks.STONE_BRICK_WALL);
        fill(level, bb, 12, 2, 11, 12, 3, 11, Blocks.STONE_BRICK_WALL.defaultBlockState());
        fill(level, bb, 16, 2, 11, 16, 3, 11, Blocks.STONE_BRICK_WALL.defaultBlockState());
        for (int x = BX0 + 11; x <= BX0 + 13; x++) {
            set(level, bb, x, 0, 11, Blocks.POLISHED_ANDESITE);
        }
    }

    private BlockState wall(int x, int y, int z) {
        boolean front = z == BZ0;
        boolean back = z == BZ1;
        boolean side = x == BX0 || x == BX1;
        // two-high window rows on front and back; paired windows on the sides
        int ly = y % 5;
        // The bottom course is solid stone brick except the front doorway cells x 13..15.
        if (y <= 1 && !(front && x >= BX0 + 11 && x <= BX0 + 13)) {
            return Blocks.STONE_BRICKS.defaultBlockState();
        }
        if (side) {
            // ly is the height within a storey (y % 5), so 2 and 3 give a two-high window on each
            // floor.
            boolean win = (z == 15 || z == 16 || z == 20 || z == 21) && (ly == 2 || ly == 3);
            return win ? glass(x, y, z) : crack(x, y, z);
        }
        if (post(x)) {
            return BAND;
        }
        boolean win = (ly == 2 || ly == 3) && (front || back);
        return win ? glass(x, y, z) : crack(x, y, z);
    }

    private BlockState crack(int x, int y, int z) {
        // About 8% of wall cells get the grey band and 3% gray concrete; the rest stay white.
        int h = hash(x, y, z) % 100;
        return h < 8 ? BAND : h < 11 ? Blocks.CONCRETE.gray().defaultBlockState() : WHITE;
    }

    private BlockState glass(int x, int y, int z) {
        int h = hash(x, y, z) % 100;
        // Roughly 45% of windows are empty, 10% cobweb and 45% glass.
        if (h < 45) {
            return AIR;
        }
        if (h < 55) {
            return Blocks.COBWEB.defaultBlockState();
        }
        return Blocks.GLASS_PANE.defaultBlockState();
    }

    private void interior(WorldGenLevel level, BoundingBox bb, RandomSource r) {
        for (int fi = 0; fi < FLOORS.length; fi++) {
            int l = FLOORS[fi];
            for (int bi = 0; bi < BAYS.length; bi++) {
                int[] bay = BAYS[bi];
                // The nest bay is skipped here and furnished later by nest.
                if (fi == nestFloor() && bi == nestBay()) {
                    continue; // the Nest owns this room
                }
                if (fi == 0 && bi == 1) {
                    entranceHall(level, bb, bay);
                } else if (fi == 1 && bi == 2) {
                    staffRoom(level, bb, bay);
                } else {
                    classroom(level, bb, bay, l);
                }
            }
            // corridor clutter: cobwebs under the ceiling, loose slabs and gravel on the floor
            for (int x = BX0 + 1; x < 27; x++) {
                // Corridor rolls use fixed z seeds 3, 4, 5 so each clutter type is independent per
                // x and per floor.
                if (roll(x, l, 3, 8)) {
                    set(level, bb, x, l + 4, CORR + 3, Blocks.COBWEB);
                }
                if (roll(x, l, 4, 10)) {
                    set(level, bb, x, l + 1, CORR + 2, slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM));
                }
                if (roll(x, l, 5, 6)) {
                    set(level, bb, x, l + 1, CORR + 1, Blocks.GRAVEL);
                }
            }
        }
    }

    /**
     * A classroom on floor slab {@code l}, bay [x0..x1], spanning z 13..18:
     * chalkboard on the x0 wall, rows of desks and chairs, a lantern, bookshelves along x1.
     */
    private void classroom(WorldGenLevel level, BoundingBox bb, int[] bay, int l) {
        int x0 = bay[0];
        int x1 = bay[1];
        int fl = l + 1;

        // green chalkboard on the x0 wall
        for (int z = 14; z <= 17; z++) {
            set(level, bb, x0, fl + 1, z, Blocks.DYED_TERRACOTTA.green().defaultBlockState());
            set(level, bb, x0, fl + 2, z, Blocks.DYED_TERRACOTTA.green().defaultBlockState());
        }
        set(level, bb, x0 + 1, fl, 15, stair(Blocks.SPRUCE_STAIRS, LEFT, Half.TOP)); // eraser ledge
        set(level, bb, x0 + 1, fl, 16, stair(Blocks.SPRUCE_STAIRS, LEFT, Half.TOP));

        // rows of desks with chairs; some desks broken or missing
        for (int x = x0 + 3; x <= x1 - 1; x += 2) {
            // Desks sit on odd z 13, 15, 17 every second x from x0+3; h below 22 leaves a gap,
            // below 8 a broken slab.
            for (int z = 13; z <= 18; z += 2) {
                int h = hash(x, l, z) % 100;
                if (h < 22) {
                    if (h < 8) {
                        set(level, bb, x, fl, z, slab(Blocks.BIRCH_SLAB, SlabType.BOTTOM)); // broken desk
                    }
                } else {
                    set(level, bb, x, fl, z, Blocks.BIRCH_TRAPDOOR.defaultBlockState()
                            .setValue(BlockStateProperties.HALF, Half.TOP));
                    // A chair is placed only for h above 30 and only if it stays inside the bay.
                    if (h > 30 && x + 1 <= x1) {
                        set(level, bb, x + 1, fl, z, stair(Blocks.OAK_STAIRS, RIGHT, Half.BOTTOM)); // chair
                    }
                }
            }
        }
        // hanging lantern over the middle of the room
        set(level, bb, (x0 + x1) / 2, fl + 3, 15,
                Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, Boolean.valueOf(true)));
        // bookshelves along the x1 side
        for (int z = 13; z <= 18; z++) {
            if (roll(x1, l, z, 60)) {
                set(level, bb, x1, fl, z, Blocks.CHISELED_BOOKSHELF.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT));
            }
        }
        // a cobweb in a corner
        if (roll(x0, l, 1, 50)) {
            set(level, bb, x1 - 1, fl + 3, 18, Blocks.COBWEB);
        }
    }

    /** the entrance bay on the ground: bookshelves on both sides, a lantern and a potted dead bush */
    private void entranceHall(WorldGenLevel level, BoundingBox bb, int[] bay) {
        for (int z = 14; z <= 17; z++) {
            for (int y = 1; y <= 2; y++) {
                set(level, bb, bay[0] + 1, y, z, Blocks.CHISELED_BOOKSHELF.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT));
                set(level, bb, bay[1] - 1, y, z, Blocks.CHISELED_BOOKSHELF.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT));
            }
        }
        set(level, bb, 14, 4, 16, Blocks.LANTERN.defaultBlockState()
                .setValue(BlockStateProperties.HANGING, Boolean.valueOf(true)));
        set(level, bb, 13, 1, 18, Blocks.POTTED_DEAD_BUSH);
    }

    /** the staff room: a bookshelf wall, a desk with chairs and a lectern, a barrel and a loot chest */
    private void staffRoom(WorldGenLevel level, BoundingBox bb, int[] bay) {
        // The staff room is always on the middle floor, so it uses FLOORS[1] directly instead of a
        // parameter.
        int fl = FLOORS[1] + 1;
        for (int z = 13; z <= 18; z++) {
            set(level, bb, bay[1], fl, z, Blocks.BOOKSHELF);
            set(level, bb, bay[1], fl + 1, z, roll(bay[1], fl + 1, z, 30) ? AIR : Blocks.BOOKSHELF.defaultBlockState());
        }
        // desk with a chair at each end and a lectern on top
        fill(level, bb, bay[0] + 2, fl, 15, bay[0] + 4, fl, 16, Blocks.SPRUCE_PLANKS.defaultBlockState());
        set(level, bb, bay[0] + 1, fl, 15, stair(Blocks.SPRUCE_STAIRS, LEFT, Half.BOTTOM));
        set(level, bb, bay[0] + 5, fl, 16, stair(Blocks.SPRUCE_STAIRS, RIGHT, Half.BOTTOM));
        set(level, bb, bay[0] + 3, fl + 1, 15, Blocks.LECTERN.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
        set(level, bb, bay[0], fl, 18, Blocks.BARREL);
        chest(level, bb, bay[0], fl, 13, RIGHT, LOOT);
    }

    /** stairs beside the bays: two runs with landings and a railing */
    private void stairs(WorldGenLevel level, BoundingBox bb) {
        // run 1: y 1-5 along x 27..28
        for (int i = 0; i < 5; i++) {
            // Run 1 climbs toward lower z, from z 21 at y 1 to the landing at z 17, y 5.
            int z = 21 - i;
            int y = 1 + i;
            for (int x = 27; x <= 28; x++) {
                set(level, bb, x, y, z, i == 4 ? Blocks.SMOOTH_STONE.defaultBlockState()
                        : stair(Blocks.STONE_BRICK_STAIRS, BACK, Half.BOTTOM));
                // Fill below each step down to y 1 so the run is solid rather than floating.
                for (int k = y - 1; k >= 1; k--) {
                    set(level, bb, x, k, z, Blocks.STONE_BRICKS);
                }
            }
        }
        // Cuts the slab over run 1 (z 18..21) so the climb isn't blocked; z 17 stays as the
        // landing.
        fill(level, bb, 27, 5, 18, 28, 5, 21, AIR); // stairwell opening in the first slab
        // run 2: y 6-10 along x 29..30
        for (int i = 0; i < 5; i++) {
            // Run 2 climbs toward higher z, from z 14 at y 6 to the landing at z 18, y 10.
            int z = 14 + i;
            int y = 6 + i;
            for (int x = 29; x <= 30; x++) {
                set(level, bb, x, y, z, i == 4 ? Blocks.SMOOTH_STONE.defaultBlockState()
                        : stair(Blocks.STONE_BRICK_STAIRS, FWD, Half.BOTTOM));
                for (int k = y - 1; k >= 6; k--) {
                    // fill the column down to the previous landing
                    set(level, bb, x, k, z, Blocks.STONE_BRICKS);
                }
            }
        }
        // Cuts the slab over run 2 so it reaches the top floor.
        fill(level, bb, 29, 10, 13, 30, 10, 17, AIR); // stairwell opening in the second slab
        // railing beside the first stairwell opening
        for (int z = 17; z <= 21; z++) {
            set(level, bb, 26, 6, z, Blocks.IRON_BARS);
        }
    }

    private void roof(WorldGenLevel level, BoundingBox bb) {
        for (int x = BX0; x <= BX1; x++) {
            for (int z = BZ0; z <= BZ1; z++) {
                boolean edge = x == BX0 || x == BX1 || z == BZ0 || z == BZ1;
                if (edge) {
                    set(level, bb, x, ROOF + 1, z, slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM));
                    if (!roll(x, ROOF + 2, z, 25)) {
                        set(level, bb, x, ROOF + 2, z, Blocks.IRON_BARS);
                    }
                } else if (roll(x, ROOF, z, 10)) {
                    set(level, bb, x, ROOF + 1, z, Blocks.MOSS_CARPET);
                }
            }
        }
        // rooftop block: iron-bar base, concrete body, slab cap
        fill(level, bb, 22, ROOF + 1, BZ0 + 4, 24, ROOF + 1, BZ0 + 7, Blocks.IRON_BARS.defaultBlockState());
        fill(level, bb, 22, ROOF + 2, BZ0 + 4, 24, ROOF + 3, BZ0 + 7, Blocks.CONCRETE.lightGray().defaultBlockState());
        fill(level, bb, 22, ROOF + 4, BZ0 + 4, 24, ROOF + 4, BZ0 + 7,
                slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM));
    }

    /** the collapsed end: everything above a slope is cleared, with rubble inside and outside */
    private void collapse(WorldGenLevel level, BoundingBox bb) {
        for (int x = BX0; x <= BX0 + 7; x++) {
            for (int z = BZ0; z <= BZ1; z++) {
                // Example: at x 2 the cut is y 9..11, at x 9 it is y 16..18, so the ruin slopes up
                // into the intact building.
                int cut = 9 + (x - BX0) + hash(x, 0, z) % 3; // cave-in surface rises with x
                // Clearing goes to ROOF+2, removing the roof rail and moss placed earlier;
                // collapse must run after roof.
                for (int y = cut; y <= ROOF + 2; y++) {
                    set(level, bb, x, y, z, AIR);
                }
                // Rubble only where the cut lies below the middle slab level, and only inside the
                // walls.
                if (cut < 11 && roll(x, 1, z, 45) && x > BX0 && x < BX0 + 7 && z > BZ0 && z < BZ1) {
                    int h = hash(x, 2, z) % 3;
                    set(level, bb, x, 6, z, h == 0 ? Blocks.COBBLESTONE : h == 1 ? Blocks.ANDESITE : Blocks.GRAVEL);
                }
            }
        }
        // rubble spilled on the ground beside the collapsed end
        for (int x = 0; x < BX0; x++) {
            for (int z = BZ0; z <= BZ1; z++) {
                int h = hash(x, 3, z) % 100;
                if (h < 60) {
                    set(level, bb, x, 1, z, h < 20 ? Blocks.COBBLESTONE.defaultBlockState()
                            : h < 40 ? Blocks.GRAVEL.defaultBlockState()
                            : stair(Blocks.STONE_BRICK_STAIRS, h % 2 == 0 ? FWD : BACK, Half.BOTTOM));
                }
            }
        }
    }

    /** the Nest room: crimson growth, a shroomlight core, bones, loot and curses */
    private void nest(WorldGenLevel level, BoundingBox bb, RandomSource r) {
        int[] bay = BAYS[nestBay()];
        int l = FLOORS[nestFloor()];
        int fl = l + 1;
        int x0 = bay[0];
        int x1 = bay[1];
        int cx = (x0 + x1) / 2;
        int cz = 16;

        // crimson floor, wall growth and vines
        for (int x = x0; x <= x1; x++) {
            // z 13..18 is the room in front of the corridor wall.
            for (int z = BZ0 + 1; z < CORR; z++) {
                int h = hash(x, l, z) % 100;
                set(level, bb, x, l, z, h < 35 ? Blocks.NETHER_WART_BLOCK.defaultBlockState()
                        : h < 60 ? Blocks.CRIMSON_NYLIUM.defaultBlockState()
                        : Blocks.SMOOTH_STONE.defaultBlockState());
                boolean wallSide = x == x0 || x == x1 || z == BZ0 + 1 || z == CORR - 1;
                if (wallSide && h % 3 != 0) {
                    set(level, bb, x, fl + h % 3, z, Blocks.NETHER_WART_BLOCK);
                }
                if (roll(x, l + 4, z, 25)) {
                    set(level, bb, x, fl + 2, z, Blocks.WEEPING_VINES_PLANT);
                    set(level, bb, x, fl + 1, z, Blocks.WEEPING_VINES);
                } else if (roll(x, l + 1, z, 12)) {
                    set(level, bb, x, fl, z, Blocks.CRIMSON_ROOTS);
                }
            }
        }
        // the core: a knot of nether wart around shroomlight
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy <= 2; dy++) {
                    boolean core = dx == 0 && dz == 0 && dy == 1;
                    // Keeps cells within Manhattan distance 2 of the shroomlight, giving a rounded
                    // knot rather than a cube.
                    if (Math.abs(dx) + Math.abs(dz) + Math.abs(dy - 1) <= 2) {
                        set(level, bb, cx + dx, fl + dy, cz + dz,
                                core ? Blocks.SHROOMLIGHT : Blocks.NETHER_WART_BLOCK);
                    }
                }
            }
        }
        // scattered bone blocks beside the core
        set(level, bb, cx - 2, fl, cz - 1, Blocks.BONE_BLOCK);
        set(level, bb, cx + 2, fl, cz + 1, Blocks.BONE_BLOCK);
        set(level, bb, cx + 2, fl + 1, cz + 1, Blocks.BONE_BLOCK);

        chest(level, bb, x1 - 1, fl, BZ0 + 1, BACK, NEST_LOOT);
        // Three or four grade 4 curses, spread across the bay at z 13 or z 18.
        int n = 3 + r.nextInt(2);
        for (int i = 0; i < n; i++) {
            // Math.max keeps nextInt's bound positive if a bay were ever too narrow.
            curse(level, bb, x0 + 1 + r.nextInt(Math.max(1, x1 - x0 - 1)), fl, BZ0 + 1 + r.nextInt(2) * 5,
                    curseOf(r, Grade.GRADE_4), r);
        }
        // The grade 3 guard stands in the corridor outside the nest.
        curse(level, bb, cx, fl, CORR + 1, curseOf(r, Grade.GRADE_3), r);
        // One in four nests also gets a nest curse.
        if (r.nextInt(4) == 0) {
            curse(level, bb, cx + 2, fl, cz - 2, SpiritKind.NEST_CURSE, r);
        }
    }
}
