/*
 * Builds a ruined city block over a multi-level underground station, one chunk at a time. Each
 * postProcess call receives the chunk's bounding box, and each builder first tests through hits or
 * col whether its local x–z footprint reaches that box, skipping work meant for other chunks. The
 * builders run in a fixed order that later steps rely on: the ground and the underground halls
 * first, then the flights cut through them, then the buildings, then damage (breach, craters,
 * scorch), then loose decoration that tests for air or solid floor, and spawns last. Coordinates
 * are local to the piece and go to the world through getWorldPos and worldPos, so the layout turns
 * with the piece's facing. Block variety comes from position hashes, and spawns draw from random
 * sources built from the piece seed.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.sorcerer.Grade;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * The Shibuya site: the street level with the scramble crossing, the station building, the
 * Ginza line viaduct and the ruined buildings around them, and below it the B1 concourse,
 * the B2 transfer halls, the B3 platform hall and the B5 platform with its seal circle.
 */
public class ShibuyaPiece extends SitePiece {

    /**
     * Ruin loot goes to the drugstore, the 109 tower, Q FRONT and the office tower; STATION_LOOT
     * goes only to the convenience store and the barrel on the B5 platform.
     */
    static final ResourceKey<LootTable> LOOT = loot("chests/shibuya_ruins");
    static final ResourceKey<LootTable> STATION_LOOT = loot("chests/shibuya_station");

    // Level anchors (local block y).
    private static final int CX0 = 15, CX1 = 32, CZ0 = 18, CZ1 = 35;  // the crossing square
    /**
     * Halls use the floor and ceiling rows as solid blocks, so the walkable air on B1 is y -5 to
     * -2, and every standing spot or spawn on a level sits at its floor plus one.
     */
    static final int B1F = -6, B1C = -1;    // B1 concourse: floor / ceiling
    /**
     * B2's air runs from y -11 to -8; the B1-to-B2 flight ends its last step on this floor row.
     */
    static final int B2F = -12, B2C = -7;   // B2 transfer halls: floor / ceiling
    /**
     * The B3 hall itself starts one lower, at the track bed (B3F - 1 = -20), so the platforms at
     * -19 stand one block above the rails' bed.
     */
    static final int B3F = -19, B3C = -13;  // B3 platform hall: platform floor / ceiling
    /**
     * As on B3, the track bed lies at B5F - 1 = -31; the vertical ranges of the four levels do not
     * overlap, so their halls never write over each other.
     */
    static final int B5F = -30, B5C = -22;  // B5 platform: floor / ceiling

    private static final BlockState ASPHALT = Blocks.CONCRETE.gray().defaultBlockState();
    private static final BlockState ASPHALT_DARK = Blocks.CONCRETE.black().defaultBlockState();
    private static final BlockState LINE = Blocks.CONCRETE.white().defaultBlockState();
    private static final BlockState YELLOW = Blocks.CONCRETE.yellow().defaultBlockState();
    /**
     * Black powder used for scorch marks, the soot ring of the seal circle, the breach rim and
     * burnt tops.
     */
    private static final BlockState SOOT = Blocks.CONCRETE_POWDER.black().defaultBlockState();
    private static final BlockState PANE = Blocks.GLASS_PANE.defaultBlockState();
    /**
     * Used both for the raised dividers on escalator lanes and for the support columns filled in
     * under flight steps.
     */
    private static final BlockState ESC_BODY = Blocks.SMOOTH_STONE.defaultBlockState();

    /**
     * Creates a freshly placed piece; the seed stored here drives every spawn roll in spawns.
     */
    public ShibuyaPiece(int x, int y, int z, Direction facing, long seed) {
        super(WorldSetup.SHIBUYA_PIECE.get(), x, y, z, facing, SiteKind.SHIBUYA, seed);
    }

    /**
     * Restores a saved piece from its tag through the superclass, using the same piece type as the
     * placing constructor.
     */
    public ShibuyaPiece(CompoundTag tag) {
        super(WorldSetup.SHIBUYA_PIECE.get(), tag);
    }

    /** Standing spot on the B5 platform. */
    public BlockPos stationCenter() {
        // x = 24 is the middle column of the island platform (x 21..27), and z = 18 falls inside
        // the parked train's stretch, beside it on the platform tiles.
        return worldPos(24, B5F + 1, 18);
    }

    /** Standing spot on the seal circle of the B5 platform. */
    public BlockPos sealSpot() {
        // This column is the centre of the seal circle, where crying obsidian is set at B5F, so
        // the spot stands on that block.
        return worldPos(24, B5F + 1, 24);
    }

    /** One standing spot per level, from the street down to B5. */
    public BlockPos[] levelSpots() {
        // The B3 entry uses zc() + 6, which is three past the far side of the track bed (pz1 = zc
        // + 3): beyond the edge stone at pz1 + 1 and the tactile strip at pz1 + 2, so it lands on
        // tiles for either value of zc.
        return new BlockPos[] {
                worldPos(21, 1, 18),                    // the crossing
                worldPos(26, B1F + 1, 14),              // B1 concourse
                worldPos(24, B2F + 1, 37),              // B2 transfer hall
                worldPos(6, B3F + 1, zc() + 6),         // B3 platform
                worldPos(24, B5F + 1, 18)               // B5 platform
        };
    }

    /** Track centre line of the B3 platform hall (shifted by one for north/west facings). */
    int zc() {
        // Every z in hanzomonPlatform (track bed, rails, edge stones, tactile strips, parked
        // train) is derived from this value, so changing it moves the whole B3 track layout
        // together. Example with 24: bed z 21..27, rails at z 22 and 26, edge stones at z 20 and
        // 28.
        return getOrientation() == Direction.NORTH || getOrientation() == Direction.WEST ? 23 : 24;
    }

    /**
     * Called once per chunk the piece touches, each time with that chunk's box; the same full
     * build runs every time and the culling in each builder keeps the work to the blocks of that
     * chunk.
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource unused, BoundingBox bb, ChunkPos chunkPos, BlockPos pivot) {
        // The generator's random argument is not used; a source rebuilt from this.seed on every
        // call starts each chunk's pass from the same point in the sequence.
        RandomSource random = RandomSource.create(this.seed);
        // Writes the surface at y 0 and stone at y -1 over the whole footprint; the B1 hall
        // written next replaces that -1 layer with its own ceiling where they overlap.
        streets(level, bb);
        concourseLevel(level, bb);
        transferLevel(level, bb);
        hanzomonPlatform(level, bb);
        fukutoshinPlatform(level, bb);
        // Runs after all four halls because flights read the blocks around them: they patch solid
        // ceilings, retile solid flank walls and fill air under the steps, which only works once
        // the halls exist.
        flights(level, bb);
        station(level, bb);
        // Must follow station: for x 24..39 the Ginza rail and platform at y 11 stand on the
        // station's inner floor at y 10.
        ginza(level, bb);
        hachiko(level, bb);
        tower109(level, bb);
        qfront(level, bb);
        officeTower(level, bb);
        burntShell(level, bb);
        walkways(level, bb);
        // Runs after streets and the B1 hall so it can cut through the surface, the base layer and
        // the B1 ceiling and heap rubble on the finished B1 floor.
        breach(level, bb);
        // Each row is {cx, cz, radius times ten, depth}; the radius is stored as an int and
        // divided by 10.0, so 30 becomes 3.0, 28 becomes 2.8 and 25 becomes 2.5.
        for (int[] c : new int[][] {
                {6, 27, 30, 3}, {43, 26, 28, 2}, {23, 45, 25, 2}        // {cx, cz, radius x10, depth}
        }) crater(level, bb, c[0], c[1], c[2] / 10.0, c[3]);
        // Runs after the craters because it leaves blackstone, basalt and magma untouched, which
        // keeps the crater floors as crater() made them.
        scorch(level, bb);
        // Street furniture, cars, debris and marks all test for air or solid floor before placing,
        // so their order decides which wins a shared column; debris comes after cars and lamps and
        // skips any column where y 1 is already filled.
        streetFurniture(level, bb);
        cars(level, bb);
        debris(level, bb);
        marks(level, bb);
        // Last, so the spawn spots are read against the finished blocks.
        spawns(level, bb, random);
    }

    @Override
    protected void chest(WorldGenLevel level, BoundingBox bb, int x, int y, int z, Direction front,
                         ResourceKey<LootTable> loot) {
        // The front argument is not used here: every chest in this piece becomes a barrel facing
        // up, filled through container with the given table.
        container(level, bb, x, y, z,
                Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP), loot);
    }

    // ---- culling: skip builds that do not reach the chunk being generated -----------------

    private boolean hits(BoundingBox bb, int x0, int z0, int x1, int z1) {
        // Both corners are mapped to world space separately and then ordered with min and max,
        // because the piece's facing can reverse or swap the axes; the test is an inclusive
        // overlap of the x and z ranges, y is ignored.
        BlockPos a = getWorldPos(x0, 0, z0);
        BlockPos b = getWorldPos(x1, 0, z1);
        return Math.max(a.getX(), b.getX()) >= bb.minX() && Math.min(a.getX(), b.getX()) <= bb.maxX()
                && Math.max(a.getZ(), b.getZ()) >= bb.minZ() && Math.min(a.getZ(), b.getZ()) <= bb.maxZ();
    }

    /**
     * A single column is a rectangle with both corners equal.
     */
    private boolean col(BoundingBox bb, int x, int z) {
        return hits(bb, x, z, x, z);
    }

    @Override
    protected void fill(WorldGenLevel level, BoundingBox bb, int x0, int y0, int z0,
                        int x1, int y1, int z1, BlockState s) {
        // Drops the whole fill when its footprint misses the chunk; otherwise the superclass does
        // the work, so every fill in this class is culled without its own check.
        if (hits(bb, x0, z0, x1, z1)) super.fill(level, bb, x0, y0, z0, x1, y1, z1, s);
    }

    // ---- materials -----------------------------------------------------------------------

    /** A rubble block picked by position hash. */
    private BlockState rubble(int x, int y, int z) {
        // Hash buckets out of 100: 0-24 cobblestone, 25-39 gravel, 40-54 andesite, 55-64 light
        // gray, 65-74 slab, 75-84 stairs whose direction follows the parity of h, 85-91 cobbled
        // deepslate, the rest tuff.
        int h = hash(x, y, z) % 100;
        if (h < 25) return Blocks.COBBLESTONE.defaultBlockState();
        if (h < 40) return Blocks.GRAVEL.defaultBlockState();
        if (h < 55) return Blocks.ANDESITE.defaultBlockState();
        if (h < 65) return LGRAY;
        if (h < 75) return slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM);
        if (h < 85) return stair(Blocks.STONE_BRICK_STAIRS, h % 2 == 0 ? FWD : RIGHT, Half.BOTTOM);
        if (h < 92) return Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        return Blocks.TUFF.defaultBlockState();
    }

    /** Wall tile above a floor: a gray skirting row, a coloured band, mostly white tiles. */
    private BlockState tile(int x, int y, int z, int floor, BlockState band) {
        // With the hall floor as floor, the skirting is the first air row and the band the third;
        // for B1 (floor -6) that puts gray at -5 and the band at -3, the same height as the pillar
        // bands in concourseLevel.
        if (y == floor + 1) return GRAY;
        if (y == floor + 3) return band;
        int h = hash(x, y, z) % 100;
        // Other rows: hash 0-8 light gray, 9-11 white terracotta, otherwise white.
        return h < 9 ? LGRAY : h < 12 ? Blocks.DYED_TERRACOTTA.white().defaultBlockState() : WHITE;
    }

    /** Checkered floor tile with the odd cracked one. */
    private BlockState floorTile(int x, int y, int z) {
        // About three hash values in a hundred crack; the rest alternate by the parity of x + z,
        // so neighbours along either axis differ.
        int h = hash(x, y, z) % 100;
        if (h < 3) return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
        return (x + z) % 2 == 0 ? Blocks.POLISHED_ANDESITE.defaultBlockState() : Blocks.SMOOTH_STONE.defaultBlockState();
    }

    /**
     * Scramble-crossing paint: zebra stripes across the four edge bands, two diagonal bands
     * of bars through the middle, asphalt in the corners and elsewhere.
     */
    private BlockState scramble(int x, int z, BlockState asphalt) {
        // Works in coordinates local to the crossing square, each running 0..17.
        int lx = x - CX0, lz = z - CZ0;
        int n = CX1 - CX0;  // 17
        // The north/south bands are the four rows at each end (lz 0..3 or 14..17), the west/east
        // bands the matching columns; where both hold, the corner square stays plain.
        boolean ns = lz <= 3 || lz >= n - 3;
        boolean we = lx <= 3 || lx >= n - 3;
        if (ns && we) return asphalt;  // the corner squares stay asphalt
        // Stripes cross the band: in the north/south bands they follow x parity. Example x = 20, z
        // = 19 gives lx 5, lz 1: a north/south band, lx odd, so asphalt.
        if (ns) return lx % 2 == 0 ? LINE : asphalt;
        if (we) return lz % 2 == 0 ? LINE : asphalt;
        // The first diagonal is the five-wide strip with |lx - lz| at most 2, painted in bars two
        // on, two off along its length; example lx = lz = 8 gives floorMod(16, 4) = 0, so a white
        // bar.
        if (Math.abs(lx - lz) <= 2) return Math.floorMod(lx + lz, 4) < 2 ? LINE : asphalt;
        // The second diagonal is |lx + lz - 17| at most 2. Example lx 10, lz 7: lx + lz - 17 = 0,
        // floorMod(3, 4) = 3, so asphalt.
        if (Math.abs(lx + lz - n) <= 2) return Math.floorMod(lx - lz, 4) < 2 ? LINE : asphalt;
        return asphalt;
    }

    /** Ground layer: roads with lane paint, the scramble crossing, plaza paving and sidewalks. */
    private void streets(WorldGenLevel level, BoundingBox bb) {
        // Covers the full piece footprint column by column, skipping columns outside the chunk;
        // each column gets a surface block at y 0 and stone at y -1.
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                if (!col(bb, x, z)) continue;
                // One hash per column picks the asphalt shade, the scuffed paint and the plaza and
                // sidewalk variants.
                int h = hash(x, 0, z) % 100;
                BlockState s;
                if (road(x, z)) {
                    // Hash 0-87 gray asphalt, 88-96 black, 97-99 gravel.
                    s = h < 88 ? ASPHALT : h < 97 ? ASPHALT_DARK : Blocks.GRAVEL.defaultBlockState();
                    if (crossing(x, z)) {
                        // The crossing repaints over the shade above with scramble, passing black
                        // asphalt for hash 95 and up.
                        s = scramble(x, z, h < 95 ? ASPHALT : ASPHALT_DARK);
                    } else if (z >= CZ0 + 3 && z <= CZ1 - 3) {   // avenue along x
                        if (z == CZ0 + 8 || z == CZ0 + 9) s = YELLOW;
                        else if (z == CZ0 + 5 || z == CZ0 + 12) { if (x % 5 < 2) s = LINE; }
                        // Stop lines two columns before the crossing on each side (x 13 and 34),
                        // only on the z < 26 half of the avenue.
                        if ((x == CX0 - 2 || x == CX1 + 2) && z < CZ0 + 8) s = LINE;
                    } else {                                     // avenue along z
                        // Avenue along z: x 18..29 beyond the crossing at z 36 and up, centre line
                        // at x 23 and 24, dashes at x 20 and 27.
                        if (x == CX0 + 8 || x == CX0 + 9) s = YELLOW;
                        else if (x == CX0 + 5 || x == CX0 + 12) { if (z % 5 < 2) s = LINE; }
                        // A stop line at z 37 on the x > 24 half only.
                        if (z == CZ1 + 2 && x > CX0 + 9) s = LINE;
                    }
                    // Only white paint is scuffed back to asphalt; yellow centre lines stay whole.
                    if (h % 11 == 0 && s == LINE) s = ASPHALT;   // scuffed paint
                } else if (plaza(x, z)) {
                    // Plaza paving with a granite grid.
                    s = x % 4 == 0 || z % 4 == 0 ? Blocks.POLISHED_GRANITE.defaultBlockState()
                            : h < 6 ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                            : h < 55 ? Blocks.DYED_TERRACOTTA.lightGray().defaultBlockState()
                            : Blocks.DYED_TERRACOTTA.white().defaultBlockState();
                } else {
                    // Sidewalks: curb stone next to the road, a yellow strip one further out,
                    // checker tile elsewhere.
                    boolean curb = road(x + 1, z) || road(x - 1, z) || road(x, z + 1) || road(x, z - 1);
                    // road() is pure arithmetic, so neighbours past the piece's edge (x = -1, say)
                    // still get an answer. Only the four straight neighbours count: a block
                    // diagonal to the road is neither curb nor strip.
                    boolean strip = !curb && (road(x + 2, z) || road(x - 2, z) || road(x, z + 2) || road(x, z - 2));
                    s = curb ? Blocks.POLISHED_DIORITE.defaultBlockState()
                            : strip ? YELLOW
                            : h < 6 ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                            : (x + z) % 2 == 0 ? Blocks.DYED_TERRACOTTA.white().defaultBlockState()
                            : Blocks.DYED_TERRACOTTA.lightGray().defaultBlockState();
                }
                set(level, bb, x, 0, z, s);
                set(level, bb, x, -1, z, Blocks.STONE.defaultBlockState());
            }
        }
    }

    /** A hollow room: tiled floor, ceiling, tiled walls with a coloured band, air inside. */
    private void hall(WorldGenLevel level, BoundingBox bb, int x0, int y0, int z0, int x1, int y1, int z1, BlockState band) {
        // Floor and ceiling cover the whole rectangle; only the outermost columns get tiled walls,
        // and every other block between them is set to air, clearing whatever was there.
        if (!hits(bb, x0, z0, x1, z1)) return;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!col(bb, x, z)) continue;
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                for (int y = y0; y <= y1; y++) {
                    // Ceiling: hash below 80 gives light gray, the rest smooth stone.
                    BlockState s = y == y0 ? floorTile(x, y, z)
                            : y == y1 ? (hash(x, y, z) % 100 < 80 ? LGRAY : Blocks.SMOOTH_STONE.defaultBlockState())
                            : edge ? tile(x, y, z, y0, band) : AIR;
                    set(level, bb, x, y, z, s);
                }
            }
        }
    }

    /** Ceiling lamps on a grid; pct of them are lit. */
    private void lights(WorldGenLevel level, BoundingBox bb, int x0, int z0, int x1, int z1, int y, int step, int pct) {
        // Lamps sit on a grid from (x0, z0) in steps; x1 and z1 get lamps only when they fall on
        // the step. Example x0 10, x1 40, step 3 gives x 10, 13, ..., 40.
        if (!hits(bb, x0, z0, x1, z1)) return;
        for (int x = x0; x <= x1; x += step) {
            for (int z = z0; z <= z1; z += step) {
                set(level, bb, x, y, z, roll(x, y, z, pct) ? Blocks.SEA_LANTERN.defaultBlockState()
                        : Blocks.REDSTONE_LAMP.defaultBlockState());
            }
        }
    }

    /** Scattered paper, slabs and rubble on the free floor of an area. */
    private void litter(WorldGenLevel level, BoundingBox bb, int x0, int z0, int x1, int z1, int floor, int pct) {
        if (!hits(bb, x0, z0, x1, z1)) return;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // The hash is taken over 1000 and compared with pct * 10, so pct is a per-hundred
                // density. The y of floor + 50 keeps these hashes apart from the ones used for the
                // floor tiles.
                int h = hash(x, floor + 50, z) % 1000;
                // Only where the block above the floor is air and the floor itself renders solid,
                // so litter never replaces fittings or sits on panes or slabs.
                if (h < pct * 10 && col(bb, x, z) && get(level, bb, x, floor + 1, z).isAir()
                        && get(level, bb, x, floor, z).isSolidRender()) {
                    // The last digit of h picks the item: 0-4 carpet, 5-7 slab, 8-9 rubble.
                    // Example pct 4 allows h below 40; h = 27 gives k = 7, a slab.
                    int k = h % 10;
                    set(level, bb, x, floor + 1, z,
                            k < 5 ? Blocks.CARPET.white().defaultBlockState()
                                    : k < 8 ? slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM) : rubble(x, floor + 1, z));
                }
            }
        }
    }

    /** Glass-pane railing along a line. */
    private void railing(WorldGenLevel level, BoundingBox bb, int x0, int z0, int x1, int z1, int y) {
        // Uses fill, so it is culled with the other fills and covers the line inclusive at both
        // ends.
        fill(level, bb, x0, y, z0, x1, y, z1, PANE);
    }

    /** A dark oak wall sign with the given lines. */
    private void board(WorldGenLevel level, BoundingBox bb, int x, int y, int z, Direction face, String... lines) {
        // A thin wrapper that fixes the sign block to dark oak and the flag to true for every
        // board in this class.
        sign(level, bb, x, y, z, Blocks.DARK_OAK_WALL_SIGN, face, true, lines);
    }

    // ---- the street ---------------------------------------------------------------------

    private boolean crossing(int x, int z) {
        // Inclusive square x 15..32 by z 18..35, eighteen blocks a side.
        return x >= CX0 && x <= CX1 && z >= CZ0 && z <= CZ1;
    }

    private boolean road(int x, int z) {
        // Three parts: the crossing, an avenue along x (z 21..32) running out to both edges, and
        // an avenue along z (x 18..29) only on the high-z side; the low-z side holds the plaza and
        // the station instead.
        return crossing(x, z)
                || z >= CZ0 + 3 && z <= CZ1 - 3 && (x < CX0 || x > CX1)     // avenue along x
                || x >= CX0 + 3 && x <= CX1 - 3 && z > CZ1;                 // avenue along z
    }

    private boolean plaza(int x, int z) {
        // Between the station front (z up to 8) and the crossing (from z 18).
        return x >= 11 && x <= 35 && z >= 9 && z <= CZ0 - 1;
    }

    // ---- underground levels --------------------------------------------------------------

    /** B1: the concourse with the ticket gates, a row of shops and the stairwell down. */
    private void concourseLevel(WorldGenLevel level, BoundingBox bb) {
        BlockState orange = Blocks.CONCRETE.orange().defaultBlockState();
        // The B1 hall spans x 8..41 and z 3..30; everything below is built inside it.
        hall(level, bb, 8, B1F, 3, 41, B1C, 30, orange);
        // The ticket gate line along z = 20, glass to either side.
        int y = B1F + 1;
        // Gate posts run from x 14 to 34 (CX0 - 1 to CX1 + 2). Even x gets a post with a slab cap,
        // odd x stays open with yellow on the floor. Example x 20 is a post, x 21 a gap.
        for (int x = 9; x <= 40; x++) {
            if (x >= CX0 - 1 && x <= CX1 + 2) {
                if (x % 2 == 0) { set(level, bb, x, y, 20, LGRAY); set(level, bb, x, y + 1, 20, slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM)); }
                else set(level, bb, x, B1F, 20, YELLOW);   // yellow floor marking in the gate gaps
            } else fill(level, bb, x, y, 20, x, y + 2, 20, PANE);
        }
        // The band sits at the row just under the ceiling; boards at z 19 and z 21 hang on either
        // face of it.
        fill(level, bb, CX0 + 1, B1C - 1, 20, CX1, B1C - 1, 20, BLACK);  // sign band over the gates
        board(level, bb, 20, B1C - 1, 19, BACK, "改札", "jjk.world.sign.ticket_gates");
        board(level, bb, 24, B1C - 1, 19, BACK, "副都心線 半蔵門線", "jjk.world.sign.fukutoshin", "jjk.world.sign.hanzomon", "↓");
        board(level, bb, 28, B1C - 1, 19, BACK, "田園都市線", "jjk.world.sign.den_en_toshi", "↓");
        board(level, bb, 24, B1C - 1, 21, FWD, "ハチ公口", "jjk.world.sign.hachiko_exit", "↑");
        // Ticket machine wall at x = 9.
        for (int z = 11; z <= 18; z++) {
            set(level, bb, 9, y, z, WHITE);
            set(level, bb, 9, y + 1, z, roll(9, 1, z, 25) ? BLACK : Blocks.CONCRETE.lightBlue().defaultBlockState());
            set(level, bb, 9, y + 2, z, WHITE);
        }
        board(level, bb, 10, y + 2, 14, RIGHT, "きっぷ", "jjk.world.sign.tickets");
        board(level, bb, 10, y + 2, 16, RIGHT, "のりかえ", "jjk.world.sign.transfer");
        // Three blocks high, from walk level; the roll leaves gaps in it.
        for (int z = 10; z <= 17; z++) {                   // iron wall with gaps at x = 40
            for (int dy = 0; dy < 3; dy++) {
                set(level, bb, 40, y + dy, z, roll(40, dy, z, 12) ? AIR : Blocks.IRON_BLOCK.defaultBlockState());
            }
        }
        // The shop row.
        shop(level, bb, 9, 15, Blocks.CONCRETE.blue().defaultBlockState(), 0);   // convenience store
        shop(level, bb, 15, 19, Blocks.CONCRETE.brown().defaultBlockState(), 1); // café
        shop(level, bb, 23, 27, Blocks.CONCRETE.yellow().defaultBlockState(), 2);// drugstore
        shop(level, bb, 27, 31, GRAY, 3);                                        // shuttered
        // Square pillars with an orange band.
        for (int[] p : new int[][] {{15, 13}, {28, 13}, {15, 25}, {31, 26}}) {
            // Each pillar is 2 by 2 and runs from walk level to the row under the ceiling; its
            // band at y + 2 matches the wall tile band at floor + 3.
            fill(level, bb, p[0], y, p[1], p[0] + 1, B1C - 1, p[1] + 1, LGRAY);
            fill(level, bb, p[0], y + 2, p[1], p[0] + 1, y + 2, p[1] + 1, orange);
        }
        // Yellow floor guide lines.
        fill(level, bb, 21, B1F, 9, 21, B1F, 19, YELLOW);
        fill(level, bb, 22, B1F, 19, 33, B1F, 19, YELLOW);
        // Railing around the stairwell down to B2.
        railing(level, bb, 33, 23, 33, 27, y);
        railing(level, bb, 37, 23, 37, 27, y);
        railing(level, bb, 33, 27, 37, 27, y);
        lights(level, bb, 10, 5, 40, 29, B1C, 3, 75);
        board(level, bb, 30, B1C - 1, 23, FWD, "B2 のりかえ", "jjk.world.sign.transfer_level", "↓");
        // Litter goes in after the shops, gates and pillars, since it only lands on free air above
        // solid floor.
        litter(level, bb, 9, 4, 40, 29, B1F, 4);
    }

    /**
     * One shopfront between x0 and x1, from z = 4 back to the front at z = 9: side walls, a
     * coloured fascia, a glazed front with a doorway (or iron bars for kind 3) and fittings.
     */
    private void shop(WorldGenLevel level, BoundingBox bb, int x0, int x1, BlockState colour, int kind) {
        // mid is the integer middle column. Example x0 9, x1 15 gives mid 12; the width 6 is over
        // 5, so x 12 and 13 are doorways. For 15..19 only x 17 is.
        int y = B1F + 1;
        int mid = (x0 + x1) / 2;
        // Side walls run from z 4 to 8 and from walk level to the row under the ceiling; z 9 is
        // handled below as the front.
        fill(level, bb, x0, y, 4, x0, B1C - 1, 8, WHITE);
        fill(level, bb, x1, y, 4, x1, B1C - 1, 8, WHITE);
        for (int x = x0; x <= x1; x++) {
            boolean edge = x == x0 || x == x1;
            set(level, bb, x, B1C - 1, 9, colour);
            if (edge) fill(level, bb, x, y, 9, x, y + 2, 9, WHITE);
            else if (kind == 3) fill(level, bb, x, y, 9, x, y + 2, 9, Blocks.IRON_BARS.defaultBlockState()); // shutter
            else {
                boolean door = x == mid || (x == mid + 1 && x1 - x0 > 5);
                set(level, bb, x, y, 9, door ? AIR : LGRAY);
                set(level, bb, x, y + 1, 9, door ? AIR : roll(x, 3, 9, 20) ? AIR : PANE);
                set(level, bb, x, y + 2, 9, PANE);
            }
        }
        if (kind == 0) {
            // Convenience store: a shelf row, a counter and a barrel of station loot.
            for (int x = x0 + 1; x < x1; x++) {
                // The shelf row leaves mid and mid + 1 free, so the aisle behind the doorway stays
                // open.
                if (x == mid || x == mid + 1) continue;
                set(level, bb, x, y, 5, Blocks.CHISELED_BOOKSHELF.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
                set(level, bb, x, y + 1, 5, Blocks.CHISELED_BOOKSHELF.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
            }
            set(level, bb, x0 + 1, y, 7, WHITE);
            set(level, bb, x0 + 1, y, 8, WHITE);
            // Against the back row at z 4, beside the far wall.
            chest(level, bb, x1 - 1, y, 4, FWD, STATION_LOOT);
            // Hung at z 10, on the concourse side of the fascia.
            board(level, bb, mid, B1C - 1, 10, FWD, "コンビニ", "24h");
        } else if (kind == 1) {
            // Café: counter with a cake, a small table.
            for (int x = x0 + 1; x < x1; x++) set(level, bb, x, y, 6, Blocks.SPRUCE_PLANKS.defaultBlockState());
            set(level, bb, x0 + 1, y + 1, 6, Blocks.CAKE.defaultBlockState());
            set(level, bb, x0 + 2, y, 8, Blocks.SPRUCE_FENCE.defaultBlockState());
            set(level, bb, x0 + 2, y + 1, 8, slab(Blocks.SPRUCE_SLAB, SlabType.BOTTOM));
            board(level, bb, mid, B1C - 1, 10, FWD, "カフェ", "jjk.world.sign.cafe");
        } else if (kind == 2) {
            // Drugstore: a row of stock barrels and one with loot.
            for (int z = 4; z <= 7; z++)
                set(level, bb, x0 + 1, y, z, Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP));
            // Uses container directly with the ruin table, the same barrel that chest() builds.
            container(level, bb, x1 - 1, y, 4, Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), LOOT);
            board(level, bb, mid, B1C - 1, 10, FWD, "ドラッグストア", "jjk.world.sign.drugstore");
        }
    }

    /** B2: three connected transfer halls, one wing choked with rubble, and the transfer gates. */
    private void transferLevel(WorldGenLevel level, BoundingBox bb) {
        BlockState brown = Blocks.CONCRETE.brown().defaultBlockState();
        BlockState purple = Blocks.CONCRETE.purple().defaultBlockState();
        int y = B2F + 1;
        // The wings overlap the main hall at z 26..27; each hall clears and rewrites its whole
        // box, so the later wing calls replace the main hall's wall there, and the openings below
        // clear the leftover wall rows.
        hall(level, bb, 8, B2F, 26, 41, B2C, 41, purple);
        hall(level, bb, 36, B2F, 13, 41, B2C, 27, brown);
        hall(level, bb, 8, B2F, 13, 13, B2C, 27, purple);
        // Openings where the halls meet.
        fill(level, bb, 37, y, 26, 40, B2C - 1, 27, AIR);
        fill(level, bb, 36, y, 27, 36, B2C - 1, 27, AIR);
        fill(level, bb, 9, y, 26, 12, B2C - 1, 27, AIR);
        // Rubble banked up in the west wing, highest at its far end.
        for (int x = 9; x <= 12; x++) {
            for (int z = 14; z <= 22; z++) {
                // Height falls off toward the main hall. Example z 14: (23 - 14) / 2 = 4, plus 0
                // or 1, capped at 4; z 22: 0 plus 0 or 1.
                int hgt = Math.min(4, (23 - z) / 2 + hash(x, 3, z) % 2);
                for (int dy = 0; dy < hgt; dy++) set(level, bb, x, y + dy, z, rubble(x, y + dy, z));
            }
        }
        set(level, bb, 10, B2C - 1, 24, Blocks.COBWEB);
        // The transfer gate line along x = 28.
        for (int z = 27; z <= 40; z++) {
            // Gate posts on odd z from 27 to 40, yellow floor markings on even z.
            if (z % 2 == 1) { set(level, bb, 28, y, z, LGRAY); set(level, bb, 28, y + 1, z, slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM)); }
            else set(level, bb, 28, B2F, z, YELLOW);
        }
        fill(level, bb, 28, B2C - 1, 29, 28, B2C - 1, 38, BLACK);  // sign band over the gates
        board(level, bb, 27, B2C - 1, 33, LEFT, "乗換改札", "jjk.world.sign.transfer_gates");
        board(level, bb, 29, B2C - 1, 33, RIGHT, "乗換改札", "jjk.world.sign.transfer_gates");
        board(level, bb, 19, B2C - 1, 40, BACK, "半蔵門線 田園都市線", "jjk.world.sign.hanzomon_den_en_toshi", "副都心線 B5F", "← ↓");
        board(level, bb, 33, B2C - 1, 27, FWD, "半蔵門線 1番線", "jjk.world.sign.hanzomon_platform_1", "↓");
        // Pillars.
        for (int[] p : new int[][] {{21, 35}, {34, 36}}) fill(level, bb, p[0], y, p[1], p[0] + 1, B2C - 1, p[1] + 1, LGRAY);
        // These panes fence the westward B2-to-B3 flight (x 17 down to 11, z 30..32) on three
        // sides.
        railing(level, bb, 13, 29, 18, 29, y);
        railing(level, bb, 13, 33, 18, 33, y);
        railing(level, bb, 13, 29, 13, 33, y);
        // Two lamp grids, one for the main hall and one for the east wing.
        lights(level, bb, 10, 28, 40, 40, B2C, 3, 70);
        lights(level, bb, 38, 15, 39, 25, B2C, 3, 70);
        litter(level, bb, 9, 27, 40, 40, B2F, 3);
        litter(level, bb, 37, 14, 40, 26, B2F, 3);
    }

    /**
     * B3: the platform hall, two platforms along a track bed with two rails, tunnel mouths at
     * both ends and a parked train.
     */
    private void hanzomonPlatform(WorldGenLevel level, BoundingBox bb) {
        int zc = zc();
        // Example zc 24: bed z 21..27 with rails at z 22 and 26; the platform edge stones are then
        // z 20 and 28 and the tactile strips z 19 and 27.
        int pz0 = zc - 3, pz1 = zc + 3;               // track bed, rails at zc-2 / zc+2
        int bed = B3F - 1;
        BlockState purple = Blocks.CONCRETE.purple().defaultBlockState();
        // The hall starts at the bed row, so its floor tiles are replaced below by bed stone or
        // gravel inside the bed and by platform blocks at B3F elsewhere.
        hall(level, bb, 0, bed, 13, 47, B3C, 34, purple);
        int y = B3F + 1;
        for (int x = 0; x <= 47; x++) {
            for (int z = 14; z <= 33; z++) {
                if (!col(bb, x, z)) continue;
                // Bed blocks alternate by z parity between stone bricks and gravel.
                if (z >= pz0 && z <= pz1) {            // the track bed
                    set(level, bb, x, bed, z, z % 2 == 0 ? Blocks.STONE_BRICKS.defaultBlockState()
                            : Blocks.GRAVEL.defaultBlockState());
                    // Rails sit at B3F, on top of the bed row.
                    if (z == zc - 2 || z == zc + 2) set(level, bb, x, B3F, z, rail(RailShape.EAST_WEST));
                } else {                               // platforms: edge stone, tactile strip, tiles
                    boolean edge = z == pz0 - 1 || z == pz1 + 1;
                    boolean tactile = z == pz0 - 2 || z == pz1 + 2;
                    set(level, bb, x, B3F, z, edge ? Blocks.SMOOTH_STONE.defaultBlockState()
                            : tactile ? YELLOW : floorTile(x, B3F, z));
                }
            }
        }
        // Tunnel mouths at both ends.
        for (int x : new int[] {0, 47}) fill(level, bb, x, bed + 1, pz0, x, bed + 6, pz1, AIR);
        // Centred on the zc - 2 rail, so its three rows cover zc - 3 to zc - 1 and the doors face
        // the low-z platform.
        train(level, bb, 31, 46, zc - 2, Blocks.CONCRETE.purple().defaultBlockState());
        // Pillars down both platforms.
        for (int x : new int[] {4, 12, 20, 40}) fill(level, bb, x, y, 16, x, B3C - 1, 16, LGRAY);
        for (int x : new int[] {4, 32, 40}) fill(level, bb, x, y, 31, x, B3C - 1, 31, LGRAY);
        // Benches.
        for (int x : new int[] {7, 8, 23, 24}) set(level, bb, x, y, 14, stair(Blocks.SPRUCE_STAIRS, BACK, Half.BOTTOM));
        for (int x : new int[] {35, 36, 43, 44}) set(level, bb, x, y, 33, stair(Blocks.SPRUCE_STAIRS, FWD, Half.BOTTOM));
        // Station name boards.
        for (int x : new int[] {10, 26, 44}) board(level, bb, x, y + 2, 14, FWD, "渋谷", "jjk.world.sign.shibuya", "Z-01 半蔵門線", "jjk.world.sign.hanzomon_line");
        for (int x : new int[] {6, 20, 30}) board(level, bb, x, y + 2, 33, BACK, "渋谷", "jjk.world.sign.shibuya", "DT-01 田園都市線", "jjk.world.sign.den_en_toshi_line");
        board(level, bb, 28, y + 2, 33, BACK, "副都心線", "jjk.world.sign.fukutoshin_line", "B5F ↓");
        // Railing beside the stairs down to B5.
        railing(level, bb, 21, 31, 21, 33, y);
        railing(level, bb, 27, 31, 27, 33, y);
        lights(level, bb, 2, 16, 46, 16, B3C, 3, 70);
        lights(level, bb, 2, 31, 46, 31, B3C, 3, 70);
        litter(level, bb, 1, 14, 46, pz0 - 1, B3F, 3);
        litter(level, bb, 1, pz1 + 1, 46, 33, B3F, 3);
    }

    /**
     * A plain rail with the requested shape.
     */
    private BlockState rail(RailShape shape) {
        return Blocks.RAIL.defaultBlockState().setValue(BlockStateProperties.RAIL_SHAPE, shape);
    }

    /** A parked train from x0 to x1, three wide around z, doors on the -z side. */
    private void train(WorldGenLevel level, BoundingBox bb, int x0, int x1, int z, BlockState stripe) {
        // Doors at (x - x0) % 5 == 2; with x0 31 that gives x 33, 38 and 43.
        for (int x = x0; x <= x1; x++) {
            boolean end = x == x0 || x == x1;
            boolean door = (x - x0) % 5 == 2;
            for (int dz = -1; dz <= 1; dz++) {
                // From B3C - 6 (= B3F, the platform level) up to B3C - 1; the underframe at B3F
                // replaces the rail under the train.
                for (int y = B3C - 6; y <= B3C - 1; y++) {
                    BlockState s;
                    if (y == B3C - 6) s = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
                    else if (y == B3C - 1) s = LGRAY;
                    else if (dz == 0 && !end) {       // the aisle, with seats
                        // Seats face one way along the aisle on every fourth column (x % 4 == 0).
                        s = y == B3C - 5 && x % 4 == 0 ? stair(Blocks.SPRUCE_STAIRS, RIGHT, Half.BOTTOM) : AIR;
                    } else if (y == B3C - 2) s = stripe;
                    else if (door && dz == -1 && y <= B3C - 4) s = AIR;  // doorway
                    else if (y == B3C - 3 || y == B3C - 4) s = end && dz == 0 ? (y == B3C - 3 ? PANE : LGRAY)
                            : (dz == 0 || end ? LGRAY : PANE);  // window band
                    else s = LGRAY;
                    set(level, bb, x, y, z + dz, s);
                }
            }
        }
    }

    /**
     * B5: an island platform between two tracks that swing apart at both ends, a parked
     * train on the x = 19 track, and the seal circle in the middle of the platform.
     */
    private void fukutoshinPlatform(WorldGenLevel level, BoundingBox bb) {
        int bed = B5F - 1;
        BlockState brown = Blocks.CONCRETE.brown().defaultBlockState();
        // Hall x 17..31, z 0..47, from the bed row up to the ceiling.
        hall(level, bb, 17, bed, 0, 31, B5C, 47, brown);
        int y = B5F + 1;
        // Stone brick bed inside the hall walls, z 1..46.
        fill(level, bb, 18, bed, 1, 30, bed, 46, Blocks.STONE_BRICKS.defaultBlockState()); // the track bed
        // The island platform.
        for (int x = 21; x <= 27; x++) {
            // Edge stones at x 21 and 27, tactile strips at x 22 and 26, tiles between, for z
            // 6..42.
            for (int z = 6; z <= 42; z++) {
                if (!col(bb, x, z)) continue;
                boolean edge = x == 21 || x == 27;
                boolean tactile = x == 22 || x == 26;
                set(level, bb, x, B5F, z, edge ? Blocks.SMOOTH_STONE.defaultBlockState()
                        : tactile ? YELLOW : floorTile(x, B5F, z));
            }
        }
        // Rails: close together at the tunnel mouths, apart along the platform.
        for (int z = 0; z <= 47; z++) {
            int w, e;
            // Rails at x 22 and 26 only at the tunnel mouths (z 0..1 and 47); z 2..4 and 44..46
            // are left to swing(); from z 5 to 43 the tracks sit at x 19 and 29.
            if (z <= 1 || z >= 47) { w = 22; e = 26; }
            else if (z < 5 || z > 43) continue;
            else { w = 19; e = 29; }
            set(level, bb, w, B5F, z, rail(RailShape.NORTH_SOUTH));
            set(level, bb, e, B5F, z, rail(RailShape.NORTH_SOUTH));
        }
        // Trace for swing(22, -1, 2): (22, 2) and (21, 2), then (21, 3) and (20, 3), then (20, 4)
        // and (19, 4); the straight rail picks up at x 19 from z 5. The other three mirror or
        // reverse this.
        swing(level, bb, 22, -1, 2);
        swing(level, bb, 26, 1, 2);
        swing(level, bb, 19, 1, 44);
        swing(level, bb, 29, -1, 44);
        // Tunnel mouths at both ends.
        for (int z : new int[] {0, 47}) fill(level, bb, 21, B5F, z, 27, B5F + 5, z, AIR);
        for (int z : new int[] {0, 47}) { set(level, bb, 22, B5F, z, rail(RailShape.NORTH_SOUTH)); set(level, bb, 26, B5F, z, rail(RailShape.NORTH_SOUTH)); }
        // The parked train along x = 18..20.
        for (int z = 8; z <= 30; z++) {
            boolean end = z == 8 || z == 30;
            boolean door = (z - 8) % 5 == 2;
            for (int x = 18; x <= 20; x++) {
                for (int yy = B5F; yy <= B5F + 5; yy++) {
                    BlockState s;
                    // The underframe at B5F replaces the x 19 rail along z 8..30.
                    if (yy == B5F) s = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
                    else if (yy == B5F + 5) s = LGRAY;
                    else if (x == 19 && !end) {
                        s = yy == B5F + 1 && z % 4 == 0 ? stair(Blocks.SPRUCE_STAIRS, FWD, Half.BOTTOM) : AIR;
                    } else if (yy == B5F + 4) s = brown;
                    else if (door && x == 20 && yy <= B5F + 2) s = AIR;
                    else if (yy == B5F + 2 || yy == B5F + 3) s = end ? (yy == B5F + 3 ? PANE : LGRAY) : PANE;
                    else s = LGRAY;
                    set(level, bb, x, yy, z, s);
                }
            }
        }
        // Columns on the platform.
        for (int z : new int[] {9, 15, 21, 27}) {
            for (int x : new int[] {22, 26}) {
                fill(level, bb, x, y, z, x, B5C - 1, z, WHITE);
                set(level, bb, x, y + 2, z, brown);
            }
        }
        // The seal circle: blackstone core, white ring, soot around it.
        for (int x = 21; x <= 27; x++) {
            for (int z = 20; z <= 28; z++) {
                // Distance from the centre (24, 24) picks the ring. Example (24, 26): d 2, core.
                // (26, 26): d 2.83, white ring. (27, 24): d 3, soot if the roll hits.
                double d = Math.hypot(x - 24, z - 24);
                if (d < 2.1) set(level, bb, x, B5F, z, hash(x, 9, z) % 3 == 0
                        ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState() : Blocks.POLISHED_BLACKSTONE.defaultBlockState());
                else if (d < 2.9) set(level, bb, x, B5F, z, WHITE);
                else if (d < 3.8 && roll(x, 8, z, 45)) set(level, bb, x, B5F, z, SOOT);
            }
        }
        set(level, bb, 24, B5F, 24, Blocks.CRYING_OBSIDIAN.defaultBlockState());
        // Station name boards.
        for (int z : new int[] {12, 24, 36}) board(level, bb, 30, y + 2, z, LEFT, "渋谷", "jjk.world.sign.shibuya", "F-16 副都心線", "jjk.world.sign.fukutoshin_line");
        for (int z : new int[] {35, 41}) board(level, bb, 18, y + 2, z, RIGHT, "渋谷", "jjk.world.sign.shibuya", "F-16", "B5F");
        // Direction board under the ceiling.
        fill(level, bb, 23, B5C - 1, 12, 25, B5C - 1, 12, BLACK);
        board(level, bb, 24, B5C - 1, 11, BACK, "1 和光市 方面", "jjk.world.sign.for_wakoshi", "2 横浜 方面", "jjk.world.sign.for_yokohama");
        // Benches and a barrel of station loot.
        for (int z : new int[] {8, 12}) set(level, bb, 24, y, z, stair(Blocks.SPRUCE_STAIRS, RIGHT, Half.BOTTOM));
        // At the platform's low-z end, z 6.
        chest(level, bb, 24, y, 6, FWD, STATION_LOOT);
        // Step 2 gives lamps at x 23 and 25 for z 7, 9, ..., 41.
        lights(level, bb, 23, 7, 25, 42, B5C, 2, 85);
        // Litter only on the first part of the platform, z 6..30.
        litter(level, bb, 21, 6, 27, 30, B5F, 6);
    }

    /** Three curved rail steps from (x, z), shifting dx per step while going +z. */
    private void swing(WorldGenLevel level, BoundingBox bb, int x, int dx, int z) {
        // The shapes depend on the sign of dx only; callers pass 1 or -1.
        RailShape first = dx < 0 ? RailShape.SOUTH_WEST : RailShape.SOUTH_EAST;
        RailShape second = dx < 0 ? RailShape.NORTH_EAST : RailShape.NORTH_WEST;
        // Each step writes two curved pieces on the same z, the current column and the next one
        // along dx, so the track shifts by three columns over three rows.
        for (int k = 0; k < 3; k++) {
            set(level, bb, x + k * dx, B5F, z + k, rail(first));
            set(level, bb, x + (k + 1) * dx, B5F, z + k, rail(second));
        }
    }

    // ---- stairs and escalators between the levels --------------------------------------

    /** The flights from the street to B1, B1 to B2, B2 to B3 (two) and the escalator to B5. */
    private void flights(WorldGenLevel level, BoundingBox bb) {
        // Street to B1: z 16 down to 11 at x 20..22, y -1 down to -6 (B1F).
        flight(level, bb, true, 17, -1, 20, 22, 0, 6, false, true, true);
        // B1 to B2: z 23 to 28 at x 34..36, y -7 down to -12 (B2F).
        flight(level, bb, true, 22, 1, 34, 36, -6, 6, false, true, true);
        // B2 to B3: x 17 down to 11 at z 30..32, y -13 down to -19 (B3F).
        flight(level, bb, false, 18, -1, 30, 32, -12, 7, false, true, true);
        flight(level, bb, false, 37, -1, 15, 17, -12, 7, false, true, true);
        // The escalator from B3 to B5: z 31 to 41 at x 22..26, y -20 down to -30 (B5F), ending on
        // the island platform.
        flight(level, bb, true, 30, 1, 22, 26, -19, 11, true, true, true);
    }

    /**
     * A straight flight of n steps going down from {@code top}, moving {@code dir} per step
     * along z (alongZ) or x from {@code start}; the steps span s0..s1 across, with panes on
     * both flanks.
     *
     * @param escalator deepslate steps with a raised divider on every other lane
     * @param seal      patch the ceiling above the steps and retile the flank walls
     * @param support   fill the air under each step, up to 12 blocks down
     */
    private void flight(WorldGenLevel level, BoundingBox bb, boolean alongZ, int start, int dir,
                        int s0, int s1, int top, int n, boolean escalator, boolean seal, boolean support) {
        // Facing is chosen from the axis and the sign of dir.
        Direction up = alongZ ? (dir > 0 ? BACK : FWD) : (dir > 0 ? LEFT : RIGHT);
        Block steps = escalator ? Blocks.POLISHED_DEEPSLATE_STAIRS : Blocks.POLISHED_ANDESITE_STAIRS;
        for (int i = 1; i <= n; i++) {
            // Step i lies i blocks along from start and i blocks below top, so a top of -6 and six
            // steps ends at -12.
            int a = start + dir * i;
            int y = top - i;
            // The range reaches one past each side: s0 - 1 and s1 + 1 are the flanks, the rest are
            // steps.
            for (int s = s0 - 1; s <= s1 + 1; s++) {
                int x = alongZ ? s : a, z = alongZ ? a : s;
                if (!col(bb, x, z)) continue;
                if (s >= s0 && s <= s1) {   // the steps
                    // Dividers fall on s0, s0 + 2, and so on. Example s0 22, s1 26: dividers at
                    // 22, 24 and 26, stairs at 23 and 25.
                    boolean divider = escalator && (s - s0) % 2 == 0;
                    set(level, bb, x, y, z, divider ? ESC_BODY : stair(steps, up, Half.BOTTOM));
                    if (divider) set(level, bb, x, y + 1, z, slab(Blocks.POLISHED_BLACKSTONE_SLAB, SlabType.BOTTOM));
                    // Four blocks of headroom above each step, three above a divider because its
                    // slab takes the first.
                    for (int yy = divider ? y + 2 : y + 1; yy <= y + 4; yy++) set(level, bb, x, yy, z, AIR);
                    // Patch the ceiling above the headroom where it is solid.
                    if (seal && y + 5 < 0 && !get(level, bb, x, y + 5, z).isAir())
                        set(level, bb, x, y + 5, z, LGRAY);
                    // Support under the step down to the first non-air block.
                    if (support) for (int yy = y - 1; yy >= y - 12 && get(level, bb, x, yy, z).isAir(); yy--)
                        set(level, bb, x, yy, z, ESC_BODY);
                } else {
                    if (seal) {   // retile the solid flank wall beside the step
                        // Limited to y -1, so no flank above ground is retiled. The tile floor is
                        // y - 1, putting gray skirting at y and the white band at y + 2.
                        for (int yy = y; yy <= Math.min(y + 5, -1); yy++) {
                            BlockState at = get(level, bb, x, yy, z);
                            if (!at.isAir() && !at.is(Blocks.GLASS_PANE))
                                set(level, bb, x, yy, z, tile(x, yy, z, y - 1, WHITE));
                        }
                    }
                    // A pane only where the flank is open air at the height above the step.
                    if (get(level, bb, x, y + 1, z).isAir()) set(level, bb, x, y + 1, z, PANE); // glass flank
                }
            }
        }
    }

    // ---- above ground --------------------------------------------------------------------

    /**
     * The station building: glazed walls with floor bands, a taller wing from x = 24, the
     * Hachiko exit, stairs and an escalator down, and a crumbling end at low x.
     */
    private void station(WorldGenLevel level, BoundingBox bb) {
        // Footprint x 11..39 by z 0..8, just north of the plaza.
        final int x0 = 11, x1 = 39, z0 = 0, z1 = 8;
        if (!hits(bb, x0, z0, x1, z1)) return;
        BlockState beige = Blocks.DYED_TERRACOTTA.white().defaultBlockState();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!col(bb, x, z)) continue;
                // x up to 23 is the low wing with its roof at 10; from 24 the wing rises to 16.
                int top = x <= 23 ? 10 : 16;
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                // Columns stand on the outer ring every four from x0, at the x1 end of the z0
                // face, and every four along z on the side walls.
                boolean column = edge && ((x - x0) % 4 == 0 || (z == z0 && x == x1) || ((x == x0 || x == x1) && z % 4 == 0));
                for (int y = 1; y <= top + 1; y++) {
                    // k == 0 rows are floors at y 5, 10 and 15; k == 4 is the transom band under
                    // each.
                    int k = y % 5;
                    BlockState s;
                    // Only the outer ring gets a parapet slab above the roof.
                    if (y == top + 1) s = edge ? slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM) : AIR;
                    else if (y == top) s = x > 23 && (z == z0 || z == z1) ? LGRAY : Blocks.SMOOTH_STONE.defaultBlockState();
                    else if (!edge) s = k == 0 ? Blocks.SMOOTH_STONE.defaultBlockState() : AIR; // inner floors
                    else if (column) s = LGRAY;
                    else if (k == 0) s = LGRAY;               // floor band
                    else if (k == 4) s = beige;               // transom band
                    else s = roll(x, y, z, 14) ? AIR : PANE;  // broken glazing
                    set(level, bb, x, y, z, s);
                }
                set(level, bb, x, 0, z, Blocks.POLISHED_ANDESITE.defaultBlockState());
            }
        }
        // The Hachiko exit with its sign band.
        fill(level, bb, 21, 1, z1, 27, 3, z1, AIR);
        fill(level, bb, 20, 4, z1, 28, 4, z1, BLACK);
        board(level, bb, 24, 4, z1 + 1, FWD, "ハチ公口", "jjk.world.sign.hachiko_exit");
        // Hangs on the tall wing at y 12, above the low-wing roof.
        board(level, bb, 32, 12, z1 + 1, FWD, "渋谷駅", "jjk.world.sign.shibuya_sta");
        // Upper-floor openings.
        fill(level, bb, 12, 6, z1, 13, 8, z1, AIR);
        fill(level, bb, 36, 6, z1, 37, 8, z1, AIR);
        fill(level, bb, x1, 11, 1, x1, 14, 5, AIR);
        // Steps z 6 down to 2 at x 15..16, y 4 down to 0, reaching the upper floor at y 5; seal is
        // off, so above-ground walls are left as they are.
        flight(level, bb, true, 7, -1, 15, 16, 5, 5, false, false, true);  // stairs to the upper floor
        // Panes at y 6 fence the stair opening on the upper floor.
        railing(level, bb, 14, 3, 14, 6, 6);
        railing(level, bb, 17, 3, 17, 6, 6);
        for (int x = 24; x <= 30; x += 2) set(level, bb, x, 1, 4, LGRAY);
        for (int x = 12; x <= 14; x++) { set(level, bb, x, 1, 1, WHITE); set(level, bb, x, 2, 1, Blocks.CONCRETE.lime().defaultBlockState()); }
        // Escalator down to B1.
        flight(level, bb, true, 1, 1, 32, 36, 0, 6, true, true, true);
        railing(level, bb, 31, 2, 31, 7, 1);
        railing(level, bb, 37, 2, 37, 7, 1);
        // The crumbling end: more holes higher up and nearer x0.
        for (int x = x0; x <= x0 + 4; x++)
            for (int z = z0; z <= z1; z++)
                for (int y = 7; y <= 11; y++)
                    if (hash(x, y, z) % 100 < 30 + (y - 7) * 15 + (x0 + 4 - x) * 6) set(level, bb, x, y, z, AIR);
        // Lamps one below the floors at y 5 and 10.
        lights(level, bb, x0 + 2, z0 + 2, x1 - 2, z1 - 2, 4, 4, 40);
        lights(level, bb, x0 + 2, z0 + 2, x1 - 2, z1 - 2, 9, 4, 30);
        // Litter on the ground floor and the floor at y 5.
        litter(level, bb, 12, 1, 38, 7, 0, 4);
        litter(level, bb, 12, 1, 38, 7, 5, 5);
    }

    /** The Ginza line: a viaduct, the elevated platform and a parked yellow train. */
    private void ginza(WorldGenLevel level, BoundingBox bb) {
        // The box covers the deck and the platform together.
        if (!hits(bb, 24, 0, 47, 7)) return;
        // Viaduct deck with iron-bar parapets.
        for (int x = 40; x <= 47; x++)
            for (int z = 1; z <= 5; z++) {
                set(level, bb, x, 10, z, Blocks.SMOOTH_STONE.defaultBlockState());
                // Parapet rows at z 1 and 5: dark stone below the deck, iron bars above it.
                if (z == 1 || z == 5) {
                    set(level, bb, x, 9, z, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
                    set(level, bb, x, 11, z, Blocks.IRON_BARS.defaultBlockState());
                }
            }
        // Viaduct piers.
        for (int x : new int[] {43, 47}) {
            for (int z : new int[] {1, 5}) {
                // Piers at x 43 and 47 on both parapet rows, joined by a cross beam at y 9.
                fill(level, bb, x, 1, z, x, 8, z, LGRAY);
            }
            fill(level, bb, x, 9, 1, x, 9, 5, LGRAY);
        }
        // From x 24 to 39 this rail lies inside the station's tall wing, on its y 10 inner floor.
        for (int x = 24; x <= 47; x++) set(level, bb, x, 11, 3, rail(RailShape.EAST_WEST));
        // The platform with its yellow edge line.
        fill(level, bb, 24, 11, 5, 38, 11, 7, Blocks.SMOOTH_STONE.defaultBlockState());
        fill(level, bb, 24, 11, 5, 38, 11, 5, YELLOW);
        fill(level, bb, 24, 11, 4, 38, 11, 4, Blocks.SMOOTH_STONE_SLAB.defaultBlockState());
        board(level, bb, 30, 13, 7, BACK, "銀座線", "jjk.world.sign.ginza_line", "G-01 渋谷", "jjk.world.sign.shibuya");
        // The parked train.
        BlockState yellow = Blocks.CONCRETE.yellow().defaultBlockState();
        for (int x = 27; x <= 45; x++) {
            boolean end = x == 27 || x == 45;
            // Doors at (x - 27) % 4 == 2: x 29, 33, 37, 41 and 45, on the z 4 side facing the
            // platform.
            boolean door = (x - 27) % 4 == 2;
            for (int z = 2; z <= 4; z++) {
                for (int y = 11; y <= 15; y++) {
                    BlockState s;
                    if (y == 11) s = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
                    else if (y == 15) s = slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM);
                    else if (z == 3 && !end) s = AIR;
                    else if (door && z == 4 && y <= 13) s = AIR;
                    else if (y == 13) s = end && z == 3 ? PANE : (end ? yellow : PANE);
                    else s = yellow;
                    set(level, bb, x, y, z, s);
                }
            }
        }
        set(level, bb, 45, 12, 2, Blocks.SEA_LANTERN.defaultBlockState());
        set(level, bb, 45, 12, 4, Blocks.SEA_LANTERN.defaultBlockState());
    }

    /**
     * The plaza: the Hachiko statue with offerings, three trees (one burnt), a green
     * carriage, a glass-railed enclosure and the metro entrance sign.
     */
    private void hachiko(WorldGenLevel level, BoundingBox bb) {
        // The box is the plaza, x 11..35 by z 9..17.
        if (!hits(bb, 11, 9, 35, 17)) return;
        BlockState bronze = Blocks.DYED_TERRACOTTA.brown().defaultBlockState();
        // The statue on its plinth.
        fill(level, bb, 15, 1, 12, 15, 1, 13, Blocks.POLISHED_ANDESITE.defaultBlockState());
        set(level, bb, 15, 2, 12, slab(Blocks.MUD_BRICK_SLAB, SlabType.BOTTOM));
        set(level, bb, 15, 2, 13, bronze);   // body
        set(level, bb, 15, 3, 13, bronze);   // head
        set(level, bb, 15, 3, 14, Blocks.POLISHED_BLACKSTONE_BUTTON.defaultBlockState()
                .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, FWD));
        board(level, bb, 15, 1, 14, FWD, "忠犬ハチ公", "jjk.world.sign.hachiko");
        set(level, bb, 14, 1, 14, Blocks.WITHER_ROSE);
        set(level, bb, 16, 1, 14, Blocks.CANDLE.defaultBlockState());  // offerings
        // Three trees, one of them burnt.
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
        // Three trunks; the one at (34, 10) is the burnt one.
        for (int[] t : new int[][] {{12, 16}, {34, 10}, {34, 16}}) {
            boolean burnt = t[0] == 34 && t[1] == 10;
            set(level, bb, t[0], 0, t[1], Blocks.COARSE_DIRT.defaultBlockState());
            for (int y = 1; y <= 4; y++)
                set(level, bb, t[0], y, t[1], burnt ? Blocks.DARK_OAK_LOG.defaultBlockState() : Blocks.SPRUCE_LOG.defaultBlockState());
            if (burnt) {
                // Two bare branches.
                set(level, bb, t[0] + 1, 3, t[1], Blocks.DARK_OAK_FENCE.defaultBlockState());
                set(level, bb, t[0], 4, t[1] - 1, Blocks.DARK_OAK_FENCE.defaultBlockState());
            } else {
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                    for (int y = 3; y <= 6; y++) {
                        // Leaves form a diamond whose size depends on y: at y 3, |dx| + |dz| up to
                        // 2; at 4 and 5 up to 3; at 6 up to 1.
                        int d = Math.abs(dx) + Math.abs(dz) + (y == 6 ? 2 : y == 3 ? 1 : 0);
                        // The trunk column is skipped below y 5, and leaves stay inside the plaza
                        // (x up to 35, z 9..17) and go only into air.
                        if (d <= 3 && (dx != 0 || dz != 0 || y >= 5)
                                && t[0] + dx <= 35 && t[1] + dz <= 17 && t[1] + dz >= 9
                                && get(level, bb, t[0] + dx, y, t[1] + dz).isAir())
                            set(level, bb, t[0] + dx, y, t[1] + dz, leaves);
                    }
            }
        }
        // The green carriage.
        BlockState green = Blocks.CONCRETE.green().defaultBlockState();
        BlockState lime = Blocks.CONCRETE.lime().defaultBlockState();
        // x 25..31 by z 12..14, four high.
        for (int x = 25; x <= 31; x++) {
            boolean end = x == 25 || x == 31;
            for (int z = 12; z <= 14; z++) {
                set(level, bb, x, 1, z, green);
                set(level, bb, x, 2, z, z == 13 && !end ? AIR : (end ? (z == 13 ? PANE : lime) : (x == 28 && z == 14 ? AIR : PANE)));
                set(level, bb, x, 3, z, z == 13 && !end ? AIR : (x == 28 && z == 14 ? AIR : lime));
                set(level, bb, x, 4, z, slab(Blocks.CONCRETE_SLAB.green(), SlabType.BOTTOM));
            }
        }
        // Panes on three sides of x 19..23 by z 12..16, open at z 16.
        railing(level, bb, 19, 12, 19, 16, 1);
        railing(level, bb, 23, 12, 23, 16, 1);
        railing(level, bb, 19, 12, 23, 12, 1);
        // The metro entrance sign post.
        fill(level, bb, 24, 1, 17, 24, 3, 17, Blocks.ANDESITE_WALL.defaultBlockState());
        set(level, bb, 24, 4, 17, Blocks.CONCRETE.lightBlue().defaultBlockState());
        board(level, bb, 24, 4, 18, FWD, "東京メトロ", "jjk.world.sign.tokyo_metro", "B1 改札");
    }

    /** The 109 tower: a round shell of glass bands and fins, a gutted inside and its lettering. */
    private void tower109(WorldGenLevel level, BoundingBox bb) {
        if (!hits(bb, 0, 3, 10, 13)) return;
        // Round shell of radius 4.6 about (5, 8), inside x 0..10 by z 3..13.
        double cx = 5.0, cz = 8.0, r = 4.6;
        int top = 30;
        for (int x = 0; x <= 10; x++) {
            for (int z = 3; z <= 13; z++) {
                double d = Math.hypot(x - cx, z - cz);
                if (d > r || !col(bb, x, z)) continue;
                // The outer 1.2 of the radius is shell: d above 3.4 up to 4.6.
                boolean shell = d > r - 1.2;
                // Example: on the z 6 or lower side the top is 30 - (0..2) - 5, so 23 to 25;
                // elsewhere 28 to 30.
                int lim = top - hash(x, 0, z) % 3 - (z <= 6 ? 5 : 0);  // the low-z side is broken off
                double ang = Math.atan2(z - cz, x - cx);
                // Fins alternate by the parity of the angle times four, rounded. Example (9, 8):
                // angle 0, even, so iron; (9, 9): angle 0.245, times four 0.98, rounded 1, odd, so
                // white.
                boolean fin = Math.floorMod((int) Math.round(ang * 4), 2) == 0;
                for (int y = 1; y <= lim; y++) {
                    int k = y % 5;
                    BlockState s;
                    if (shell) {
                        // An entrance opening on the x 7+, z 8+ part of the shell, with a lintel
                        // at y 3.
                        if (y <= 3 && x >= 7 && z >= 8) {  // ground-floor entrance
                            s = y == 3 ? LGRAY : AIR;
                        } else if (k == 0) s = LGRAY;                        // floor bands
                        else if (k == 2 || k == 3) s = roll(x, y, z, 15) ? AIR : Blocks.STAINED_GLASS_PANE.lightGray().defaultBlockState();
                        else s = fin ? Blocks.IRON_BLOCK.defaultBlockState() : WHITE;        // fins / wall
                    } else {  // the gutted inside
                        // Inside: floors on every fifth y, and on the row above each floor some
                        // rubble where the roll hits.
                        s = k == 0 ? Blocks.SMOOTH_STONE.defaultBlockState()
                                : (y % 5 == 1 && roll(x, y, z, 10) ? rubble(x, y, z) : AIR);
                    }
                    set(level, bb, x, y, z, s);
                }
                // Iron bars above the shell's broken top where the roll hits.
                if (shell && roll(x, 99, z, 30)) set(level, bb, x, lim + 1, z, Blocks.IRON_BARS.defaultBlockState()); // rebar
            }
        }
        // The lettering, three columns wide, one row of glyph per block.
        String[] glyphs = {".#.", "##.", ".#.", ".#.", "###", "###", "#.#", "#.#", "#.#", "###", "###", "#.#", "###",
                "..#", "###"};
        // Column order depends on orientation so the lettering is not mirrored.
        boolean proper = getOrientation() == Direction.SOUTH || getOrientation() == Direction.WEST;
        // The field at x 10, y 11..29, z 6..10 lies just outside the round shell (x 10, z 8 is at
        // distance 5 from the centre).
        fill(level, bb, 10, 11, 6, 10, top - 1, 10, BLACK);  // the black sign field
        for (int i = 0; i < glyphs.length; i++) {
            // Rows run down from top - 2 with one blank row after each group of five: rows 0-4 at
            // y 28..24, 5-9 at 22..18, 10-14 at 16..12.
            int y = top - 2 - i - i / 5;
            for (int c = 0; c < 3; c++) {
                if (glyphs[i].charAt(c) != '#') continue;
                // Column c goes to z 9 - c or to z 7 + c, covering z 7..9 in reverse order between
                // the two cases.
                int z = proper ? 9 - c : 7 + c;
                set(level, bb, 10, y, z, WHITE);
            }
        }
        set(level, bb, 10, top, 8, Blocks.IRON_BARS.defaultBlockState());
        // On the inner floor at y 10, at the tower's centre.
        chest(level, bb, 5, 11, 8, FWD, LOOT);
    }

    /** Q FRONT: a glass box with a broken screen on its front and a crumbled corner. */
    private void qfront(WorldGenLevel level, BoundingBox bb) {
        // Box x 0..16 by z 36..47, just past the crossing's high-z row.
        final int x0 = 0, x1 = 16, z0 = CZ1 + 1, z1 = 47;
        int top = 25;
        if (!hits(bb, x0, z0, x1, z1)) return;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!col(bb, x, z)) continue;
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                // Mullions every four along each outer face.
                boolean mull = edge && ((x == x0 || x == x1) && (z - z0) % 4 == 0 || (z == z0 || z == z1) && (x - x0) % 4 == 0);
                // The corner x below 5 and z above 42 ends at 25 - (4..7), that is y 18..21.
                int lim = top - (x < 5 && z > z1 - 5 ? 4 + hash(x, 1, z) % 4 : 0);  // the crumbled corner
                for (int y = 0; y <= top + 1; y++) {
                    BlockState s;
                    // Above the broken top: iron bars on the outer ring where the roll hits, air
                    // otherwise.
                    if (y > lim) s = y == lim + 1 && edge && roll(x, y, z, 30) ? Blocks.IRON_BARS.defaultBlockState() : AIR;
                    else if (y == 0) s = Blocks.SMOOTH_STONE.defaultBlockState();
                    else if (y % 5 == 0) s = edge ? BLACK : Blocks.SMOOTH_STONE.defaultBlockState();  // floors
                    else if (!edge) s = AIR;
                    else if (mull) s = GRAY;
                    else s = roll(x, y, z, 12) ? AIR : Blocks.STAINED_GLASS_PANE.gray().defaultBlockState();
                    set(level, bb, x, y, z, s);
                }
            }
        }
        // The broken screen on the front face: a black frame around patchy colours and holes.
        for (int x = x0 + 2; x <= x1; x++) {
            for (int y = 10; y <= 22; y++) {
                boolean frame = x == x0 + 2 || x == x1 || y == 10 || y == top - 3;
                // The hash uses a fixed 77 for z, so colours depend on x and y only.
                int h = hash(x, y, 77) % 100;
                BlockState s = frame ? BLACK
                        : h < 22 ? AIR
                        : h < 40 ? Blocks.STAINED_GLASS.black().defaultBlockState()
                        : h < 52 ? Blocks.CONCRETE.magenta().defaultBlockState()
                        : h < 64 ? Blocks.CONCRETE.cyan().defaultBlockState()
                        : h < 74 ? Blocks.CONCRETE.lightBlue().defaultBlockState()
                        : h < 84 ? Blocks.CONCRETE.red().defaultBlockState()
                        : WHITE;
                set(level, bb, x, y, z0 - 1, s);
            }
        }
        // Entrance x 5..9, y 1..3, in the z 36 face.
        fill(level, bb, x0 + 5, 1, z0, x0 + 9, 3, z0, AIR);   // entrance
        // Canopy band at y 4 in front of the face, with the name board one further out.
        fill(level, bb, x0 + 1, 4, z0 - 1, x1 - 1, 4, z0 - 1, Blocks.CONCRETE.blue().defaultBlockState());
        board(level, bb, x0 + 8, 4, z0 - 2, BACK, "Q FRONT");
        fill(level, bb, x0 + 12, 6, z0, x0 + 13, 8, z0, AIR);
        fill(level, bb, x1, 6, 41, x1, 8, 42, AIR);
        // Shelves at x 2, 5, 8, 11 and 14 along z 44.
        for (int x = x0 + 2; x <= x1 - 2; x += 3)
            set(level, bb, x, 1, 44, Blocks.CHISELED_BOOKSHELF.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
        // On the floor at y 5.
        chest(level, bb, x0 + 3, 6, 45, BACK, LOOT);
        litter(level, bb, 1, 37, 15, 46, 0, 5);
        litter(level, bb, 1, 37, 15, 46, 5, 6);
    }

    /** An office tower stepping down toward high x, with a blast hole and a sign strip on top. */
    private void officeTower(WorldGenLevel level, BoundingBox bb) {
        // Box x 32..47 by z 37..47.
        final int x0 = 32, x1 = 47, z0 = CZ1 + 2, z1 = 47;
        int top = 31;
        if (!hits(bb, x0, z0, x1, z1)) return;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!col(bb, x, z)) continue;
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                boolean pillar = edge && ((x - x0) % 3 == 0 && (z == z0 || z == z1) || (z - z0) % 3 == 0 && (x == x0 || x == x1));
                // The top falls by one every two columns toward high x, less 0 to 2 by hash.
                // Example x 32: 29 to 31; x 47: 22 to 24.
                int lim = top - (x - x0) / 2 - hash(x, 7, z) % 3;
                for (int y = 0; y <= top + 1; y++) {
                    // The blast hole through the high-x wall.
                    boolean hole = Math.hypot(x - x1, y - 17) + Math.abs(z - (z1 - 5)) * 0.6 < 4.5;
                    BlockState s;
                    if (y > lim || hole) s = AIR;
                    else if (y == 0) s = Blocks.POLISHED_ANDESITE.defaultBlockState();
                    else if (y % 5 == 0) s = edge ? LGRAY : (roll(x, y, z, 8) ? AIR : Blocks.SMOOTH_STONE.defaultBlockState());
                    else if (!edge) s = AIR;
                    else if (pillar) s = LGRAY;
                    else s = roll(x, y, z, 22) ? AIR : PANE;
                    set(level, bb, x, y, z, s);
                }
                // Soot on the broken top.
                if (lim < top && roll(x, lim, z, 25)) set(level, bb, x, lim, z, SOOT);
            }
        }
        fill(level, bb, 40, 1, z0, 43, 3, z0, AIR);   // entrance
        fill(level, bb, 36, 6, z0, 37, 8, z0, AIR);
        fill(level, bb, x0, 6, 41, x0, 8, 42, AIR);
        // Red-and-white sign strip at the top of the front.
        for (int x = x0 + 1; x <= x0 + 6; x++) {
            for (int y = top - 2; y <= top + 1; y++) {
                set(level, bb, x, y, z0, roll(x, y, 5, 35) ? AIR :
                        (x % 2 == 0 ? Blocks.CONCRETE.red().defaultBlockState() : WHITE));
            }
        }
        // On the inner floor at y 10.
        chest(level, bb, 44, 11, 44, LEFT, LOOT);
    }

    /** A burnt-out building shell: broken walls, coal and soot on the floor, two lit campfires. */
    private void burntShell(WorldGenLevel level, BoundingBox bb) {
        // Box x 41..47 by z 10..19, between the station side and the avenue.
        final int x0 = 41, x1 = 47, z0 = CZ0 - 8, z1 = CZ0 + 1;
        if (!hits(bb, x0, z0, x1, z1)) return;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                boolean outer = x == x0 || x == x1 || z == z0 || z == z1;
                // Inside the ring: hash 0-19 coal, 20-39 soot, the rest left as it is.
                if (!outer) {   // the floor: coal and soot
                    int h = hash(x, 4, z) % 100;
                    if (h < 20) set(level, bb, x, 0, z, Blocks.COAL_BLOCK);
                    else if (h < 40) set(level, bb, x, 0, z, SOOT);
                    continue;
                }
                // Walls stand 3 to 7 high by hash.
                int lim = 3 + hash(x, 2, z) % 5;          // broken wall height
                // Within 3.6 of (44, 15) the wall drops to 0 or 1.
                if (Math.hypot(x - (x0 + 3), z - (z0 + 5)) < 3.6) lim = hash(x, 3, z) % 2;  // nearly gone here
                for (int y = 1; y <= 8; y++) {
                    int h = hash(x, y, z) % 100;
                    // Window gaps on rows 2 and 5 where (x + z) % 3 == 1.
                    boolean window = (y == 2 || y == 5) && (x + z) % 3 == 1;
                    set(level, bb, x, y, z, y <= lim && !window ?
                            (h < 35 ? Blocks.BRICKS.defaultBlockState()
                                    : h < 60 ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState()
                                    : h < 80 ? Blocks.BLACKSTONE.defaultBlockState()
                                    : Blocks.DEEPSLATE_BRICKS.defaultBlockState()) : AIR);
                }
            }
        }
        set(level, bb, x0 + 2, 1, z0 + 2, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true));
        set(level, bb, x0 + 4, 1, z0 + 7, Blocks.SOUL_CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true));
    }

    // ---- walkways ------------------------------------------------------------------------

    /** Elevated walkways, the stairs down from them, and a collapsed span with rubble below. */
    private void walkways(WorldGenLevel level, BoundingBox bb) {
        // Two covered decks along z at x 11..14 and x 35..38, and one open deck along x at z
        // 40..43.
        deck(level, bb, 11, 9, 14, 35, true, true);
        deck(level, bb, 35, 9, 38, 36, true, true);
        deck(level, bb, 17, 40, 31, 43, false, false);
        // Stairs down from the end of each covered deck.
        fill(level, bb, 9, 5, 19, 10, 5, 19, Blocks.SMOOTH_STONE.defaultBlockState());
        fill(level, bb, 11, 6, 19, 11, 8, 19, AIR);
        // Steps z 18 down to 14 at x 9..10, y 4 down to 0.
        flight(level, bb, true, 19, -1, 9, 10, 5, 5, false, false, true);
        fill(level, bb, 39, 5, 19, 40, 5, 19, Blocks.SMOOTH_STONE.defaultBlockState());
        fill(level, bb, 38, 6, 19, 38, 8, 19, AIR);
        flight(level, bb, true, 19, -1, 39, 40, 5, 5, false, false, true);
        // The collapsed span: a gap in the deck, rubble below, chains hanging from the edges.
        if (hits(bb, 21, 39, 26, 44)) {
            // Clears y 4..6 over x 22..25, z 40..43: the deck floor, the dark row under its sides
            // and the side glass.
            fill(level, bb, 22, 4, 40, 25, 6, 43, AIR);
            for (int x = 21; x <= 26; x++)
                for (int z = 39; z <= 44; z++) {
                    // Hash 0-69 puts rubble or a slab at y 1; 0-17 also stacks a pane or rubble at
                    // y 2.
                    int h = hash(x, 66, z) % 100;
                    if (h < 70) set(level, bb, x, 1, z, h < 30 ? slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM) : rubble(x, 1, z));
                    if (h < 18) set(level, bb, x, 2, z, h < 8 ? PANE : rubble(x, 2, z));
                }
            // Chains hang at both ends of the gap on the side rows z 40 and 43.
            for (int z : new int[] {40, 43})
                for (int y = 2; y <= 4; y++) {
                    set(level, bb, 21, y, z, Blocks.IRON_CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y));
                    set(level, bb, 26, y, z, Blocks.IRON_CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y));
                }
        }
    }

    /**
     * An elevated walkway at y = 5 with glass sides, an optional roof with lamps, and pillars
     * to the ground wherever the side is not over a road.
     */
    private void deck(WorldGenLevel level, BoundingBox bb, int x0, int z0, int x1, int z1, boolean alongZ, boolean covered) {
        if (!hits(bb, x0, z0, x1, z1)) return;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!col(bb, x, z)) continue;
                // along is the coordinate running the length of the deck; side marks the two long
                // edges.
                int along = alongZ ? z : x;
                boolean side = alongZ ? (x == x0 || x == x1) : (z == z0 || z == z1);
                set(level, bb, x, 5, z, side ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                        : Blocks.SMOOTH_STONE.defaultBlockState());
                // A dark row under each side edge.
                if (side) set(level, bb, x, 4, z, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
                if (side) {
                    // Covered decks have glass three high with posts every four along; open decks
                    // have one row.
                    int glass = covered ? 8 : 6;
                    for (int y = 6; y <= glass; y++) set(level, bb, x, y, z, roll(x, y, z, covered ? 12 : 6) ? AIR : PANE);
                    if (covered && along % 4 == 0) fill(level, bb, x, 6, z, x, 8, z, Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState());
                }
                if (covered) {  // roof with lamps
                    set(level, bb, x, 9, z, side ? LGRAY : (along % 5 == 2 ? (roll(x, 9, z, 50) ? Blocks.SEA_LANTERN.defaultBlockState()
                            : Blocks.REDSTONE_LAMP.defaultBlockState()) : slab(Blocks.SMOOTH_STONE_SLAB, SlabType.TOP)));
                }
                // Pillars every six along the sides, skipped over the road. Example deck x 11..14:
                // z 12 and 18 get pillars; z 24 and 30 are on the avenue, so none.
                if (side && along % 6 == 0 && !road(x, z)) {
                    fill(level, bb, x, 1, z, x, 3, z, LGRAY);
                }
            }
        }
    }

    // ---- the hole through the crossing into B1 -------------------------------------------

    private void breach(WorldGenLevel level, BoundingBox bb) {
        // Centre (24, 26) is the middle of the crossing square.
        int cx = CX0 + 9, cz = CZ0 + 8;
        double r = 3.5;
        if (!hits(bb, cx - 6, cz - 6, cx + 6, cz + 6)) return;
        for (int x = cx - 6; x <= cx + 6; x++)
            for (int z = cz - 6; z <= cz + 6; z++) {
                double d = Math.hypot(x - cx, z - cz);
                int h = hash(x, 7, z) % 100;
                // Inside radius 3.5 the surface, the base row and the B1 ceiling are cleared.
                if (d < r) {   // the open hole
                    for (int y = 1; y >= -1; y--) set(level, bb, x, y, z, AIR);
                    // Bars left in the B1 ceiling row where the hash is below 25.
                    if (h < 25) set(level, bb, x, -1, z, Blocks.IRON_BARS.defaultBlockState());
                } else if (d < r + 1.6) {  // the broken rim
                    // A rim 1.6 wide of rubble and stairs at y 1 and soot or blackstone at y 0.
                    if (h < 55) set(level, bb, x, 1, z, h < 20 ? stair(Blocks.COBBLED_DEEPSLATE_STAIRS, dirTo(x, z, cx, cz), Half.BOTTOM) : rubble(x, 1, z));
                    if (h < 70) set(level, bb, x, 0, z, h < 35 ? SOOT : Blocks.BLACKSTONE.defaultBlockState());
                }
                // Rubble heaped on the B1 floor below the hole.
                double rr = r + 2.0;
                if (d < rr) {
                    // Height shrinks with distance. Example d 0: round(3.2) = 3, plus 0 or 1; d 4:
                    // round(0.87) = 1, plus 0 or 1.
                    int hgt = (int) Math.round(3.2 * (1.0 - d / rr)) + h % 2;
                    for (int y = B1F + 1; y <= B1F + hgt; y++) set(level, bb, x, y, z, rubble(x, y, z));
                }
            }
    }

    // ---- blast craters ---------------------------------------------------------------------

    private void crater(WorldGenLevel level, BoundingBox bb, int cx, int cz, double r, int depth) {
        // The scan reaches two past the radius to cover the rim. Example r 3.0: ri 5.
        int ri = (int) Math.ceil(r + 2.0);
        if (!hits(bb, cx - ri, cz - ri, cx + ri, cz + ri)) return;
        for (int x = cx - ri; x <= cx + ri; x++) {
            for (int z = cz - ri; z <= cz + ri; z++) {
                double d = Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz));
                int h = hash(x, 7, z) % 100;
                if (d < r) {
                    // Depth falls off with the square of the distance. Example depth 3, r 3.0, d
                    // 2: 3 * (1 - 0.444) = 1.67, rounded 2, plus 1 for hash below 30.
                    int dep = (int) Math.round(depth * (1.0 - d / r * (d / r))) + (h < 30 ? 1 : 0);
                    // Clears from y 1 down to 1 - dep, then sets the crater floor at -dep and
                    // stone under it.
                    for (int y = 1; y >= -dep + 1; y--) set(level, bb, x, y, z, AIR);
                    BlockState floor = h < 30 ? Blocks.BLACKSTONE.defaultBlockState()
                            : h < 50 ? Blocks.BASALT.defaultBlockState()
                            : h < 65 ? Blocks.COBBLED_DEEPSLATE.defaultBlockState()
                            : h < 80 ? Blocks.GRAVEL.defaultBlockState()
                            : h < 86 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                            : Blocks.COAL_BLOCK.defaultBlockState();
                    set(level, bb, x, -dep, z, floor);
                    set(level, bb, x, -dep - 1, z, Blocks.STONE);
                } else if (d < r + 1.6) {
                    if (h < 55) set(level, bb, x, 1, z, h < 20 ? stair(Blocks.COBBLED_DEEPSLATE_STAIRS, dirTo(x, z, cx, cz), Half.BOTTOM) : rubble(x, 1, z));
                    if (h < 15) set(level, bb, x, 2, z, slab(Blocks.COBBLED_DEEPSLATE_SLAB, SlabType.BOTTOM));
                }
            }
        }
    }

    /**
     * Chooses by the axis with the larger offset to the centre, z on a tie. Example (20, 26)
     * toward (24, 26): dx 4 is positive, so RIGHT.getOpposite().
     */
    private static Direction dirTo(int x, int z, int cx, int cz) {
        int dx = cx - x, dz = cz - z;
        if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? RIGHT.getOpposite() : RIGHT;
        return dz > 0 ? FWD.getOpposite() : FWD;
    }

    // ---- scorch patches on the ground ----------------------------------------------------

    private void scorch(WorldGenLevel level, BoundingBox bb) {
        // {cx, cz, radius}
        int[][] marks = {
                {24, 26, 6}, {6, 27, 6}, {43, 26, 5}, {23, 45, 5},
                {30, 20, 3}, {17, 33, 3}, {37, 28, 3}, {28, 15, 3},
        };
        // Eight patches {cx, cz, radius}; the first four sit on the breach and the three craters.
        for (int[] m : marks) {
            if (!hits(bb, m[0] - m[2], m[1] - m[2], m[0] + m[2], m[1] + m[2])) continue;
            for (int x = m[0] - m[2]; x <= m[0] + m[2]; x++)
                for (int z = m[1] - m[2]; z <= m[1] + m[2]; z++) {
                    double d = Math.sqrt((x - m[0]) * (x - m[0]) + (z - m[1]) * (z - m[1]));
                    // The hash must be at most 85 - d * 70 / r, so the centre passes hash 0-85 and
                    // the rim 0-15. Example r 6, d 3: 50.
                    if (d > m[2] || hash(x, 5, z) % 100 > 85 - d * 70 / m[2]) continue;
                    BlockState at = get(level, bb, x, 0, z);
                    // Skips air, blocks that do not render solid, and crater floor materials.
                    if (at.isAir() || !at.isSolidRender() || at.is(Blocks.BLACKSTONE)
                            || at.is(Blocks.BASALT) || at.is(Blocks.MAGMA_BLOCK)) continue;
                    int h = hash(x, 6, z) % 3;
                    set(level, bb, x, 0, z, h == 0 ? SOOT
                            : h == 1 ? Blocks.COAL_BLOCK.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState());
                }
        }
    }

    /** Blood stains with a bone block or red slab in the middle, on several levels. */
    private void marks(WorldGenLevel level, BoundingBox bb) {
        // {cx, floor, cz}
        int[][] at = {
                {19, 0, 30}, {30, 0, 24}, {28, 0, 10}, {26, -6, 12}, {12, -6, 24},
                {33, -12, 33}, {14, -19, 18}, {23, -30, 14}, {25, -30, 32}, {24, -30, 9},
        };
        // Ten stains {cx, floor, cz}; the floors are the street (0) and B1 (-6), B2 (-12), B3
        // (-19) and B5 (-30).
        for (int[] m : at) {
            if (!hits(bb, m[0] - 2, m[2] - 2, m[0] + 2, m[2] + 2)) continue;
            for (int x = m[0] - 2; x <= m[0] + 2; x++)
                for (int z = m[2] - 2; z <= m[2] + 2; z++) {
                    double d = Math.hypot(x - m[0], z - m[2]);
                    int h = hash(x, m[1] + 40, z) % 100;
                    // Density falls with distance: the hash must be at most 90 - d * 30.
                    if (d > 2.2 || h > 90 - d * 30) continue;
                    // Only on solid floor with air above.
                    if (!get(level, bb, x, m[1], z).isSolidRender() || !get(level, bb, x, m[1] + 1, z).isAir()) continue;
                    set(level, bb, x, m[1], z, h < 40 ? Blocks.NETHER_WART_BLOCK.defaultBlockState()
                            : h < 70 ? Blocks.DYED_TERRACOTTA.red().defaultBlockState()
                            : Blocks.CONCRETE_POWDER.red().defaultBlockState());
                }
            // The centre piece goes on the free block above the floor, after the stain.
            if (get(level, bb, m[0], m[1] + 1, m[2]).isAir()) {
                set(level, bb, m[0], m[1] + 1, m[2], hash(m[0], 1, m[2]) % 2 == 0
                        ? Blocks.BONE_BLOCK.defaultBlockState()
                        : slab(Blocks.CONCRETE_SLAB.red(), SlabType.BOTTOM));
            }
        }
    }

    /** Street lights along the avenues and traffic lights at the crossing. */
    private void streetFurniture(WorldGenLevel level, BoundingBox bb) {
        // Two lamps each side of the x avenue west of the crossing (x 2 and 7) and east of it (x
        // 41 and 45), on z 20 and 33.
        for (int x : new int[] {2, 7}) {
            streetLight(level, bb, x, CZ0 + 2, FWD);
            streetLight(level, bb, x, CZ1 - 2, BACK);
        }
        for (int x : new int[] {CX1 + 9, CX1 + 13}) {
            streetLight(level, bb, x, CZ0 + 2, FWD);
            streetLight(level, bb, x, CZ1 - 2, BACK);
        }
        // Two more on the z avenue, then four traffic lights around the crossing corners.
        streetLight(level, bb, 17, 45, RIGHT);
        streetLight(level, bb, 30, 45, LEFT);
        trafficLight(level, bb, 16, 16, FWD);
        trafficLight(level, bb, 33, 17, LEFT);
        trafficLight(level, bb, 17, 36, RIGHT);
        trafficLight(level, bb, 33, 34, LEFT);
    }

    private void streetLight(WorldGenLevel level, BoundingBox bb, int x, int z, Direction toRoad) {
        // The box reaches seven around because a fallen pole with its lantern lies up to six
        // blocks out.
        if (!hits(bb, x - 7, z - 7, x + 7, z + 7)) return;
        int h = hash(x, 11, z) % 100;
        set(level, bb, x, 1, z, Blocks.POLISHED_DEEPSLATE_WALL);
        // Hash 0-54 stands with a lantern (0-24 plain, else soul), 55-84 lies fallen, 85 and up
        // leaves only the base.
        if (h < 55) {  // standing lamp with a hanging lantern over the road
            for (int y = 2; y <= 5; y++) set(level, bb, x, y, z, Blocks.POLISHED_DEEPSLATE_WALL);
            set(level, bb, x, 6, z, Blocks.POLISHED_DEEPSLATE);
            // The arm points one block toward the road.
            int ax = x + toRoad.getStepX(), az = z + toRoad.getStepZ();
            set(level, bb, ax, 6, az, slab(Blocks.POLISHED_DEEPSLATE_SLAB, SlabType.TOP));
            set(level, bb, ax, 5, az, (h < 25 ? Blocks.LANTERN : Blocks.SOUL_LANTERN)
                    .defaultBlockState().setValue(BlockStateProperties.HANGING, true));
        } else if (h < 85) {  // fallen: chain along the ground ending in a lantern
            // The chain follows the axis of toRoad and goes only into air.
            Direction.Axis axis = toRoad.getAxis();
            for (int i = 1; i <= 5; i++) {
                int px = x + toRoad.getStepX() * i, pz = z + toRoad.getStepZ() * i;
                if (get(level, bb, px, 1, pz).isAir())
                    set(level, bb, px, 1, pz, Blocks.IRON_CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, axis));
            }
            if (get(level, bb, x + toRoad.getStepX() * 6, 1, z + toRoad.getStepZ() * 6).isAir())
                set(level, bb, x + toRoad.getStepX() * 6, 1, z + toRoad.getStepZ() * 6, Blocks.LANTERN);
        }
    }

    private void trafficLight(WorldGenLevel level, BoundingBox bb, int x, int z, Direction arm) {
        if (!hits(bb, x - 6, z - 6, x + 6, z + 6)) return;
        // Hash in thirds: one in three is down.
        boolean down = hash(x, 12, z) % 3 == 0;   // a third lie toppled on the ground
        if (down) {
            set(level, bb, x, 1, z, Blocks.POLISHED_DEEPSLATE_WALL);
            for (int i = 1; i <= 4; i++)
                set(level, bb, x + arm.getStepX() * i, 1, z + arm.getStepZ() * i,
                        Blocks.IRON_CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, arm.getAxis()));
            set(level, bb, x + arm.getStepX() * 5, 1, z + arm.getStepZ() * 5, BLACK);  // the head on the ground
            return;
        }
        // Pole y 1..5, cap at 6, arm slabs at 1 and 2 out, head at 3 out with a lamp below.
        for (int y = 1; y <= 5; y++) set(level, bb, x, y, z, Blocks.POLISHED_DEEPSLATE_WALL);
        set(level, bb, x, 6, z, Blocks.POLISHED_DEEPSLATE);
        for (int i = 1; i <= 2; i++) set(level, bb, x + arm.getStepX() * i, 6, z + arm.getStepZ() * i,
                slab(Blocks.POLISHED_DEEPSLATE_SLAB, SlabType.TOP));
        // The signal head at the end of the arm.
        int hx = x + arm.getStepX() * 3, hz = z + arm.getStepZ() * 3;
        set(level, bb, hx, 6, hz, BLACK);   // the housing
        set(level, bb, hx, 5, hz, Blocks.REDSTONE_LAMP);
    }

    // ---- cars ----------------------------------------------------------------------------

    private void cars(WorldGenLevel level, BoundingBox bb) {
        // {x0, z0, alongZ, colour, state}: state 0 intact, 1 burnt, 2 crushed.
        car(level, bb, 0, 22, false, Blocks.CONCRETE.white(), 0);
        car(level, bb, 34, 30, false, Blocks.CONCRETE.red(), 2);
        car(level, bb, 18, 43, true, Blocks.CONCRETE.blue(), 0);
        car(level, bb, 27, 39, true, Blocks.CONCRETE.yellow(), 1);
        car(level, bb, 17, 29, true, Blocks.CONCRETE.gray(), 2);
        car(level, bb, 29, 20, false, Blocks.CONCRETE.white(), 1);
        car(level, bb, 18, 19, false, Blocks.CONCRETE.black(), 0);
        car(level, bb, 40, 6, false, Blocks.CONCRETE.green(), 1);
    }

    /**
     * One car, 4 long and 2 wide, along x (or z when alongZ). state 0 is intact, 1 burnt out
     * with a fire inside, 2 crushed under rubble.
     */
    private void car(WorldGenLevel level, BoundingBox bb, int x0, int z0, boolean alongZ, Block paint, int state) {
        // The culling box is five square from the corner, larger than the four-by-two car.
        if (!hits(bb, x0, z0, x0 + 4, z0 + 4)) return;
        // Burnt cars lose their paint and turn gray.
        Block body = state == 1 ? Blocks.CONCRETE.gray() : paint;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 2; j++) {
                int x = alongZ ? x0 + j : x0 + i;
                int z = alongZ ? z0 + i : z0 + j;
                boolean end = i == 0 || i == 3;
                set(level, bb, x, 1, z, state == 1 && hash(x, 1, z) % 3 == 0 ? Blocks.COAL_BLOCK.defaultBlockState()
                        : body.defaultBlockState());
                if (state == 2) {  // crushed: rubble instead of a cabin
                    // Crushed cars get rubble on about half their cells, by hash parity.
                    if (hash(x, 2, z) % 2 == 0) set(level, bb, x, 2, z, rubble(x, 2, z));
                } else {
                    // End rows get a slab; the middle rows a pane, or air if burnt, with a roof
                    // slab above.
                    if (end) set(level, bb, x, 2, z, slab(state == 1 ? Blocks.CONCRETE_SLAB.gray() : slabOf(paint), SlabType.BOTTOM));
                    else {
                        set(level, bb, x, 2, z, state == 1 ? AIR : Blocks.STAINED_GLASS_PANE.gray().defaultBlockState());
                        set(level, bb, x, 3, z, slab(state == 1 ? Blocks.CONCRETE_SLAB.black() : slabOf(paint), SlabType.BOTTOM));
                    }
                }
            }
        }
        if (state == 1) { // burnt out: a fire still going inside
            // The fire sits in the second cell along, first row across. Example car(29, 20, along
            // x, burnt): (30, 2, 20).
            int cx = alongZ ? x0 : x0 + 1, cz = alongZ ? z0 + 1 : z0;
            set(level, bb, cx, 2, cz,
                    Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true).setValue(CampfireBlock.SIGNAL_FIRE, false));
        }
    }

    /** The concrete slab matching a concrete colour, or a smooth-stone slab. */
    private static Block slabOf(Block concrete) {
        // Pairs the two lists by index, so the concrete at position i names the slab at position
        // i.
        List<Block> c = Blocks.CONCRETE.asList(), s = Blocks.CONCRETE_SLAB.asList();
        int i = c.indexOf(concrete);
        // A block missing from the concrete list falls back to smooth stone.
        return i < 0 ? Blocks.SMOOTH_STONE_SLAB : s.get(i);
    }

    // ---- loose debris on the ground --------------------------------------------------------

    private void debris(WorldGenLevel level, BoundingBox bb) {
        // Only columns whose hash is below 35 of 1000 get anything.
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                int h = hash(x, 21, z) % 1000;
                if (h >= 35 || !col(bb, x, z)) continue;
                // On the crossing, debris stays within 7 of (24, 26), the breach centre.
                if (crossing(x, z) && Math.hypot(x - 24, z - 26) > 7) continue; // on the crossing only near the hole
                // Only where y 1 is air on solid floor.
                if (!get(level, bb, x, 1, z).isAir() || !get(level, bb, x, 0, z).isSolidRender()) continue;
                set(level, bb, x, 1, z, h < 36 ? rubble(x, 1, z) : Blocks.IRON_BARS.defaultBlockState());
            }
        }
    }

    // ---- spawns ----------------------------------------------------------------------------

    private void spawns(WorldGenLevel level, BoundingBox bb, RandomSource random) {
        // Spawn heights are floor + 1: 1 on the street, -5 on B1, -11 on B2, -18 on B3, -29 on B5.
        curse(level, bb, 18, 1, 27, SpiritKind.TRANSFIGURED, random);
        curse(level, bb, 30, 1, 33, SpiritKind.TRANSFIGURED, random);
        curse(level, bb, 23, -29, 14, SpiritKind.TRANSFIGURED, random);
        curse(level, bb, 25, -29, 30, SpiritKind.TRANSFIGURED, random);
        // The B1 curse is placed on a coin flip.
        if (random.nextBoolean()) {
            curse(level, bb, 13, -5, 24, SpiritKind.TRANSFIGURED, random);
        }
        curse(level, bb, 30, 1, 15, curseOf(random, Grade.GRADE_2), random);
        curse(level, bb, 30, -5, 12, curseOf(random, Grade.GRADE_2), random);
        curse(level, bb, 20, -11, 37, curseOf(random, Grade.GRADE_2), random);
        curse(level, bb, 8, -18, 16, curseOf(random, Grade.GRADE_2, Grade.SEMI_GRADE_1), random);
        // 55 of 100 outcomes place the grade 1 curse on B5.
        if (random.nextInt(100) < 55) {
            curse(level, bb, 26, -29, 12, curseOf(random, Grade.GRADE_1), random);
        }
        // Named characters, the disaster curse and anonymous NPCs come from a roster seeded
        // separately from the piece seed.
        RandomSource anchor = RandomSource.create(seed ^ 0x5b1ba7L);
        // Five spots: three on the street and two on the deck floors at y 5 (deck x 11..14 and
        // deck x 35..38).
        int[][] spots = {{20, 1, 24}, {28, 1, 31}, {18, 1, 15}, {12, 6, 27}, {37, 6, 14}};
        List<NpcKind> named = ShibuyaRoster.named(anchor);
        // Indexes spots by i, so the list from named must hold at most five.
        for (int i = 0; i < named.size(); i++) {
            npc(level, bb, spots[i][0], spots[i][1], spots[i][2], named.get(i), random);
        }
        SpiritKind disaster = ShibuyaRoster.disaster(anchor);
        // A null disaster means no curse at (24, 1, 20).
        if (disaster != null) curse(level, bb, 24, 1, 20, disaster, random);
        npc(level, bb, 5, 1, 34, ShibuyaRoster.anonymous(anchor), random);
        npc(level, bb, 44, 1, 34, ShibuyaRoster.anonymous(anchor), random);
    }

}
