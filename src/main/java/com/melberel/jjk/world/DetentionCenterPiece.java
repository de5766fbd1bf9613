/*
 * Builds the detention site as one structure piece in piece-local coordinates, with y=0 as ground.
 * postProcess runs a fixed chain of builders, and later steps overwrite earlier ones: ground and
 * fence, then the building shell, its interior, the womb chamber carved into the back, a warp
 * pass, the rear yard and finally the spirits. The warp pass reads the blocks already placed, so
 * it must follow the shell, interior and womb. Variation comes from the piece seed (roster, domain
 * door, scaffolding) and from position hashes, not from the RandomSource handed to postProcess.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.sorcerer.Grade;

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
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Eishu juvenile detention center: a fenced yard with a guard booth, the two-storey building,
 * the Cursed Womb's flesh chamber at its back and an exercise yard behind it. y=0 is ground level.
 */
public class DetentionCenterPiece extends SitePiece {

    /**
     * Loot table for the chest that womb() sets into the altar.
     */
    static final ResourceKey<LootTable> LOOT = loot("chests/detention_center");
    /** Roll thresholds for the boss picked in {@link #roster}. */
    public static final int FINGER_BEARER_CHANCE = 40;
    public static final int WOMB_CHANCE = 35;

    /**
     * Building footprint is x 5..24 by z 9..24, and its walls sit on these four edge lines.
     */
    private static final int BX0 = 5, BX1 = 24, BZ0 = 9, BZ1 = 24; // bound the building
    /**
     * Also the top of the bar fences and the y of the stair's last step.
     */
    private static final int F2 = 5;        // second-floor level
    /**
     * The roof slab is at y=9, and parapet slabs sit at y=10.
     */
    private static final int ROOF = 9;
    /**
     * Far z of the outer yard and fence (1..38). The rear exercise yard lies inside it at z
     * 26..37.
     */
    private static final int FZ = 38;
    /**
     * The chamber spans x 9..20 with its front wall at z=18; womb() runs to z=23 against the
     * building's back wall at 24. LZ has the same value as interior()'s lobby wall z.
     */
    private static final int WX0 = 9, WX1 = 20, WZ0 = 18, LZ = 13; // womb chamber; lobby wall z
    /**
     * The four columns x 13..16 are reused for the front gate slot, the path, the entrance, the
     * corridor and the chamber doorway.
     */
    private static final int CX0 = 13, CX1 = 16; // entrance and corridor
    /**
     * Centre for warp()'s distance test; x 14.5 lies between the two middle corridor columns, 14
     * and 15.
     */
    private static final double CORE_X = 14.5, CORE_Y = 3.0, CORE_Z = 21.0; // womb heart

    /**
     * Used when the structure is first placed; the seed drives roster, hasDomainDoor and the
     * scaffold pattern.
     */
    public DetentionCenterPiece(int x, int y, int z, Direction facing, long seed) {
        super(WorldSetup.DETENTION_PIECE.get(), x, y, z, facing,
                SiteKind.DETENTION, seed);
    }

    /**
     * Rebuilds the piece from saved data, so it must restore the same seed for generation to
     * repeat.
     */
    public DetentionCenterPiece(CompoundTag tag) {
        super(WorldSetup.DETENTION_PIECE.get(), tag);
    }

    /**
     * Depends only on the seed, so the same list comes back every time for one seed. Index 0 is
     * always the boss, followed by 2..4 weaker spirits, giving 3..5 entries. Example: pick 52 is
     * not below 40 but is below 75, so the boss is CURSED_WOMB.
     */
    public static List<SpiritKind> roster(long seed) {
        // XOR with a different constant from the one curses() uses, so the roster and placement
        // streams do not repeat each other.
        RandomSource r = RandomSource.create(seed ^ 0xE15L);
        List<SpiritKind> who = new ArrayList<>();
        int pick = r.nextInt(100);
        who.add(pick < FINGER_BEARER_CHANCE ? SpiritKind.FINGER_BEARER :
                pick < FINGER_BEARER_CHANCE + WOMB_CHANCE ? SpiritKind.CURSED_WOMB :
                fitting(r, 3.0f, 6.5f, false, Grade.GRADE_1));
        // nextInt(3) gives 0..2, so 2..4 lesser spirits.
        int weak = 2 + r.nextInt(3);
        for (int i = 0; i < weak; i++)
            who.add(fitting(r, 1.6f, 2.8f, false, Grade.GRADE_3, Grade.GRADE_4));
        return who;
    }

    /** World position of the womb chamber's centre. */
    public BlockPos wombCenter() { return worldPos(14, 1, 21); }
    /** World position in the lobby. */
    public BlockPos lobbyCenter() { return worldPos(10, 1, 12); }

    /**
     * Step order matters: yard clears the ground first, interior partitions the open shell, womb
     * overwrites part of the interior, warp reads the finished blocks, and curses goes last.
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos origin) {
        // Clears y 1..2 over the whole area before anything else is built on it.
        yard(level, chunk);
        fence(level, chunk);
        booth(level, chunk);
        car(level, chunk, 2, 3, 1, false, 5,
                Blocks.CONCRETE.black(), Blocks.CONCRETE_SLAB.black(), false);
        // One post at each corner of x 0..29, z 0..39, one block outside the fence rim at 1..28
        // and 1..38.
        for (int[] p : new int[][]{{0, 0}, {29, 0}, {0, 39}, {29, 39}}) veilPost(level, chunk, p[0], p[1], 4);
        shell(level, chunk);
        interior(level, chunk);
        womb(level, chunk);
        warp(level, chunk);
        courtyard(level, chunk);
        curses(level, chunk);
    }

    /** Whether the small room off the lobby gets an innate domain door (~40%). */
    public boolean hasDomainDoor() {
        // floorMod keeps the result in 0..99 even for a negative seed; example: seed>>5 = -7 gives
        // 93, which is 40 or more, so no door.
        return Math.floorMod(seed >> 5, 100) < FINGER_BEARER_CHANCE;
    }

    /** Exercise yard behind the building, fenced off from it. */
    private void courtyard(WorldGenLevel level, BoundingBox bb) {
        // zw=26 and za=37 give twelve rows, with the divider fence one row earlier at z=25, just
        // behind the back wall at 24.
        int zw = BZ1 + 2, za = zw + 11;    // yard rows
        for (int x = 3; x <= 26; x++) {
            for (int z = zw; z <= za; z++) {
                // Lines are the outer border, the column x=14, and the row z = zw + 11/2 = 31.
                boolean wall = x == 3 || x == 26 || z == zw || z == za
                        || x == CX0 + 1 || z - zw == (za - zw) / 2; // painted court lines
                set(level, bb, x, 0, z, wall ? WHITE : hash(x, 1, z) % 9 == 0
                        ? s(Blocks.CRACKED_STONE_BRICKS) : GRAY);
            }
        }
        // iron + concrete fence between building and yard, open at x 13..16
        for (int x = 2; x <= 27; x++) {
            // Posts fall where x%5==2 (2, 7, 12, 17, 22, 27). Columns 13..16 are left open,
            // matching the corridor width.
            for (int y = 1; y <= F2; y++)
                set(level, bb, x, y, zw - 1, x % 5 == 2 ? s(Blocks.ANDESITE_WALL)
                        : x >= 13 && x <= 16 ? AIR : s(Blocks.IRON_BARS));
            set(level, bb, x, F2 + 1, zw - 1, x >= 13 && x <= 16 ? AIR :
                    s(Blocks.IRON_CHAIN).setValue(BlockStateProperties.AXIS, Direction.Axis.X));
        }
        // Cuts a doorway through the building's back wall at z=24, behind the womb chamber, which
        // stops at z=23.
        for (int x = 14; x <= 15; x++)
            for (int y = 1; y <= 2; y++) set(level, bb, x, y, BZ1, AIR);
        // Iron door in that opening, leading out to the yard.
        door(level, bb, 14, 1, BZ1, Blocks.IRON_DOOR, BACK, true);
        // post with a hanging chain at the far end
        for (int y = 1; y <= 4; y++) set(level, bb, CX0 + 1, y, za, s(Blocks.ANDESITE_WALL));
        set(level, bb, CX0 + 1, 5, za, WHITE);
        set(level, bb, CX0 + 1, 4, za - 1,
                s(Blocks.IRON_CHAIN).setValue(BlockStateProperties.AXIS, Direction.Axis.Y));
        // stair seats along the sides
        for (int z = zw + 2; z <= za - 2; z += 3) {
            set(level, bb, BX0 - 1, 1, z, step(Blocks.STONE_STAIRS, LEFT));
            set(level, bb, BZ1 + 1, 1, z, step(Blocks.STONE_STAIRS, RIGHT));
        }
        // flagpole with a white flag
        for (int y = 1; y <= 8; y++) set(level, bb, BX1, y, zw + 1, s(Blocks.IRON_BARS));
        set(level, bb, BX1, 8, zw + 2, Blocks.WOOL.white().defaultBlockState());
        set(level, bb, BX1, 7, zw + 2, Blocks.WOOL.white().defaultBlockState());
        // Plant tufts are placed at y=1 on top of the yard surface.
        for (int[] d : new int[][]{{6, zw + 3}, {19, zw + 7}, {9, za - 2}})
            set(level, bb, d[0], 1, d[1], Blocks.SHORT_GRASS);
        set(level, bb, BX1 - 4, 0, zw + 4, s(Blocks.WATER));
    }

    /** Gravel and dirt ground with mud puddles, a concrete path to the entrance. */
    private void yard(WorldGenLevel level, BoundingBox bb) {
        // Covers the whole fenced area, including the rim cells that fence() later builds over.
        for (int x = 1; x <= 28; x++) {
            for (int z = 1; z <= FZ; z++) {
                // Bucket thresholds on h: 0..59 gravel, 60..77 path, 78..87 andesite, 88..94 dirt,
                // and the rest coarse dirt.
                int h = hash(x, 0, z) % 100;
                BlockState floor = h < 60 ? s(Blocks.GRAVEL) : h < 78
                        ? s(Blocks.DIRT_PATH) : h < 88 ? s(Blocks.ANDESITE)
                        : h < 95 ? s(Blocks.DIRT) : s(Blocks.COARSE_DIRT);
                // Only in front of the building (z<9). The two edge columns 13 and 16 get the
                // lighter border.
                if (x >= CX0 && x <= CX1 && z < ROOF) // path from the gate
                    floor = x == CX0 || x == CX1 ? LGRAY : GRAY;
                // A one-block ring around the footprint (x 4..25, z 8..25) that skips path cells.
                // Example: (14, 8) stays path because x is in 13..16 and z<9.
                if (x >= BX0 - 1 && x <= BX1 + 1 && z >= BZ0 - 1 && z <= BZ1 + 1 && (x < CX0 || x > CX1 || z >= ROOF))
                    floor = s(Blocks.SMOOTH_STONE); // apron around the building
                set(level, bb, x, 0, z, floor);
                // Only two layers are cleared, so terrain above y=2 is left unless a later builder
                // replaces it.
                for (int y = 1; y <= 2; y++) set(level, bb, x, y, z, AIR);
            }
        }
        // Each puddle is water at ground level with mud directly under it.
        for (int[] pd : new int[][]{{7, 4}, {8, 4}, {20, 6}, {26, 14}, {3, 18}, {4, 18}, {11, 27}, {22, 26}}) {
            set(level, bb, pd[0], 0, pd[1], s(Blocks.WATER));
            set(level, bb, pd[0], -1, pd[1], s(Blocks.MUD));
        }
    }

    /**
     * Rings the yard rim with a low concrete base, bars and a chain top, placing posts at regular
     * steps.
     */
    private void fence(WorldGenLevel level, BoundingBox bb) {
        for (int x = 1; x <= 28; x++) {
            for (int z = 1; z <= FZ; z++) {
                boolean rim = x == 1 || x == 28 || z == 1 || z == FZ;
                // Inner cells are skipped, and so is the front-row slot x 13..16 where the gate
                // opens.
                if (!rim || z == 1 && x >= 13 && x <= 16) continue; // front-gate slot at x=13-16
                // w runs along the wall being built: x on the front and back rows, z on the side
                // rows.
                int w = z == 1 || z == FZ ? x : z;
                // A post goes where w%4==1, for example x=5 on the front row. The corner rule is
                // needed because corners at 28 or 38 do not meet the modulo test.
                boolean post = w % 4 == 1 || (x == 1 || x == 28) && (z == 1 || z == FZ);
                set(level, bb, x, 0, z, LGRAY);
                set(level, bb, x, 1, z, post ? s(Blocks.ANDESITE_WALL) : LGRAY);
                // Bars fill y 2..5; at y=6 the chain axis follows the wall direction.
                for (int y = 2; y <= F2; y++)
                    set(level, bb, x, y, z, post ? s(Blocks.ANDESITE_WALL)
                            : s(Blocks.IRON_BARS));
                set(level, bb, x, F2 + 1, z, post ? s(Blocks.ANDESITE_WALL) :
                        s(Blocks.IRON_CHAIN).setValue(BlockStateProperties.AXIS,
                                z == 1 || z == FZ ? Direction.Axis.X : Direction.Axis.Z));
            }
        }
        // Posts at x=12 and x=17 frame the four-wide gate slot. They rise to y=6 and are capped by
        // a slab at y=7.
        for (int x : new int[]{12, 17}) { // gate posts
            for (int y = 1; y <= 6; y++) set(level, bb, x, y, 1, LGRAY);
            set(level, bb, x, 7, 1, bottom(Blocks.SMOOTH_STONE_SLAB));
        }
        // A short run of bars at z=2, in front of the booth.
        for (int x = 18; x <= 21; x++) // bars beside the booth
            for (int y = 1; y <= 3; y++) set(level, bb, x, y, 2, s(Blocks.IRON_BARS));
        // The sign sits at z=0, outside the fence line.
        sign(level, bb, 12, 3, 0, Blocks.SPRUCE_WALL_SIGN, BACK, false, "英集少年院",
                "jjk.world.sign.eishu_juvenile", "jjk.world.sign.detention_center", "jjk.world.sign.no_entry");
    }

    /** Guard booth inside the gate. */
    private void booth(WorldGenLevel level, BoundingBox bb) {
        // A 4x4 booth at x 20..23, z 3..6, with a hollow 2x2 inside.
        int x0 = 20, x1 = 23, z0 = 3, z1 = 6;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // On edge cells, y=1 is concrete and y=3 is white. At y=2 the XOR is true only on
                // non-corner edge cells, which get glass; corners stay white.
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                set(level, bb, x, 0, z, s(Blocks.SMOOTH_STONE));
                // The cell (x0+1, z1) is excluded from the glass so the door can occupy it.
                for (int y = 1; y <= 3; y++)
                    set(level, bb, x, y, z, !edge ? AIR : y == 1 ? LGRAY
                            : y == 2 && (x == x0 || x == x1) != (z == z0 || z == z1)
                                    && !(x == x0 + 1 && z == z1) ? s(Blocks.GLASS_PANE) : WHITE);
                set(level, bb, x, 4, z, LGRAY);
            }
        }
        // The door goes in the z1 wall at the cell kept free of glass.
        door(level, bb, x0 + 1, 1, z1, Blocks.IRON_DOOR, FWD, true);
        set(level, bb, x1 - 1, 1, z0 + 1, top(Blocks.SMOOTH_STONE_SLAB)); // counter
        set(level, bb, x1 - 1, 2, z0 + 1, s(Blocks.LANTERN));
        set(level, bb, x0 + 1, 1, z0 + 1, step(Blocks.SPRUCE_STAIRS, LEFT));
        set(level, bb, 21, F2, 4, s(Blocks.LIGHTNING_ROD.waxed().unaffected()));
    }

    /** The main building's walls, floors, roof and entrance. */
    private void shell(WorldGenLevel level, BoundingBox bb) {
        // walls, floor, ceiling
        for (int x = BX0; x <= BX1; x++) {
            // Every column from y=0 to ROOF+1 is decided here, so the shell overwrites whatever
            // yard() placed inside the footprint.
            for (int z = BZ0; z <= BZ1; z++) {
                // ex marks the front and back walls (z on BZ0 or BZ1), and ez marks the side
                // walls.
                boolean ex = z == BZ0 || z == BZ1;
                boolean ez = x == BX0 || x == BX1;
                // Corners are both ex and ez and become a solid concrete column further down.
                boolean wall = ex || ez;
                // Used for the window rhythm. Example: x=12 on the front wall has 12%5==2, so it
                // gets bars at y 2, 3 and 7.
                int w = ex ? x : z; // position along the wall
                set(level, bb, x, 0, z, wall ? LGRAY : (x + z) % 2 == 0
                        ? s(Blocks.POLISHED_ANDESITE) : s(Blocks.SMOOTH_STONE));
                // For interior cells the loop leaves air except the floor slab at y=5 and the roof
                // at y=9.
                for (int y = 1; y <= ROOF + 1; y++) {
                    BlockState s;
                    // The branch order matters: the parapet and roof rows win first, then interior
                    // cells, then corners, bands and the repeating facade pattern.
                    if (y == ROOF + 1)
                        s = wall ? bottom(Blocks.SMOOTH_STONE_SLAB) : AIR;           // parapet slabs
                    else if (y == ROOF)
                        s = wall ? GRAY : LGRAY;                                 // roof
                    else if (!wall)
                        s = y == 5 ? s(Blocks.SMOOTH_STONE) : AIR;              // upper floor
                    else if (ex && ez) s = LGRAY;                                    // corner column
                    else if (y == 5) s = GRAY;                                   // floor band
                    else if (y == 1) s = LGRAY;                                  // skirting band
                    else if (w % 5 == 0) s = LGRAY;                              // pale buttress strip
                    else if ((y == 2 || y == 3 || y == 7) && w % 5 == 2) s = s(Blocks.IRON_BARS);
                    else if (y == 7 && w % 5 == 3) s = s(Blocks.IRON_BARS);
                    else s = WHITE;
                    set(level, bb, x, y, z, s);
                }
            }
        }
        // front entrance (z=BZ0) with glass sides and a canopy
        for (int x = CX0; x <= CX1; x++) {
            // In the front wall, x 13 and 16 become glass and x 14..15 stay open up to y=3.
            for (int y = 1; y <= 3; y++)
                set(level, bb, x, y, BZ0, x == CX0 || x == CX1 ? s(Blocks.GLASS_PANE) : AIR);
            set(level, bb, x, 4, BZ0, LGRAY);
            // The canopy slabs cover z 6..8 in front of the entrance.
            for (int z = BZ0 - 3; z < BZ0; z++) // canopy
                set(level, bb, x, 4, z, top(Blocks.SMOOTH_STONE_SLAB));
        }
        // One more slab on each side, at x 12 and 17, widens the front edge of the canopy.
        for (int xp : new int[]{CX0 - 1, CX1 + 1}) set(level, bb, xp, 4, BZ0 - 1, top(Blocks.SMOOTH_STONE_SLAB));
        set(level, bb, 14, 3, BZ0 - 1, hanging(Blocks.LANTERN));
        // Mounted at z=8, on the outside face of the front wall.
        sign(level, bb, 18, 2, BZ0 - 1, Blocks.SPRUCE_WALL_SIGN, BACK, false, "英集少年院",
                "jjk.world.sign.eishu_juvenile", "jjk.world.sign.detention_center", "法務省");
        // rooftop unit
        for (int ox = 0; ox <= 1; ox++) for (int oz = 0; oz <= 1; oz++) {
            set(level, bb, BX1 - 4 + ox, ROOF + 1, BZ1 - 4 + oz, s(Blocks.ANDESITE_WALL));
            set(level, bb, BX1 - 4 + ox, ROOF + 2, BZ1 - 4 + oz, s(Blocks.SMOOTH_QUARTZ));
            set(level, bb, BX1 - 4 + ox, ROOF + 3, BZ1 - 4 + oz, s(Blocks.SMOOTH_QUARTZ));
        }
        // roof vent
        set(level, bb, 8, ROOF + 1, 12, s(Blocks.POLISHED_DIORITE));
        set(level, bb, 9, ROOF + 1, 12, s(Blocks.POLISHED_DIORITE));
        set(level, bb, 8, ROOF + 2, 12, trapdoor(Blocks.IRON_TRAPDOOR, BACK, false, Half.BOTTOM));
        set(level, bb, 9, ROOF + 2, 12, trapdoor(Blocks.IRON_TRAPDOOR, BACK, false, Half.BOTTOM));
    }

    /** Orients one half of a bed. */
    private static BlockState bed(BlockState base, Direction facing, BedPart part) {
        // Callers place FOOT and HEAD in two adjacent cells themselves, one state at a time.
        return base.setValue(BlockStateProperties.HORIZONTAL_FACING, facing)
                .setValue(BlockStateProperties.BED_PART, part);
    }

    /**
     * Divides the shell's hollow into a lobby (z 10..12), cells either side of a corridor (z
     * 14..17) and an upper floor at y=6, then furnishes it.
     */
    private void interior(WorldGenLevel l, BoundingBox b) {
        // z2 equals LZ and fz equals WZ0; uy sits one above the y=5 floor slab.
        int z2 = 13, fz = 18, ux = 17, uy = 6; // lobby wall z, back wall z, wall gap end x, upper floor y
        // The wall spans x 6..23 at z=13, with an opening at x 14..15 up to y=3.
        for (int x = BX0 + 1; x < BX1; x++) { // lobby wall, corridor opening centred
            for (int y = 1; y < F2; y++)
                set(l, b, x, y, z2, x >= CX0 + 1 && x <= CX1 - 1 && y <= 3
                        ? AIR : y == 1 ? LGRAY : WHITE);
        }
        // z runs 14..18, putting the corridor walls at x=12 and x=17.
        for (int z = CX0 + 1; z <= fz; z++) { // corridor walls
            for (int y = 1; y < F2; y++) {
                set(l, b, CX0 - 1, y, z, y == 1 ? LGRAY : WHITE);
                set(l, b, CX1 + 1, y, z, y == 1 ? LGRAY : WHITE);
            }
        }
        // These walls cover x 6..11 and 18..23 at z=18. The row y = CX0-8 = 5 is skipped so the
        // shell's upper-floor slab stays in place.
        for (int x = BX0 + 1; x < BX1; x++) // back wall, open behind the corridor
            if (x < CX0 - 1 || x > CX1 + 1)
                for (int y = 1; y < ROOF; y++)
                    if (y != CX0 - 8) set(l, b, x, y, fz, WHITE);
        // Cell door on the west corridor wall at z=15, starting at y=1.
        door(l, b, CX0 - 1, 1, z2 + 2, Blocks.IRON_DOOR, RIGHT, true);
        // The east door starts at y=2, so a concrete block is placed under it at y=1.
        door(l, b, CX1 + 1, 2, z2 + 3, Blocks.IRON_DOOR, LEFT, false);
        set(l, b, CX1 + 1, 1, z2 + 3, LGRAY);
        set(l, b, CX1 + 1, 3, z2 + 2, s(Blocks.IRON_BARS)); // cell windows
        set(l, b, CX0 - 1, 3, z2 + 3, s(Blocks.IRON_BARS));
        // cells: bunks and cauldrons
        set(l, b, CX0 - 6, 1, z2 + 1, bed(Blocks.BED.gray().defaultBlockState(), FWD, BedPart.FOOT));
        set(l, b, CX0 - 6, 1, z2 + 2, bed(Blocks.BED.gray().defaultBlockState(), FWD, BedPart.HEAD));
        set(l, b, CX0 - 3, 1, z2 + 4, s(Blocks.CAULDRON));
        set(l, b, CX0 - 6, 3, z2 + 4, top(Blocks.SMOOTH_STONE_SLAB));
        // Places beds at x=22, one at y2/z14 and one at y3/z15.
        for (int y = 2; y <= 3; y++)
            set(l, b, BX1 - 2, y, z2 + 1 + y - 2, bed(Blocks.BED.gray().defaultBlockState(), LEFT, BedPart.HEAD));
        set(l, b, CX1 + 4, 3, z2 + 4, s(Blocks.CAULDRON));
        set(l, b, CX1 + 3, 4, z2 + 1, upside(Blocks.SPRUCE_STAIRS, RIGHT));
        // The counter spans x 8..12 at z=11, with a quartz stair at x=10.
        for (int x = CX0 - 5; x <= CX0 - 1; x++) // reception counter
            set(l, b, x, 1, z2 - 2, x == CX0 - 3 ? step(Blocks.SMOOTH_QUARTZ_STAIRS, LEFT)
                    : top(Blocks.SMOOTH_STONE_SLAB));
        set(l, b, CX0 - 1, 1, z2 - 3, s(Blocks.LECTERN).setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
        // Two spruce seats at x 6..7 on the front-most lobby row, z=10.
        for (int x = CX0 - 7; x <= CX0 - 6; x++) set(l, b, x, 1, z2 - 3, step(Blocks.SPRUCE_STAIRS, FWD));
        // small room off the lobby
        for (int y = 1; y <= 3; y++) {
            set(l, b, CX1, y, z2 - 2, LGRAY);
            set(l, b, CX1 + 2, y, z2 - 2, LGRAY);
        }
        set(l, b, CX1 + 1, 3, z2 - 2, LGRAY);
        // Jambs at x 16 and 18 and a lintel at x=17, y=3 frame this door. The domain door replaces
        // it only when both door cells, y1 and y2, pass inChunk.
        door(l, b, CX1 + 1, 1, z2 - 2, Blocks.IRON_DOOR, FWD, false); // closed door
        // the door may lead into an innate domain
        if (hasDomainDoor() && inChunk(b, CX1 + 1, 1, z2 - 2) && inChunk(b, CX1 + 1, 2, z2 - 2))
            InnateDomain.placeDoor(l, worldPos(CX1 + 1, 1, z2 - 2), world(FWD));
        // staircase to the upper floor
        for (int i = 0; i < F2; i++) {
            // Each step moves one block west and one up: i=0 is at x=23, y=1, and i=4 is at x=19,
            // y=5, which is the floor level.
            int x = BX1 - 1 - i;
            set(l, b, x, 1 + i, z2 - 1, step(Blocks.STONE_BRICK_STAIRS, LEFT));
            // Fills the space under each step with concrete.
            for (int y = 1; y < 1 + i; y++) set(l, b, x, y, z2 - 1, LGRAY);
            // Opens the y=5 floor above steps i=0..3 (x 20..23) on two rows so there is headroom;
            // the top step meets the floor.
            if (i < F2 - 1) set(l, b, x, F2, z2 - 1, AIR); // stairwell opening
            if (i < F2 - 1) set(l, b, x, F2, z2 - 2, AIR);
        }
        // dormitory beds upstairs
        for (int x = BX0 + 1; x <= z2 + 2; x += 3) {
            set(l, b, x, uy, z2 - 3, bed(Blocks.BED.white().defaultBlockState(), FWD, BedPart.FOOT));
            set(l, b, x, uy, z2 - 2, bed(Blocks.BED.white().defaultBlockState(), FWD, BedPart.HEAD));
            set(l, b, x + 1, uy, z2 - 3, trapdoor(Blocks.IRON_TRAPDOOR, FWD, true, Half.BOTTOM));
        }
        // storage barrels upstairs
        for (int x = BX0 + 1; x <= BX0 + 5; x++)
            set(l, b, x, uy, fz - 1, s(Blocks.BARREL)
                    .setValue(BlockStateProperties.FACING, Direction.SOUTH));
        // broken gap in the upper back wall
        for (int x = ux - F2; x <= ux; x++)
            for (int y = uy; y <= uy + 2; y++)
                if (hash(x, y, 7) % 4 != 0 || y > uy) set(l, b, x, y, fz, AIR);
        // Places x = 8, 14 and 20: a shelf at y=4 in the lobby and a lamp under the roof on the
        // lobby wall line.
        for (int x = BX0 + 3; x <= BX1 - 3; x += 6) { // shelves and ceiling lamps
            set(l, b, x, F2 - 1, z2 - 2, top(Blocks.SMOOTH_STONE_SLAB));
            set(l, b, x, ROOF - 1, z2, s(Blocks.REDSTONE_LAMP));
        }
        // Torches at x=6, y=3 on lobby rows 10 and 12, and at x=23, y=8 on rows 13 and 15.
        for (int z : new int[]{z2 - 3, z2 - 1}) { // wall torches
            set(l, b, BX0 + 1, 3, z, s(Blocks.REDSTONE_WALL_TORCH).setValue(RedstoneTorchBlock.LIT, true)
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT));
            set(l, b, BX1 - 1, ROOF - 1, z + 3, s(Blocks.REDSTONE_WALL_TORCH).setValue(RedstoneTorchBlock.LIT, true)
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT));
        }
        // Torches at x=13, y=3 on z 14 and 16.
        for (int z = z2 + 1; z < fz; z += 2) // torches along the corridor
            set(l, b, CX0, 3, z, s(Blocks.REDSTONE_WALL_TORCH).setValue(RedstoneTorchBlock.LIT, true)
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT));
    }

    /** The Cursed Womb's flesh chamber at the back of the building. */
    private void womb(WorldGenLevel l, BoundingBox b) {
        // flesh walls, crimson floor, open interior
        for (int x = WX0; x <= WX1; x++) {
            // z runs 18..22 before 24, so the chamber has no wall of its own at the back; the
            // shell wall at z=24 and the altar row at z=23 close it.
            for (int z = WZ0; z < 24; z++) {
                // Side walls are x 9 and 20, and z=18 is the front wall.
                boolean wall = x == WX0 || x == WX1 || z == WZ0;
                for (int y = 1; y < 9; y++) {
                    if (wall) {
                        // On the side walls the y=5 cell is left as it was. The front wall at z=18
                        // is filled there too.
                        if (y == 5 && z != WZ0) continue;               // keep the upper floor's edge
                        set(l, b, x, y, z, hash(x, y, z) % 3 == 0
                                ? s(Blocks.CRIMSON_HYPHAE) : s(Blocks.NETHER_WART_BLOCK));
                    } else set(l, b, x, y, z, AIR);
                }
                // Inside, every y from 1 to 8 became air above, which removes the upper floor over
                // the chamber. Soil goes at y=0 and a patchy wart ceiling at y=8.
                if (!wall) {
                    set(l, b, x, 0, z, hash(x, 0, z) % 3 == 0
                            ? s(Blocks.SOUL_SOIL) : s(Blocks.CRIMSON_NYLIUM));
                    set(l, b, x, 8, z, hash(x, 9, z) % 3 == 0 ? s(Blocks.NETHER_WART_BLOCK) : AIR);
                }
            }
        }
        // The doorway is x 13..16, y 1..4, in line with the corridor.
        for (int x = CX0; x <= CX1; x++) // doorway from the corridor
            for (int y = 1; y <= F2 - 1; y++) set(l, b, x, y, WZ0, AIR);
        // Spans x 12..17 at y=5, one wider than the doorway on each side.
        for (int x = CX0 - 1; x <= CX1 + 1; x++) // lintel
            set(l, b, x, F2, WZ0, s(Blocks.NETHER_WART_BLOCK));
        // opening above the lintel
        for (int x = CX0; x <= CX1; x++) for (int y = F2+1; y <= 8; y++)
            set(l, b, x, y, WZ0, y == F2+1 && (x == CX0 || x == CX1)
                    ? s(Blocks.NETHER_WART_BLOCK) : AIR);
        // Pillars stand at the four inner corner spots and beside the doorway at x 12 and 17. Each
        // has shroomlight at y 3 and 6 and crying obsidian elsewhere.
        for (int[] pp : new int[][]{{9, 19}, {20, 19}, {9, 22}, {20, 22}, {CX0 - 1, WZ0}, {CX1 + 1, WZ0}})
            for (int y = 1; y <= 7; y++) // shroomlight-lit spines
                set(l, b, pp[0], y, pp[1], y % 3 == 0 ? s(Blocks.SHROOMLIGHT)
                        : s(Blocks.CRYING_OBSIDIAN));
        // Altar row at z=23: a y=1 base for x 12..17, y=2 blocks for x 13..16, and at y=3
        // shroomlights on x 13 and 16 with air between.
        for (int x = CX0 - 1; x <= CX1 + 1; x++) { // altar at the back wall
            set(l, b, x, 1, WZ0 + 5, s(Blocks.NETHER_WART_BLOCK));
            // x=14 is left as air at y=2 so the chest below can take that cell.
            if (x >= CX0 && x <= CX1) set(l, b, x, 2, WZ0 + 5, x == CX0 + 1 ? AIR : s(Blocks.NETHER_WART_BLOCK));
            set(l, b, x, 3, WZ0 + 5, x != CX0 && x != CX1 ? AIR : s(Blocks.SHROOMLIGHT));
        }
        // The chest sits at (14, 2, 23), in the gap left in the altar.
        chest(l, b, CX0 + 1, 2, WZ0 + 5, BACK, LOOT); // loot chest set in the altar
        // fleshy back wall around the altar
        for (int x = WX0 + 1; x < WX1; x++) for (int y = 1; y < F2 + 3; y++) {
            // Skipping x 12..17 at y≤3 keeps the altar and chest from being overwritten by the
            // flesh wall on the same row.
            if (x >= CX0 - 1 && x <= CX1 + 1 && y <= 3) continue; // keep the altar
            set(l, b, x, y, WZ0 + 5, hash(x, y, 5) % 4 == 0 ? s(Blocks.CRIMSON_HYPHAE)
                    : hash(x, y, 6) % 7 == 0 ? s(Blocks.SHROOMLIGHT) : s(Blocks.NETHER_WART_BLOCK));
        }
        // vines and roots
        for (int x = WX0 + 1; x < WX1; x++) for (int z = WZ0 + 1; z < 24; z++) {
            // hh 0..29 hangs vines and 30..37 places roots on the floor. Example: hh=17 gives len
            // 2, so a plant block at y=7 and a tip at y=6.
            int hh = hash(x, 77, z) % 100;
            // The last block placed (i == len) is the vine tip, and the blocks above it are the
            // plant segments.
            if (hh < 30) { // weeping vines from the ceiling
                int len = 1 + hh % 4;
                for (int i = 1; i <= len; i++)
                    set(l, b, x, F2 + 3 - i, z, i == len ? s(Blocks.WEEPING_VINES)
                            : s(Blocks.WEEPING_VINES_PLANT));
            } else if (hh < 38 && z < WZ0 + 5) set(l, b, x, 1, z, s(Blocks.CRIMSON_ROOTS));
        }
        set(l, b, CX0 + 1, 0, WZ0 + 3, s(Blocks.SOUL_SOIL));   // under the womb's centre
    }

    /** Spreads the womb's flesh through the building around its core, and wrecks the interior. */
    private void warp(WorldGenLevel level, BoundingBox bb) {
        // Scans the whole footprint from y 0 to 8.
        for (int x = BX0; x <= BX1; x++) {
            for (int z = BZ0; z <= BZ1; z++) {
                for (int y = 0; y < ROOF; y++) {
                    // The vertical offset is weighted by 1.5, squashing the sphere. Straight above
                    // the core, only cells within about 9.8 blocks pass the radius test.
                    double d = Math.sqrt((x - CORE_X) * (x - CORE_X) + (y - CORE_Y) * (y - CORE_Y) * 1.5
                            + (z - CORE_Z) * (z - CORE_Z));
                    // Cells more than 12 from the core are skipped.
                    if (d > 12.0) continue;
                    BlockState here = get(level, bb, x, y, z);
                    // Only full solid blocks are converted. Air, partial blocks, the chest and
                    // blocks already in the flesh palette are left alone.
                    if (here.isAir() || !here.isCollisionShapeFullBlock(level, worldPos(x, y, z)) ||
                            here.is(Blocks.CHEST) || here.is(Blocks.NETHER_WART_BLOCK) ||
                            here.is(Blocks.CRIMSON_HYPHAE) || here.is(Blocks.SHROOMLIGHT) || here.is(Blocks.CRYING_OBSIDIAN))
                        continue;
                    // Drawn at y+300 so the hash differs from the other hash calls at the same
                    // cell.
                    int h = hash(x, y + 300, z) % 1000;
                    // The chance falls off linearly with distance. Example: (14, 3, 15) is about
                    // 6.02 from the core, so freq is about 299, roughly 30%.
                    double freq = Math.max(0, (12.0 - d) / 12.0) * 600; // chance out of 1000
                    // Example: with freq about 299, h=250 converts the block and h=320 leaves it.
                    if (h >= freq) continue;
                    boolean shell = x == BX0 || x == BX1 || z == BZ0 || z == BZ1;
                    // A shell block is converted only when h%5==0 as well.
                    if (shell && h % 5 != 0) continue; // outer walls only rarely
                    // k 0..2 gives wart, 3 crying obsidian, 4 hyphae, and 5 soul sand on floor
                    // levels (y 0 or 5) or red terracotta elsewhere; 6 gives stripped hyphae.
                    int k = h % 7;
                    set(level, bb, x, y, z, k < 3 ? s(Blocks.NETHER_WART_BLOCK)
                            : k == 3 ? s(Blocks.CRYING_OBSIDIAN)
                            : k == 4 ? s(Blocks.CRIMSON_HYPHAE)
                            : k == 5 ? y == 0 || y == F2
                                    ? s(Blocks.SOUL_SAND) : s(Blocks.DYED_TERRACOTTA.red())
                            : s(Blocks.STRIPPED_CRIMSON_HYPHAE));
                }
            }
        }
        // buckled corridor floor and sagging ceiling
        for (int z = CX0 + 1; z < CX1 + 2; z++) {
            // z runs 14..17. Example: z=14 gives sin(18.2)·1.2 ≈ -0.73, rounded to -1, so the
            // floor sinks; z=15 gives about 0.73, rounded to 1, so a slab is raised.
            int rift = (int) Math.round(Math.sin(z * 1.3) * 1.2);
            for (int x = CX0; x <= CX1; x++) {
                // Slabs are raised only on empty floor cells, so nothing already standing there is
                // replaced.
                if (rift > 0 && get(level, bb, x, 1, z).isAir())
                    set(level, bb, x, 1, z, bottom(Blocks.SMOOTH_STONE_SLAB));
                if (rift < 0) set(level, bb, x, 0, z, (x + z) % 2 == 0
                        ? s(Blocks.SOUL_SAND) : bottom(Blocks.SMOOTH_STONE_SLAB));
            }
            // seed&3 is 0..3, so scaf is 0..2. Stairs go at x=13, y=2 for 0, x=16, y=3 for 1, and
            // x=16, y=4 for 2.
            int scaf = (z + (int) (seed & 3)) % 3;
            set(level, bb, scaf == 0 ? CX0 : CX1, 2 + scaf, z, upside(Blocks.SMOOTH_QUARTZ_STAIRS, scaf == 0 ? RIGHT : LEFT));
            set(level, bb, CX0 + 1 + z % 2, F2 - 1, z, top(Blocks.SMOOTH_STONE_SLAB));
        }
        // hanging debris in the corridor
        set(level, bb, CX0, F2 - 1, CX0 + 2, trapdoor(Blocks.IRON_TRAPDOOR, FWD, false, Half.TOP));
        set(level, bb, CX1, F2 - 1, CX1, trapdoor(Blocks.IRON_TRAPDOOR, BACK, false, Half.TOP));
        set(level, bb, CX1, F2 - 1, CX1 + 1, upside(Blocks.SPRUCE_STAIRS, BACK));
        // quartz steps against the lobby wall
        for (int i = 0; i < 4; i++) {
            set(level, bb, WX0 + i, 1 + i, LZ - 1, i == 3 ? upside(Blocks.SMOOTH_QUARTZ_STAIRS, LEFT) : WHITE);
            // Each step sits beside the white block below the next one. Together they climb from
            // x=9 to an upside-down stair at x=12, y=4 on row z=12.
            if (i < 3) set(level, bb, WX0 + 1 + i, 1 + i, LZ - 1, step(Blocks.SMOOTH_QUARTZ_STAIRS, LEFT));
        }
        // Four steps at x 19..22 on row z=10, from y=1 to y=4.
        int ex = WX1 - 1; // stone steps in the lobby, climbing east
        for (int i = 0; i < 4; i++) {
            set(level, bb, ex + i, 1 + i, LZ - 3, step(Blocks.STONE_BRICK_STAIRS, RIGHT));
            // Fills under each step with stone bricks.
            for (int y = 1; y < 1 + i; y++) set(level, bb, ex + i, y, LZ - 3, s(Blocks.STONE_BRICKS)); // risers
        }
        // flesh breaking through the corridor walls
        for (int z = CX0 + 1; z < CX1 + 2; z++) {
            // x = WX0+3 = 12 and WX1-3 = 17 are the corridor walls. Both the per-row choice and
            // the height come from the hash.
            if (hash(z, 9, 1) % 2 == 0) set(level, bb, WX0 + 3, 1 + hash(z, 10, 1) % 3, z, s(Blocks.CRYING_OBSIDIAN));
            if (hash(z, 9, 2) % 2 == 0) set(level, bb, WX1 - 3, 1 + hash(z, 10, 2) % 3, z, s(Blocks.CRYING_OBSIDIAN));
        }
        // Each fire is set on soul soil placed just below it.
        for (int[] fp : new int[][]{{7, 11}, {21, 10}, {13, 17}})
            { set(level, bb, fp[0], 0, fp[1], s(Blocks.SOUL_SOIL)); set(level, bb, fp[0], 1, fp[1], s(Blocks.SOUL_FIRE)); }
        set(level, bb, 6, F2 - 1, 11, s(Blocks.COBWEB));
        set(level, bb, 16, F2 - 1, 14, s(Blocks.COBWEB));
        set(level, bb, 6, F2 + 3, 12, s(Blocks.COBWEB));
    }

    private void curses(WorldGenLevel level, BoundingBox bb) {
        // Uses the same roster the seed always gives, so the boss at index 0 goes to (14, 1, 21),
        // the same point wombCenter returns.
        List<SpiritKind> who = roster(seed);
        // One stream passed to every curseAt call in turn.
        RandomSource rot = RandomSource.create(seed ^ 0x3E5L);
        // the boss at the womb's centre, the lesser curses through the building
        curseAt(level, bb, 14, 1, 21, who.getFirst(), rot, null);
        // roster adds at most four lesser spirits, so the index (i-1)%4 never wraps and each gets
        // a different spot.
        int[][] places = {{14, 1, 15}, {9, 1, 16}, {10, 6, 14}, {18, 1, 10}};
        for (int i = 1; i < who.size(); i++) {
            int[] p = places[(i - 1) % places.length];
            curseAt(level, bb, p[0], p[1], p[2], who.get(i), rot, null);
        }
        // Frame at (9, 2, 11) in the lobby, facing up and holding paper.
        frame(level, bb, 9, 2, 11, Direction.UP, new ItemStack(Items.PAPER), true);
    }
}
