package com.melberel.jjk.world;

import com.melberel.jjk.entity.npc.NpcKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

/** The Gojo clan estate: a walled compound with a roofed gate, a forecourt, the main
 *  hall, a servants' wing and an annex joined to the hall by covered galleries, a dojo,
 *  a dry garden, a pond garden with a footbridge, a storehouse and a well yard.
 *
 *  Gojo himself is sometimes home; grade-1 and grade-2 retainers keep posts around
 *  the grounds. The hall holds the house loot, the storehouse its own cache. */
public class GojoEstatePiece extends ClanEstatePiece {

    /**
     * The house chest in the main hall draws from this table.
     */
    static final ResourceKey<LootTable> HOUSE = loot("chests/gojo_estate");
    /**
     * The storehouse chest draws from this table.
     */
    static final ResourceKey<LootTable> STORE = loot("chests/gojo_storehouse");

    // estate-local footprint of the boundary wall
    private static final int WX0 = 1,  WX1 = 49, WZ0 = 4,  WZ1 = 51;
    /**
     * CX = 25 is the estate's centre line. The gate, forecourt walk, hall entrance and bridge all
     * line up on it.
     */
    private static final int CX = 25;
    // main hall walls and floor level
    private static final int RX0 = 15, RX1 = 35, RZ0 = 25, RZ1 = 37, FY = 3;
    // dojo walls and storehouse walls
    private static final int DX0 = 4,  DX1 = 13, DZ0 = 8,  DZ1 = 20;
    /**
     * The storehouse walls use KX/KZ.
     */
    private static final int KX0 = 40, KX1 = 47, KZ0 = 40, KZ1 = 48;

    // upright stripped oak posts used throughout the framing
    private static final BlockState POST = log(Blocks.STRIPPED_OAK_LOG, Direction.Axis.Y);
    private static final BlockState PALE = s(Blocks.BIRCH_PLANKS);
    private static final BlockState SHOJI = Blocks.STAINED_GLASS_PANE.white().defaultBlockState();

    public GojoEstatePiece(final int x, final int y, final int z, final Direction dir, final long estateSeed) {
        super(WorldSetup.GOJO_PIECE.get(), x, y, z, dir, SiteKind.GOJO, estateSeed);
    }

    public GojoEstatePiece(final CompoundTag tag) {
        super(WorldSetup.GOJO_PIECE.get(), tag);
    }

    /** Who is home - Gojo himself 1-in-5, plus 3-5 retainers, each a grade-1 two times
     *  in five and a grade-2 otherwise. */
    public static List<NpcKind> roster(final long estateSeed) {
        // Salting the seed with a fixed constant gives the roster its own random stream, separate
        // from the one people() uses for rotations, so the same estate seed always produces the
        // same household no matter how many draws happen elsewhere.
        final RandomSource random = RandomSource.create(estateSeed ^ 0x6070L);
        final List<NpcKind> out = new ArrayList<>();
        // nextInt(5) == 0 has probability one in five. This draw always comes first, so adding
        // draws before it would reshuffle every estate's roster.
        if (random.nextInt(5) == 0) {
            out.add(NpcKind.GOJO);
        }
        // nextInt(3) returns 0 to 2, so n is 3, 4 or 5.
        final int n = 3 + random.nextInt(3);                        // 3-5 retainers
        for (int i = 0; i < n; i++) {
            // Values 0 and 1 out of 0-4 give a grade-1, a two-in-five chance. Values 2-4 give a
            // grade-2.
            out.add(random.nextInt(5) < 2 ? NpcKind.GRADE_1 : NpcKind.GRADE_2);
        }
        return out;
    }

    public BlockPos hallCenter() {
        return worldPos(CX, FY + 1, RZ0 + 6);
    }

    public BlockPos storeCenter() {
        return worldPos(KX1 - 4, FY - 1, KZ1 - 4);
    }

    @Override
    public void postProcess(final WorldGenLevel level, final StructureManager structures, final ChunkGenerator generator, final RandomSource unused, final BoundingBox bb, final ChunkPos chunkPos, final BlockPos pivot) {
        // This runs first. It clears y 1-3 inside the wall to air, and every building after it
        // places its blocks on that cleared ground. Moving it later would wipe the lower storeys
        // of those buildings.
        grounds(level, bb);                                            // shared clearing and cover
        // the plastered boundary wall around the compound
        tsuijibei(level, bb, WX0, WZ0, WX1, WZ1, 20, 30, false,
                s(Blocks.POLISHED_DIORITE), WHITE, POST, Blocks.STRIPPED_OAK_LOG, 5);
        gate(level, bb);
        forecourt(level, bb);
        mainHall(level, bb);
        servantsWing(level, bb);
        annex(level, bb);
        dojo(level, bb);
        // The corners run from 37,8 to 47,22. Each stone is given as {x, z, size}.
        karesansui(level, bb, 37, 8, 47, 22, new int[][]{ {40, 11, 2}, {45, 14, 1}, {42, 19, 2}, {38, 16, 1} }, s(Blocks.POLISHED_DIORITE));
        stoneLantern(level, bb, 46, 0, 9, false, Blocks.LANTERN);
        pondGarden(level, bb);
        storehouse(level, bb);
        // yard() comes after pondGarden(). Its bamboo strip along x 2 reaches z 51, so whatever it
        // places wins where the two overlap.
        yard(level, bb);
        // People are placed last, so no later block can overwrite the space they stand in.
        people(level, bb);
    }

    // ===== shared builders ===================================================

    /** A framed wall outline: a post every {@code every} blocks and at the corners, a
     *  pale sill course, the given infill between, and a log band along the top. */
    private void paleWalls(final WorldGenLevel level, final BoundingBox bb, final int x0, final int z0, final int x1, final int z1,
                           final int y0, final int y1, final int every, final BlockState infill) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // ex marks the walls that run along x, at either z edge. ez marks the walls that
                // run along z. Both are true at the four corners.
                final boolean ex = z == z0 || z == z1;
                final boolean ez = x == x0 || x == x1;
                // Interior cells are skipped, so only the outline gets written. Callers clear the
                // inside themselves.
                if (!ex && !ez) continue;
                // i is the distance along the current wall from its start corner, and len is that
                // wall's length. For a 20-long wall with every = 3, posts fall at 0, 3, ... 18,
                // plus the far end at 20.
                final int i = ex ? x - x0 : z - z0;
                final int len = ex ? x1 - x0 : z1 - z0;
                // i == len forces a post at the far corner even when the length is not a multiple
                // of every.
                final boolean isPost = (ex && ez) || i % every == 0 || i == len;
                for (int y = y0; y <= y1; y++) {
                    // Non-post cells get a log band along the top row and the pale sill at the
                    // bottom. The band's axis follows the wall so that its grain runs along it.
                    final BlockState st = !isPost ? y == y1
                            ? log(Blocks.STRIPPED_OAK_LOG, ex ? Direction.Axis.X : Direction.Axis.Z) : y == y0 ? PALE : infill
                            : POST;
                    set(level, bb, x, y, z, st);
                }
            }
        }
    }

    /** The clan crest on a white wall banner - a light-blue roundel with a white flower
     *  inside a light-gray border. */
    private void crest(final WorldGenLevel level, final BoundingBox bb, final int x, final int y, final int z, final Direction face) {
        banner(level, bb, x, y, z, Blocks.WALL_BANNER.white().defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, face),
                BannerPatterns.CIRCLE_MIDDLE, DyeColor.LIGHT_BLUE, BannerPatterns.FLOWER, DyeColor.WHITE,
                BannerPatterns.BORDER, DyeColor.LIGHT_GRAY);
    }

    /** Clear and cover the inside of the wall, with scattered moss patches, and pave
     *  the approach in front of the gate. */
    private void grounds(final WorldGenLevel level, final BoundingBox bb) {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                // The comparisons are strict, so the boundary wall line itself is left untouched
                // for tsuijibei to build on.
                final boolean inside = x > WX0 && x < WX1 && z > WZ0 && z < WZ1;
                if (inside) {
                    // About 8 of every 100 hash values land under 8, so roughly 8% of the inside
                    // ground becomes moss. The hash is positional, so the pattern repeats
                    // identically on every rebuild of this piece.
                    final int roll = hash(x, 0, z) % 100;
                    set(level, bb, x, 0, z, roll < 8 ? s(Blocks.MOSS_BLOCK) : s(Blocks.GRASS_BLOCK));
                    for (int y = 1; y <= 3; y++) set(level, bb, x, y, z, AIR);
                }
            }
        }
        // approach: a checkered stone strip up to the gate
        for (int x = 19; x <= 31; x++) {
            // WZ0 - 2 = 2, so the approach covers z 0-2 and stops one block short of the gate's
            // front at z 3.
            for (int z = 0; z <= WZ0 - 2; z++) {
                set(level, bb, x, 0, z, (x + z) % 2 == 0
                        ? s(Blocks.POLISHED_DIORITE) : s(Blocks.SMOOTH_STONE));
            }
        }
    }

    // ===== the great gate ====================================================

    /** The roofed main gate: plastered wings with posts on either side, timber
     *  shoulders beside the open passage, crests and lanterns, and an irimoya roof. */
    private void gate(final WorldGenLevel level, final BoundingBox bb) {
        // The gate spans z 3-7 around the wall line at WZ0 = 4, so it straddles the wall. Its x
        // range 20-30 is centred on CX = 25.
        final int gx0 = 20, gx1 = 30, gz0 = 3, gz1 = 7;
        for (int x = gx0; x <= gx1; x++) {
            for (int z = gz0; z <= gz1; z++) {
                set(level, bb, x, 0, z, (x + z) % 2 == 0
                        ? s(Blocks.POLISHED_DIORITE) : s(Blocks.SMOOTH_STONE));
                // solid wings on both sides, the middle left open
                final boolean wing = x <= gx0 + 1 || x >= gx1 - 1;
                for (int y = 1; y <= 6; y++) {
                    // Posts stand only at the front and back faces of the inner wing columns (x 21
                    // and 29), where the lintel beams rest.
                    final boolean post = (z == gz0 || z == gz1) && (x == gx0 + 1 || x == gx1 - 1);
                    final BlockState st = !wing ? AIR : post ? POST
                            : y == 1 ? s(Blocks.SMOOTH_STONE) : WHITE;
                    set(level, bb, x, y, z, st);
                }
                // lintel beams on the front and back, pale boards between
                set(level, bb, x, 7, z, (z == gz0 || z == gz1)
                        ? log(Blocks.STRIPPED_OAK_LOG, Direction.Axis.X) : PALE);
                set(level, bb, x, 8, z, (z == gz0 || z == gz1) ? PALE : AIR);
            }
        }
        // the posts running clear up under the roofline
        for (final int[] post : new int[][] {{gx0 + 1, gz0}, {gx1 - 1, gz0}, {gx0 + 1, gz1}, {gx1 - 1, gz1}}) {
            // These rows overwrite the lintel and board placed above, carrying the four posts up
            // to y 8.
            for (int y = 7; y <= 8; y++) set(level, bb, post[0], y, post[1], POST);
        }
        for (int side = -1; side <= 1; side += 2) {
            // side -1 and +1 put the shoulders at x 22 and 28, which narrows the clear passage to
            // x 23-27.
            final int x = CX + 3 * side;
            for (int z = gz0 + 1; z <= gz1 - 1; z++) {
                // a timber shoulder beside the passage
                for (int y = 1; y <= 6; y++) {
                    set(level, bb, x, y, z, y == 2 || y == 5
                            ? s(Blocks.STRIPPED_SPRUCE_WOOD) : s(Blocks.SPRUCE_PLANKS));
                }
            }
            set(level, bb, CX + 2 * side, 6, gz0, hanging(Blocks.LANTERN));
            // gz0 - 1 = 2 sits on the approach side of the gate's front face.
            crest(level, bb, CX + 5 * side, 5, gz0 - 1, BACK);   // faces the approach
        }
        // a lantern over the middle of the passage
        set(level, bb, CX, 6, gz0 + 2, hanging(Blocks.LANTERN));
        // The roof overhangs the gate by 2 on every side and starts at y 9, just above the top of
        // the posts at y 8.
        irimoya(level, bb, gx0 - 2, gz0 - 2, gx1 + 2, gz1 + 2, 9, 2,
                Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB,
                s(Blocks.DEEPSLATE_TILES), WHITE, log(Blocks.STRIPPED_OAK_LOG, Direction.Axis.Z), true);
    }

    // ===== the forecourt =====================================================

    private void forecourt(final WorldGenLevel level, final BoundingBox bb) {
        // paved walk down the middle, white powder and gravel in stripes beside it
        for (int x = RX0; x <= RX1; x++) {
            // z runs from RZ0 - 17 = 8 to RZ1 - 14 = 23. That stops two short of the hall's
            // veranda edge at z 24.
            for (int z = RZ0 - 17; z <= RZ1 - 14; z++) {
                // The walk is three wide, x 24-26, centred on CX.
                final boolean way = Math.abs(x - CX) <= 1;
                final boolean edge = x == RX0 || x == RX1;
                set(level, bb, x, 0, z, way
                        ? ((x + z) % 2 == 0 ? s(Blocks.POLISHED_DIORITE) : s(Blocks.SMOOTH_STONE))
                        : edge ? s(Blocks.POLISHED_DIORITE)
                        : z % 2 == 0 ? Blocks.CONCRETE_POWDER.white().defaultBlockState() : s(Blocks.GRAVEL));
                // solid footing under the loose cover
                set(level, bb, x, -1, z, s(Blocks.STONE));
            }
        }
        // stone lanterns flanking the walk
        for (final int[] l : new int[][] {{CX - 3, RZ0 - 16}, {CX + 3, RZ0 - 16}, {CX - 4, RZ0 - 3}, {CX + 4, RZ0 - 3}}) {
            stoneLantern(level, bb, l[0], 0, l[1], false, Blocks.LANTERN);
        }
        // gravel spur toward the dojo
        for (int x = RX0 - 1; x <= RX0 - 1; x++) {
            // x has a single value, RX0 - 1 = 14, so the spur is one column covering z 13-15, the
            // same z range as the dojo's entrance.
            for (int z = RZ0 - 12; z <= RZ0 - 10; z++) set(level, bb, x, 0, z, s(Blocks.GRAVEL));
        }
        // This overwrites the forecourt rows at z 23 and runs down to z 39 along x 13 and 37, just
        // outside the hall's skirt at x 14 and 36.
        for (int z = RZ0 - 2; z <= RZ1 + 2; z++) {   // gravel paths down both sides of the hall
            set(level, bb, RX0 - 2, 0, z, s(Blocks.GRAVEL));
            set(level, bb, RX1 + 2, 0, z, s(Blocks.GRAVEL));
        }
        pine(level, bb, RX0 + 1, RZ0 - 4);
        pine(level, bb, RX1 - 3, RZ0 - 5);
        // birch steps climbing to the hall's raised floor, with a pale riser at the top
        for (int x = CX - 2; x <= CX + 2; x++) {
            set(level, bb, x, 1, RZ0 - 4, step(Blocks.BIRCH_STAIRS, FWD));
            set(level, bb, x, 1, RZ0 - 3, s(Blocks.SMOOTH_STONE));
            set(level, bb, x, 2, RZ0 - 3, step(Blocks.BIRCH_STAIRS, FWD));
            set(level, bb, x, 1, RZ0 - 2, s(Blocks.SMOOTH_STONE));
            set(level, bb, x, 2, RZ0 - 2, PALE);
            set(level, bb, x, 3, RZ0 - 2, step(Blocks.BIRCH_STAIRS, FWD));
        }
        // The fences sit at x 22 and 28, one outside each end of the steps. Their y equals z - 20,
        // giving 1, 2 and 3 for z 21, 22 and 23, so each fence rises alongside its step.
        for (int side = -1; side <= 1; side += 2) {          // the steps' cheek fences
            for (int z = RZ0 - 4; z <= RZ0 - 2; z++) {
                set(level, bb, CX + 3 * side, (z - (RZ0 - 5)), z, s(Blocks.BIRCH_FENCE));
            }
        }
    }

    // ===== the grand hall ====================================================

    private void mainHall(final WorldGenLevel level, final BoundingBox bb) {
        // stone base, cobble footing with a timber-framed skirt, and a bamboo floor
        // with stripped birch mat borders
        for (int x = RX0 - 1; x <= RX1 + 1; x++) {
            for (int z = RZ0 - 1; z <= RZ1 + 1; z++) {
                // edge is the one-block veranda ring outside the walls (x 14 and 36, z 24 and 38).
                final boolean edge = x == RX0 - 1 || x == RX1 + 1 || z == RZ0 - 1 || z == RZ1 + 1;
                set(level, bb, x, 0, z, s(Blocks.SMOOTH_STONE));
                for (int y = 1; y <= 2; y++) {
                    set(level, bb, x, y, z, !edge ? s(Blocks.COBBLESTONE)
                            : (x % 3 != 0 && z % 3 != 0) || (Math.abs(x - CX) <= 2 && z == RZ0 - 1)
                            ? s(Blocks.STRIPPED_SPRUCE_WOOD) : POST);
                }
                // The two-wide stripes of x/2 and three-deep stripes of z/3 alternate bamboo
                // planks and mosaic in a 2-by-3 checker.
                final BlockState floor = edge ? PALE                      // veranda boards
                        : x == RX0 + 1 || x == RX1 - 1 || z == RZ0 + 1 || z == RZ1 - 1
                        ? s(Blocks.STRIPPED_BIRCH_WOOD)          // mat border
                        : (x / 2 + z / 3) % 2 == 0 ? s(Blocks.BAMBOO_PLANKS) : s(Blocks.BAMBOO_MOSAIC);
                set(level, bb, x, FY, z, floor);
                // This clears the interior above the floor. Wall cells are left for paleWalls,
                // which writes them next.
                if (!edge && x != RX0 && x != RX1 && z != RZ0 && z != RZ1) {
                    for (int y = FY + 1; y <= FY + 5; y++) set(level, bb, x, y, z, AIR);
                }
                // The veranda ring is also cleared to FY + 5, so the posts added further down
                // stand free.
                if (edge) for (int y = FY + 1; y <= FY + 5; y++) set(level, bb, x, y, z, AIR);
            }
        }
        // framed plaster walls with shoji panes; the entrance bay is left open
        paleWalls(level, bb, RX0, RZ0, RX1, RZ1, FY + 1, FY + 5, 3, WHITE);
        for (int x = RX0 + 1; x <= RX1 - 1; x++) {
            // (x - RX0) % 3 == 0 is exactly where paleWalls put a post, so panes and fences are
            // placed only between posts. The post at x 24 falls inside the front opening and is
            // cleared with it.
            if ((x - RX0) % 3 == 0) {
                if (Math.abs(x - CX) <= 1) for (int y = FY + 1; y <= FY + 4; y++) set(level, bb, x, y, RZ0, AIR);
                continue;
            }
            // The front opening is x 24-26, the same three columns as the paved walk.
            final boolean open = Math.abs(x - CX) <= 1;
            for (int y = FY + 2; y <= FY + 3; y++) {
                set(level, bb, x, y, RZ0, open ? AIR : SHOJI);
                set(level, bb, x, y, RZ1, SHOJI);
            }
            set(level, bb, x, FY + 4, RZ0, open ? AIR : s(Blocks.BIRCH_FENCE));
            set(level, bb, x, FY + 1, RZ0, open ? AIR : PALE);
        }
        // The side walls get panes only between posts, following the same every-3 rule.
        for (int z = RZ0 + 1; z < RZ1; z++) {
            if ((z - RZ0) % 3 == 0) continue;
            for (final int x : new int[] {RX0, RX1}) for (int y = FY + 2; y <= FY + 3; y++)
                set(level, bb, x, y, z, SHOJI);
        }
        // doorways out to the side galleries
        for (int z = RZ0 + 5; z <= RZ0 + 7; z++) for (int y = FY + 1; y <= FY + 3; y++) {
            set(level, bb, RX0, y, z, AIR);
            set(level, bb, RX1, y, z, AIR);
        }
        // Veranda posts go every 3 blocks from x 14. The front skips |x - CX| <= 2, so the
        // entrance steps are not blocked.
        for (int x = RX0 - 1; x <= RX1 + 1; x += 3) for (final int z : new int[] {RZ0 - 1, RZ1 + 1}) {
            if (z == RZ0 - 1 && Math.abs(x - CX) <= 2) continue;  // entrance
            for (int y = FY + 1; y <= FY + 5; y++) set(level, bb, x, y, z, POST);
        }
        for (int z = RZ0 - 1; z <= RZ1 + 1; z += 3) for (final int x : new int[] {RX0 - 1, RX1 + 1}) {
            // Side posts are left out for z 29-33, which covers the gallery doorways at z 30-32.
            if (z >= RZ0 + 4 && z <= RZ1 - 4) continue;          // corridor openings
            for (int y = FY + 1; y <= FY + 5; y++) set(level, bb, x, y, z, POST);
        }
        // ceiling: pale rim over veranda and walls, birch slabs inside, then the irimoya
        for (int x = RX0 - 1; x <= RX1 + 1; x++) for (int z = RZ0 - 1; z <= RZ1 + 1; z++) {
            // The rim covers both the veranda ring and the wall line, so the slab ceiling sits
            // only over the interior.
            final boolean rim = x == RX0 - 1 || x == RX1 + 1 || z == RZ0 - 1 || z == RZ1 + 1
                    || x == RX0 || x == RX1 || z == RZ0 || z == RZ1;
            set(level, bb, x, FY + 6, z, rim ? PALE : top(Blocks.BIRCH_SLAB));
        }
        for (int x = RX0 + 1; x <= RX1 - 1; x += 3) set(level, bb, x, FY + 5, RZ0 - 1, hanging(Blocks.LANTERN));
        // The roof overhangs by 3 and starts at FY + 7 = 10, directly above the ceiling at y 9.
        irimoya(level, bb, RX0 - 3, RZ0 - 3, RX1 + 3, RZ1 + 3, FY + 7, 3,
                Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB,
                s(Blocks.DEEPSLATE_TILES), WHITE, log(Blocks.STRIPPED_OAK_LOG, Direction.Axis.Z), true);
        // The furnishings are placed after the walls and ceiling, so this call must stay last.
        hallInside(level, bb);
    }

    private void hallInside(final WorldGenLevel level, final BoundingBox bb) {
        final int fl = FY + 1;
        // a partition across the hall, hung with wool and open in the middle
        for (int x = RX0 + 1; x <= RX1 - 1; x++) {
            // The partition stands at RZ1 - 6 = 31 with a five-wide gap at x 23-27.
            final boolean open = Math.abs(x - CX) <= 2;
            for (int y = fl; y <= fl + 3; y++) {
                // The top row is always pale. Within the gap everything else is air. Elsewhere a
                // post stands every x divisible by 4, and the wool infill is light gray where the
                // hash hits one in five.
                final BlockState st = y == fl + 3 ? PALE : open ? AIR
                        : x % 4 == 0 ? POST : y == fl ? s(Blocks.STRIPPED_BIRCH_WOOD)
                        : (hash(x, y, RZ1 - 6) % 5 == 0 ? s(Blocks.WOOL.lightGray()) : s(Blocks.WOOL.white()));
                set(level, bb, x, y, RZ1 - 6, st);
            }
        }
        // folding screens in the front room, gold and gold-and-green
        final BlockState gold = s(Blocks.WOOL.yellow()), pine = s(Blocks.WOOL.lime());
        // The screens stand inside the front corners, x 16 and 33 at z 26. The meaning of the
        // argument 30 is not shown here.
        byobuZ(level, bb, RX0 + 1, RZ0 + 1, 30, fl, gold, gold, bottom(Blocks.BIRCH_SLAB));
        byobuZ(level, bb, RX1 - 2, RZ0 + 1, 30, fl, gold, pine, bottom(Blocks.BIRCH_SLAB));
        // floor cushions in pairs around two low tables
        for (final int x : new int[] {20, 22, 28, 30}) {
            set(level, bb, x, fl, RZ0 + 2, Blocks.CARPET.lightBlue());
            set(level, bb, x, fl, RZ0 + 4, Blocks.CARPET.lightBlue());
        }
        // The tables at x 21 and 29 each stand between the cushion pairs 20/22 and 28/30.
        for (final int x : new int[] {21, 29}) {            // the low tables
            set(level, bb, x, fl, RZ0 + 3, top(Blocks.SPRUCE_SLAB));
            set(level, bb, x, fl + 1, RZ0 + 3, s(Blocks.FLOWER_POT));
        }
        // the alcove against the back wall: crest, pot, sapling and a displayed sword
        for (int x = CX - 1; x <= CX + 1; x++) set(level, bb, x, fl, RZ1 - 1, top(Blocks.SPRUCE_SLAB));
        // The crest sits at y 7 over the alcove at z 36 and faces the back wall's inside.
        crest(level, bb, CX, fl + 3, RZ1 - 1, BACK);
        set(level, bb, CX - 1, fl + 1, RZ1 - 1, s(Blocks.DECORATED_POT));
        set(level, bb, CX + 1, fl + 1, RZ1 - 1, Blocks.POTTED_CHERRY_SAPLING);
        // The iron sword lies flat on the alcove slab at x 25.
        frame(level, bb, CX, fl + 1, RZ1 - 1, Direction.UP, new ItemStack(Items.IRON_SWORD), true);
        // staggered shelf beside the alcove
        set(level, bb, CX + 3, fl + 1, RZ1 - 1, top(Blocks.BIRCH_SLAB));
        set(level, bb, CX + 4, fl + 2, RZ1 - 1, bottom(Blocks.BIRCH_SLAB));
        set(level, bb, CX + 4, fl + 1, RZ1 - 1, s(Blocks.CHISELED_BOOKSHELF)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
        // a seat before the alcove: mat, armrest and a low table
        set(level, bb, CX, fl, RZ1 - 3, Blocks.CARPET.lightBlue());
        set(level, bb, CX - 1, fl, RZ1 - 3, trapdoor(Blocks.BIRCH_TRAPDOOR, BACK, false, Half.BOTTOM));
        set(level, bb, CX, fl, RZ1 - 4, trapdoor(Blocks.SPRUCE_TRAPDOOR, BACK, false, Half.TOP));
        // These mats sit at z 33, inside the back room beyond the partition.
        for (final int x : new int[] {21, 22, 28, 29}) {
            set(level, bb, x, fl, RZ1 - 4, Blocks.CARPET.white());
        }
        // andon paper lanterns in the corners of both rooms
        for (final int[] spot : new int[][] {{RX0 + 1, RZ0 + 1}, {RX1 - 1, RZ0 + 1}, {RX0 + 1, RZ1 - 1}, {RX1 - 1, RZ1 - 1}}) {
            // The lanterns go in the corners at x 16 and 34, z 26 and 36.
            andon(level, bb, spot[0], fl, spot[1], Blocks.STRIPPED_BIRCH_WOOD);
        }
        // bookshelves, the house chest and a barrel along the back wall
        chest(level, bb, CX + 7, fl, RZ1 - 1, BACK, HOUSE);
        set(level, bb, CX + 6, fl, RZ1 - 1, s(Blocks.CHISELED_BOOKSHELF)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
        set(level, bb, CX - 7, fl, RZ1 - 1, s(Blocks.CHISELED_BOOKSHELF)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
        set(level, bb, CX - 6, fl, RZ1 - 1, s(Blocks.BARREL));
        // Hanging lanterns at x 18, 23, 28 and 33, all under the ceiling at y 8.
        for (int x = RX0 + 3; x <= RX1 - 1; x += 5) {
            set(level, bb, x, FY + 5, RZ0 + 3, hanging(Blocks.LANTERN));
        }
        set(level, bb, CX, FY + 5, RZ1 - 3, hanging(Blocks.LANTERN));
    }

    // ===== gallery corridors =================================================

    /** A covered gallery along z 30-32 on a raised deck: posts and fence rails on both
     *  sides, and a small tiled gable roof over the given stretch. */
    private void corridor(final WorldGenLevel level, final BoundingBox bb, final int x0, final int x1, final int fy,
                          final int roofX0, final int roofX1) {
        // The gallery's z 30-32 are fixed to match the doorways cut into the hall, the wing and
        // the annex.
        for (int x = x0; x <= x1; x++) {
            for (int z = 30; z <= 32; z++) {
                set(level, bb, x, 0, z, s(Blocks.SMOOTH_STONE));
                // The deck's support: the middle row z 31 is solid timber all the way down, and
                // the side rows keep posts only on even x, leaving air between them.
                for (int y = 1; y < fy; y++) set(level, bb, x, y, z,
                        z != 31 && x % 2 != 0 ? AIR
                                : z == 31 ? s(Blocks.STRIPPED_SPRUCE_WOOD) : POST);
                set(level, bb, x, fy, z, PALE);
                // This clears head room above the deck, so nothing left by earlier builders blocks
                // the walkway.
                for (int y = fy + 1; y <= fy + 4; y++) set(level, bb, x, y, z, AIR);
            }
            // posts on every other block, fence rails between
            for (final int z : new int[] {30, 32}) {
                // Posts stand on even x and fences on odd x, following the same parity as the
                // support below.
                if (x % 2 == 0) for (int y = fy + 1; y <= fy + 4; y++) set(level, bb, x, y, z, POST);
                else set(level, bb, x, fy + 1, z, s(Blocks.BIRCH_FENCE));
            }
            // The roof covers only roofX0 to roofX1 and leaves the ends bare, where they join the
            // buildings' own eaves.
            if (x >= roofX0 && x <= roofX1) {           // light gabled gallery roof
                set(level, bb, x, fy + 5, 29, step(Blocks.DEEPSLATE_TILE_STAIRS, FWD));
                set(level, bb, x, fy + 5, 33, step(Blocks.DEEPSLATE_TILE_STAIRS, BACK));
                // Stairs at z 29 and 33 form the eave, tiles at y fy+6 on z 31 the ridge, and a
                // slab caps it at fy + 7.
                for (int z = 30; z <= 32; z++) set(level, bb, x, fy + 5, z, s(Blocks.DEEPSLATE_TILES));
                set(level, bb, x, fy + 6, 30, step(Blocks.DEEPSLATE_TILE_STAIRS, FWD));
                set(level, bb, x, fy + 6, 32, step(Blocks.DEEPSLATE_TILE_STAIRS, BACK));
                set(level, bb, x, fy + 6, 31, s(Blocks.DEEPSLATE_TILES));
                set(level, bb, x, fy + 7, 31, bottom(Blocks.DEEPSLATE_TILE_SLAB));
            }
        }
    }

    // ===== the servants' wing (west) =========================================

    private void servantsWing(final WorldGenLevel level, final BoundingBox bb) {
        // fy = FY puts the wing's floor level with the hall floor, so the gallery deck meets both
        // floors without a step.
        final int x0 = 3, x1 = 8, z0 = 26, z1 = 36, fy = FY;
        // The footing covers a ring one block wider than the walls. That ring becomes the pale
        // veranda.
        for (int x = x0 - 1; x <= x1 + 1; x++) for (int z = z0 - 1; z <= z1 + 1; z++) {
            set(level, bb, x, 0, z, s(Blocks.SMOOTH_STONE));
            for (int y = 1; y < fy; y++) set(level, bb, x, y, z, s(Blocks.COBBLESTONE));
            set(level, bb, x, fy, z, (x < x0 || x > x1 || z < z0 || z > z1) ? PALE : s(Blocks.SPRUCE_PLANKS));
            for (int y = fy + 1; y <= fy + 4; y++) set(level, bb, x, y, z, AIR);
        }
        paleWalls(level, bb, x0, z0, x1, z1, fy + 1, fy + 4, 3, WHITE);
        // bamboo lattice high in the outer walls
        for (int z = z0 + 1; z < z1; z++) if ((z - z0) % 3 != 0) set(level, bb, x0, fy + 3, z, s(Blocks.BAMBOO_FENCE));
        for (int x = x0 + 1; x < x1; x++) if ((x - x0) % 3 != 0) set(level, bb, x, fy + 3, z0, s(Blocks.BAMBOO_FENCE));
        // The door is cut after paleWalls so it replaces wall blocks, lining up with the gallery's
        // z 30-32.
        for (int z = 30; z <= 32; z++) for (int y = fy + 1; y <= fy + 3; y++) set(level, bb, x1, y, z, AIR); // gallery door
        // The wing has a flat ceiling at fy + 5 = 8 under a hip roof that starts at 9.
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) set(level, bb, x, fy + 5, z, PALE);
        hipRoof(level, bb, x0 - 1, z0 - 2, x1 + 1, z1 + 2, fy + 6,
                Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB, s(Blocks.DEEPSLATE_TILES), false);
        final int fl = fy + 1;
        // a cold hearth in the floor with a pot hung on a chain above it
        set(level, bb, 6, fy, 29, s(Blocks.CAMPFIRE).setValue(BlockStateProperties.LIT, false));
        set(level, bb, 6, fl + 2, 29, s(Blocks.IRON_CHAIN));
        set(level, bb, 6, fl + 1, 29, s(Blocks.DECORATED_POT));
        // kitchen wall: smoker, barrels of food, cauldron
        for (int z = z0 + 1; z <= z0 + 3; z++) {
            set(level, bb, x0 + 1, fl, z, z == z0 + 2 ? s(Blocks.SMOKER)
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT) : s(Blocks.BARREL));
        }
        set(level, bb, x0 + 1, fl, z0 + 4, s(Blocks.CAULDRON));
        // sleeping quarters: rows of floor mats and a bedroll
        for (int z = z0 + 7; z <= z0 + 9; z++) {
            set(level, bb, x0 + 1, fl, z, Blocks.CARPET.white());
            set(level, bb, x0 + 3, fl, z, Blocks.CARPET.white());
        }
        set(level, bb, x0 + 4, fl, z0 + 9, s(Blocks.WOOL.white()));
        set(level, bb, 6, fl + 3, 33, hanging(Blocks.LANTERN));
        // The gallery runs x 9-13, from just past the wing's east wall (x 8) to the hall's west
        // veranda at x 14. Only x 10-11 gets a roof.
        corridor(level, bb, x1 + 1, 13, fy, x1 + 2, 11);
    }

    // ===== the annex (east) ==================================================

    private void annex(final WorldGenLevel level, final BoundingBox bb) {
        // The annex floor is also at FY, so its gallery deck is level with the hall.
        final int x0 = 42, x1 = 47, z0 = 26, z1 = 35, fy = FY;
        for (int x = x0 - 1; x <= x1 + 1; x++) for (int z = z0 - 1; z <= z1 + 1; z++) {
            final boolean edge = x == x0 - 1 || x == x1 + 1 || z == z0 - 1 || z == z1 + 1;
            set(level, bb, x, 0, z, s(Blocks.SMOOTH_STONE));
            // The skirt is spruce wood except every third (x + z) diagonal, where it uses posts.
            for (int y = fy - 1; y >= 1; y--) set(level, bb, x, y, z, edge && (x + z) % 3 != 0
                    ? s(Blocks.STRIPPED_SPRUCE_WOOD) : edge ? POST : s(Blocks.COBBLESTONE));
            set(level, bb, x, fy, z, edge ? PALE : (x + z) % 2 == 0
                    ? s(Blocks.BAMBOO_PLANKS) : s(Blocks.BAMBOO_MOSAIC));
            for (int y = fy + 1; y <= fy + 4; y++) set(level, bb, x, y, z, AIR);
        }
        paleWalls(level, bb, x0, z0, x1, z1, fy + 1, fy + 4, 3, WHITE);
        // shoji screens in the outer walls
        for (int z = z0 + 1; z < z1; z++) if ((z - z0) % 3 != 0) {
            set(level, bb, x1, fy + 2, z, SHOJI);
            set(level, bb, x1, fy + 3, z, SHOJI);
        }
        for (int x = x0 + 1; x < x1; x++) if ((x - x0) % 3 != 0) {
            set(level, bb, x, fy + 2, z0, SHOJI);
            set(level, bb, x, fy + 3, z0, SHOJI);
        }
        // The door on the west wall x 42 lines up with the gallery rows z 30-32.
        for (int z = 30; z <= 32; z++) for (int y = fy + 1; y <= fy + 3; y++) set(level, bb, x0, y, z, AIR); // gallery door
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) set(level, bb, x, fy + 5, z, PALE);
        irimoya(level, bb, x0 - 1, z0 - 2, x1 + 1, z1 + 2, fy + 6, 2,
                Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB,
                s(Blocks.DEEPSLATE_TILES), WHITE, log(Blocks.STRIPPED_OAK_LOG, Direction.Axis.Z), true);
        final int fl = fy + 1;
        // a low writing desk with paper and a quill, and a cushion before it
        set(level, bb, 45, fl, 28, top(Blocks.BIRCH_SLAB));
        set(level, bb, 46, fl, 28, top(Blocks.BIRCH_SLAB));
        frame(level, bb, 45, fl + 1, 28, Direction.UP, new ItemStack(Items.PAPER), true);
        frame(level, bb, 46, fl + 1, 28, Direction.UP, new ItemStack(Items.FEATHER), true);
        set(level, bb, 45, fl, 29, Blocks.CARPET.lightBlue());
        // floor mats
        for (int z = 32; z <= 34; z++) {
            set(level, bb, 43, fl, z, Blocks.CARPET.white());
            set(level, bb, 44, fl, z, Blocks.CARPET.white());
        }
        set(level, bb, 43, fl, 31, Blocks.CARPET.lightBlue());
        set(level, bb, 46, fl, 34, s(Blocks.BARREL));
        set(level, bb, 46, fl + 1, 34, s(Blocks.CAKE));
        banner(level, bb, 44, fl + 2, z1 - 1, Blocks.WALL_BANNER.white().defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, BACK),
                BannerPatterns.STRIPE_CENTER, DyeColor.LIGHT_BLUE, BannerPatterns.BORDER, DyeColor.WHITE);
        set(level, bb, 44, fl + 3, 30, hanging(Blocks.LANTERN));
        // The gallery spans x 37-41, from the east gravel path to the annex wall, with a roof over
        // x 39-40.
        corridor(level, bb, 37, x0 - 1, fy, 39, x0 - 2);
    }

    // ===== the dojo ==========================================================

    private void dojo(final WorldGenLevel level, final BoundingBox bb) {
        // The dojo floor is at fy = 1, lower than the hall. Its outer ring x 3/14, z 7/21 stays at
        // ground level as a gravel border.
        final int x0 = 3, x1 = 14, z0 = 7, z1 = 21, fy = 1;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            final boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
            set(level, bb, x, fy - 1, z, edge ? s(Blocks.GRAVEL) : s(Blocks.SMOOTH_STONE));
            if (!edge) set(level, bb, x, fy, z, (x + z) % 6 == 0 ? s(Blocks.STRIPPED_BIRCH_WOOD) : PALE);
            if (!edge) for (int y = fy + 1; y <= fy + 5; y++) set(level, bb, x, y, z, AIR);
        }
        // The walls are inset by one from the footprint, standing at x 4-13, z 8-20, to match
        // DX0..DZ1.
        paleWalls(level, bb, x0 + 1, z0 + 1, x1 - 1, z1 - 1, fy + 1, fy + 5, 3, WHITE);
        // The lattice skips every third z from the wall start, which is where paleWalls put the
        // posts.
        for (int z = z0 + 2; z < z1; z++) if ((z - (z0 + 1)) % 3 != 0) {
            set(level, bb, x0 + 1, fy + 4, z, s(Blocks.BAMBOO_FENCE));
            set(level, bb, x1 - 1, fy + 4, z, s(Blocks.BAMBOO_FENCE));
        }
        // The door is cut into the east wall x 13 facing the gravel spur at z 13-15, with steps
        // outside at x 14.
        for (int z = 13; z <= 15; z++) {                 // the entrance and its step
            for (int y = fy + 1; y <= fy + 3; y++) set(level, bb, x1 - 1, y, z, AIR);
            set(level, bb, x1, fy, z, step(Blocks.BIRCH_STAIRS, LEFT));
        }
        // The crest goes at z 14, on the outer face of the east wall above the entrance.
        crest(level, bb, x1, fy + 4, z0 + 7, RIGHT);
        for (int x = x0 + 1; x <= x1 - 1; x++) for (int z = z0 + 1; z <= z1 - 1; z++) {
            set(level, bb, x, fy + 6, z, PALE);
        }
        irimoya(level, bb, x0 - 1, z0 - 1, x1 + 1, z1 + 1, fy + 7, 2,
                Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB,
                s(Blocks.DEEPSLATE_TILES), WHITE, log(Blocks.STRIPPED_OAK_LOG, Direction.Axis.Z), true);
        // weapon racks: wooden practice swords below, iron swords and spears above
        final int fl = fy + 1;
        // The racks use the same post-skipping rule as the lattice, so no frame lands on a post.
        // Swords and spears alternate with z parity.
        for (int z = z0 + 2; z < z1; z++) if ((z - (z0 + 1)) % 3 != 0) {
            frame(level, bb, x0 + 2, fl + 1, z, RIGHT, new ItemStack(Items.WOODEN_SWORD), false);
            frame(level, bb, x0 + 2, fl + 2, z, RIGHT, new ItemStack(z % 2 == 0 ? Items.IRON_SWORD : Items.IRON_SPEAR), false);
        }
        // a small candle shelf beside the crest on the end wall
        set(level, bb, 8, fl + 3, 19, top(Blocks.SPRUCE_SLAB));
        set(level, bb, 8, fl + 4, 19, candles(Blocks.DYED_CANDLE.white(), 2, true));
        // The crest hangs on the back wall at z 19 between the candle shelf and the centre.
        crest(level, bb, 9, fl + 2, 19, BACK);
        set(level, bb, 10, fl, 9, s(Blocks.TARGET));
        set(level, bb, 7, fy, 11, s(Blocks.HAY_BLOCK));
        set(level, bb, 7, fl, 11, s(Blocks.HAY_BLOCK));
        for (final int z : new int[] {11, 17}) set(level, bb, 9, fl + 4, z, hanging(Blocks.LANTERN));
    }

    // ===== the pond garden ===================================================

    private void pondGarden(final WorldGenLevel level, final BoundingBox bb) {
        // The pond is centred at 25.5, 45.5 and clipped to x 14-41, z 37-50. The centre is half a
        // block off so it straddles CX.
        pond(level, bb, 25.5, 45.5, 10.5, 3.4, 14, 41, 37, 50);
        // the footbridge across it: stairs up from each shore to a slab deck
        for (int x = CX - 1; x <= CX + 1; x++) {
            for (int z = KZ0 + 2; z <= KZ0 + 9; z++) {
                // dz is the distance to the nearer shore end. It is 0 at z 42 and 49 and reaches 3
                // in the middle.
                final int dz = Math.min(z - (KZ0 + 2), (KZ0 + 9) - z);
                // The stairs climb toward the middle. For z below 46 that is the forward
                // direction, and for z 46 and beyond it is back.
                final Direction up = z < KZ0 + 6 ? FWD : BACK;
                set(level, bb, x, dz == 0 ? FY - 2 : dz == 1 ? FY - 1 : FY, z,
                        dz <= 1 ? step(Blocks.BIRCH_STAIRS, up) : bottom(Blocks.BIRCH_SLAB));
            }
        }
        // Slab wings at x 23 and 27 widen the deck over z 44-47, with fences at its two ends.
        for (int z = KZ0 + 4; z <= KZ0 + 7; z++) {
            for (final int dx : new int[] {-2, 2}) {
                set(level, bb, CX + dx, FY, z, bottom(Blocks.BIRCH_SLAB));
                if (z == KZ0 + 4 || z == KZ0 + 7) set(level, bb, CX + dx, FY + 1, z, s(Blocks.BIRCH_FENCE));
            }
        }
        // These steps lead down from the hall's back veranda at z 38, through z 39-41, to the
        // bridge's near shore.
        for (int x = CX - 1; x <= CX + 1; x++) {            // steps down from the hall's back
            set(level, bb, x, 1, 39, PALE);
            set(level, bb, x, 2, 39, step(Blocks.BIRCH_STAIRS, BACK));
            set(level, bb, x, 1, 40, step(Blocks.BIRCH_STAIRS, BACK));
            set(level, bb, x, 0, 41, s(Blocks.POLISHED_DIORITE));
        }
        // a cherry tree and an autumn-leaved tree framing the pond
        roundTree(level, bb, 16, 49, Blocks.CHERRY_LOG, Blocks.CHERRY_LEAVES, Blocks.CHERRY_LEAVES, 4, 2.9);
        // The second tree uses cherry logs but two kinds of poplar leaves.
        roundTree(level, bb, 34, 49, Blocks.CHERRY_LOG, Blocks.RED_POPLAR_LEAVES, Blocks.ORANGE_POPLAR_LEAVES, 4, 2.7);
        stoneLantern(level, bb, 14, 0, 42, true, Blocks.LANTERN);
        stoneLantern(level, bb, 37, 0, 44, true, Blocks.LANTERN);
        stoneLantern(level, bb, 21, 0, 50, false, Blocks.LANTERN);
        // a pine and koi
        pine(level, bb, 28, 50);
        koi(level, bb, new int[][] {{19, 45}, {22, 44}, {30, 46}, {33, 45}});
    }

    // ===== the storehouse ====================================================

    private void storehouse(final WorldGenLevel level, final BoundingBox bb) {
        // The storehouse floor is at fy = 1. Its walls reach y 9 and its roof starts at 10.
        final int fy = 1;
        // plastered kura walls on a stone plinth, checkered at the foot
        for (int x = KX0; x <= KX1; x++) for (int z = KZ0; z <= KZ1; z++) {
            final boolean ex = z == KZ0 || z == KZ1;
            final boolean ez = x == KX0 || x == KX1;
            set(level, bb, x, 0, z, s(Blocks.SMOOTH_STONE));
            set(level, bb, x, fy, z, (ex || ez) ? s(Blocks.POLISHED_DIORITE) : s(Blocks.SPRUCE_PLANKS));
            // The corner columns are plain white. The lower two rows of the other wall cells
            // alternate gray and white by position, which makes the checkered foot.
            for (int y = fy + 1; y <= fy + 7; y++) set(level, bb, x, y, z,
                    ex || ez ? (ex && ez ? WHITE : y <= fy + 2 ? ((ex ? x : z) + y) % 2 == 0 ? LGRAY : WHITE : WHITE)
                            : AIR);
            set(level, bb, x, fy + 8, z, (ex || ez) ? WHITE : PALE);    // crowning course under the eaves
        }
        // a tiled skirt around the walls, left open at the porch
        for (int x = KX0 - 1; x <= KX1 + 1; x++) for (int z = KZ0 - 1; z <= KZ1 + 1; z++) {
            final boolean ring = x == KX0 - 1 || x == KX1 + 1 || z == KZ0 - 1 || z == KZ1 + 1;
            // The skirt skips the west side at z 42-46, leaving room for the porch and door.
            if (!ring || (x == KX0 - 1 && z >= 42 && z <= 46)) continue;
            final boolean corner = (x == KX0 - 1 || x == KX1 + 1) && (z == KZ0 - 1 || z == KZ1 + 1);
            set(level, bb, x, fy + 3, z, corner ? bottom(Blocks.DEEPSLATE_TILE_SLAB)
                    : step(Blocks.DEEPSLATE_TILE_STAIRS,
                    z == KZ0 - 1 ? FWD : z == KZ1 + 1 ? BACK : x == KX0 - 1 ? RIGHT : LEFT));
        }
        // Barred windows at z 42 and 46 on both side walls, at y 7.
        for (final int z : new int[] {42, 46}) {           // barred windows
            set(level, bb, KX1, fy + 6, z, s(Blocks.IRON_BARS));
            set(level, bb, KX0, fy + 6, z, s(Blocks.IRON_BARS));
        }
        // The double door fills z 43-44 of the west wall, with stone steps at x 39 outside.
        for (int z = 43; z <= 44; z++) {                   // double door with a stone step
            door(level, bb, KX0, fy + 1, z, Blocks.SPRUCE_DOOR, LEFT, false);
            set(level, bb, 39, 1, z, step(Blocks.STONE_STAIRS, RIGHT));
        }
        // the porch: plaster cheeks, lintel and a small tiled hood
        for (int y = fy + 1; y <= fy + 3; y++) {
            set(level, bb, 39, y, 42, WHITE);
            set(level, bb, 39, y, 45, WHITE);
        }
        // The hood's middle cells z 43-44 get stairs and its ends stay white plaster.
        for (int z = 42; z <= 45; z++) {
            set(level, bb, 39, fy + 4, z, z != 42 && z != 45 ? step(Blocks.DEEPSLATE_TILE_STAIRS, RIGHT) : WHITE);
        }
        // This runs after the cheeks and fills y 4 across z 42-45 as the lintel.
        for (int z = 42; z <= 45; z++) {
            set(level, bb, 39, fy + 3, z, WHITE);
        }
        // The roof spans x 39-48, z 39-49, including the porch column at x 39. An overhang of 0
        // keeps it over the walls.
        irimoya(level, bb, 39, 39, 48, 49, fy + 9, 0,
                Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB,
                s(Blocks.DEEPSLATE_TILES), WHITE, WHITE, false);
        // plank shelving around the inside, open in front of the door
        final int fl = fy + 1;
        // The shelving rim follows the inner wall faces at x 41/46 and z 41/47.
        for (int x = 41; x < 47; x++) {
            for (int z = 41; z < 48; z++) {
                final boolean rim = x == 41 || x == 46 || z == 41 || z == 47;
                // Cells at x 41, z 43-44 are skipped, so the door opens onto clear floor.
                if (!rim || (x == 41 && (z == 43 || z == 44))) continue;
                for (int y = fl; y <= fl + 3; y++) set(level, bb, x, y, z,
                        y == fl + 3 ? log(Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.Y)
                                : s(Blocks.SPRUCE_PLANKS));
            }
        }
        // barrels, shelves, pots and weapons down one side
        for (int z = 41; z < 48; z++) {
            set(level, bb, 45, fl, z, z % 2 == 0 ? s(Blocks.BARREL)
                    : s(Blocks.CHISELED_BOOKSHELF).setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT));
            set(level, bb, 45, fl + 1, z, z % 3 == 0 ? s(Blocks.DECORATED_POT)
                    : s(Blocks.CHISELED_BOOKSHELF).setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT));
            // The weapons alternate between bow and sword by z parity and sit above the shelves at
            // y 5.
            frame(level, bb, 45, fl + 3, z, LEFT, new ItemStack(z % 2 == 0 ? Items.BOW : Items.IRON_SWORD), false);
        }
        // a row of barrels along the back with paper sheets framed above, and the chest
        for (int x = 42; x < 46; x++) {
            set(level, bb, x, fl, 46, s(Blocks.BARREL));
            // The frames at y 4 sit above the back barrels.
            frame(level, bb, x, fl + 2, 46, BACK, new ItemStack(Items.PAPER), true);
        }
        // The chest replaces the back-row barrel at x 42 placed just above, so it has to come
        // after that loop.
        chest(level, bb, 42, fl, 46, RIGHT, STORE);
        set(level, bb, 42, fl, 42, s(Blocks.BARREL));
        set(level, bb, 43, fl, 42, s(Blocks.BARREL));
        set(level, bb, 42, fl + 1, 42, candles(Blocks.DYED_CANDLE.white(), 3, false));
        // a lantern hung on a chain inside
        set(level, bb, 43, fl + 5, 44, s(Blocks.IRON_CHAIN));
        set(level, bb, 43, fl + 4, 44, hanging(Blocks.LANTERN));
    }

    // ===== the well yard =====================================================

    private void yard(final WorldGenLevel level, final BoundingBox bb) {
        // CX - 18 = 7 and KZ1 - 5 = 43.
        final int wx = CX - 18, wz = KZ1 - 5;       // x 7, z 43
        // a roofed well: stone-brick curb, water two deep, a bucket barrel on a chain
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            final boolean mid = dx == 0 && dz == 0;
            set(level, bb, wx + dx, 0, wz + dz, mid ? s(Blocks.WATER) : s(Blocks.STONE_BRICKS));
            set(level, bb, wx + dx, 1, wz + dz, mid ? AIR : s(Blocks.STONE_BRICK_WALL));
            // With a second water block below, the well is two deep, matching the comment above.
            if (mid) set(level, bb, wx, -1, wz, s(Blocks.WATER));
        }
        // The fence posts at x 6 and 8 hold up the well roof at y 4.
        for (final int dx : new int[] {-1, 1}) for (int y = 2; y <= 3; y++) {
            set(level, bb, wx + dx, y, wz, s(Blocks.BIRCH_FENCE));
        }
        for (int dx = -2; dx <= 2; dx++) {
            set(level, bb, wx + dx, 4, wz - 1, step(Blocks.DEEPSLATE_TILE_STAIRS, FWD));
            set(level, bb, wx + dx, 4, wz + 1, step(Blocks.DEEPSLATE_TILE_STAIRS, BACK));
            set(level, bb, wx + dx, 4, wz, s(Blocks.DEEPSLATE_TILES));
        }
        set(level, bb, wx, 3, wz, s(Blocks.IRON_CHAIN));
        set(level, bb, wx, 2, wz, s(Blocks.BARREL));
        // bamboo grove in the corner
        bamboo(level, bb, WX0 + 1, 47, WZ0 + 7, WZ0 + 46);
        // gravel path running past the well
        for (int z = 38; z <= 46; z++) {
            // The path leaves a gap where it passes the curb rows at z 42-44.
            if (Math.abs(z - wz) <= 1) continue;
            set(level, bb, WX0 + 5, 0, z, s(Blocks.GRAVEL));
        }
    }

    // ===== people ============================================================

    private void people(final WorldGenLevel level, final BoundingBox bb) {
        // Rotations draw from their own stream, salted differently from the roster. Changing how
        // many NPCs get placed therefore never alters who is home.
        final RandomSource rot = RandomSource.create(seed ^ 0x7a12L);
        // The roster and this position both come from the same seed and point as hallCenter().
        // present() is given the full roster together with the hall centre, so the list it returns
        // is the list this method places.
        final List<NpcKind> who = present(level, worldPos(CX, FY + 1, RZ0 + 6), roster(seed));
        // posts for the retainers, filled in order
        final int[][] posts = {
                {22, 1, 10},          // forecourt
                {28, 1, 10},          // forecourt
                {18, 4, 24},          // hall veranda
                {8, 2, 14},           // dojo
                {38, 1, 44},          // storehouse door
                {33, 4, 24},          // hall veranda
        };
        int i = 0;
        for (final NpcKind kind : who) {
            // Gojo never takes one of the retainer posts, so i is not advanced for him. With Gojo
            // home, all six posts are still open to the retainers.
            if (kind.gojo()) {
                npcAt(level, bb, CX, FY + 1, RZ1 - 3, kind, rot, null, null);   // before the alcove
                continue;
            }
            // There are six posts and at most five retainers, so this guard never drops anyone
            // today. It matters only if roster() can return more retainers than posts.
            if (i < posts.length) {
                final int[] p = posts[i++];
                npcAt(level, bb, p[0], p[1], p[2], kind, rot, null, null);
            }
        }
    }
}
