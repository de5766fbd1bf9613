/*
 * Builds city buildings block by block: a Bldg record fixes footprint, base height, storey count,
 * type, palette and front side, and draw() paints it onto a ColonyCity.Canvas, clipping its column
 * loops to the canvas bounds. For each column of the footprint plus its overhang, draw() measures
 * the signed distance e to the nearest wall and the position a along that wall, then asks block()
 * (and through it office, glass, apart, shop or dept) which state goes at each height; houses take
 * houseColumn instead. All methods place storeys through Bldg.level and Bldg.storey, so floors,
 * window bands, lights and the ladder shaft line up. After the shell, interior() adds the shaft,
 * lights and furniture, roofTop() adds roof structures and kanban() adds a sign column on shops
 * and stores. Variation comes from the building seed, read directly or passed to ColonyCity.hash
 * with coordinates.
 */
package com.melberel.jjk.colony;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StairsShape;

/**
 * Procedural city buildings: offices, glass towers, apartments, shops, houses and
 * department stores, each drawn column by column onto a canvas.
 */
public final class ColonyBuildings {

    private ColonyBuildings() {}

    /** Building types. */
    public static final int OFFICE = 0, GLASS = 1, APART = 2, SHOP = 3, HOUSE = 4, DEPT = 5;

    /** A trim material in three shapes: {@code full}, {@code slab}, {@code stair}. */
    record Mat(BlockState full, BlockState slab, BlockState stair) {
        /**
         * Takes each block's default state; slab() and stair() then set TYPE, FACING and HALF per
         * use, so callers can keep sharing one Mat constant.
         */
        static Mat of(Block full, Block slab, Block stair) {
            return new Mat(full.defaultBlockState(), slab.defaultBlockState(), stair.defaultBlockState());
        }
        /**
         * TOP slabs fill the upper half of a row and serve as canopies, ledges and balcony floors;
         * BOTTOM slabs sit low and serve as sills and parapet caps.
         */
        BlockState slab(SlabType t) { return slab.setValue(SlabBlock.TYPE, t); }
        /**
         * top=true gives an upside-down stair, which block() uses for the cornice one block
         * outside the roof line; houseColumn() passes false for its roof slopes and then adds a
         * SHAPE.
         */
        BlockState stair(Direction facing, boolean top) {
            return stair.setValue(StairBlock.FACING, facing)
                    .setValue(StairBlock.HALF, top ? Half.TOP : Half.BOTTOM);
        }
    }

    /**
     * One building: footprint, base height, storey count, type, palette, facing,
     * pillar spacing, lobby height and seed.
     */
    public record Bldg(int x0, int z0, int x1, int z1, int y0,
                       int floors, int type, Palette pal,
                       Direction front, int bay, boolean lobby, long seed) {

        /**
         * The ground storey spans rows 0..lobbyH, so lobbyH+1 rows, while every higher storey
         * spans four rows; level() and storey() both build on this, and the ground storey's top
         * row tt == lobbyH is where facades put their trim or sign band.
         */
        int lobbyH() { return lobby ? 5 : 3; }

        /** Y (relative to {@code y0}) where storey {@code k} starts. */
        int level(int k) { return k == 0 ? 0 : lobbyH() + 1 + (k - 1) * 4; }

        /**
         * The roof row is where a further storey would start: three floors with a lobby give
         * level(3) = 5 + 1 + 2 * 4 = 14, so storeys fill rows 0..13 above y0 and row 14 is the
         * roof.
         */
        public int roof() { return level(floors); }
        public int top() { return y0 + roof(); }

        /** Which storey a wall block at height {@code t} belongs to. */
        int storey(int t) {
            // Inverts level(): without a lobby g = 4, so t = 3 gives storey 0, t = 4 gives 1 and t
            // = 11 gives 1 + 7 / 4 = 2, and level(2) = 8 leaves that row at offset 3 in its
            // storey.
            int g = lobbyH() + 1;
            return t < g ? 0 : 1 + (t - g) / 4;
        }

        /** How far the facade reaches outside the footprint. */
        int extent() { return type == APART ? 2 : 1; }
    }

    // ------- materials --------------------------------------------------------------

    static final Mat STONE_BRICK = Mat.of(Blocks.STONE_BRICKS, Blocks.STONE_BRICK_SLAB, Blocks.STONE_BRICK_STAIRS);
    static final Mat ANDESITE = Mat.of(Blocks.POLISHED_ANDESITE, Blocks.POLISHED_ANDESITE_SLAB, Blocks.POLISHED_ANDESITE_STAIRS);
    static final Mat DIORITE = Mat.of(Blocks.POLISHED_DIORITE, Blocks.POLISHED_DIORITE_SLAB, Blocks.POLISHED_DIORITE_STAIRS);
    static final Mat GRANITE = Mat.of(Blocks.POLISHED_GRANITE, Blocks.POLISHED_GRANITE_SLAB, Blocks.POLISHED_GRANITE_STAIRS);
    static final Mat QUARTZ = Mat.of(Blocks.SMOOTH_QUARTZ, Blocks.SMOOTH_QUARTZ_SLAB, Blocks.SMOOTH_QUARTZ_STAIRS);
    static final Mat SANDSTONE = Mat.of(Blocks.SMOOTH_SANDSTONE, Blocks.SMOOTH_SANDSTONE_SLAB, Blocks.SMOOTH_SANDSTONE_STAIRS);
    static final Mat BRICK = Mat.of(Blocks.BRICKS, Blocks.BRICK_SLAB, Blocks.BRICK_STAIRS);
    static final Mat MUD_BRICK = Mat.of(Blocks.MUD_BRICKS, Blocks.MUD_BRICK_SLAB, Blocks.MUD_BRICK_STAIRS);
    static final Mat TUFF_BRICK = Mat.of(Blocks.TUFF_BRICKS, Blocks.TUFF_BRICK_SLAB, Blocks.TUFF_BRICK_STAIRS);
    static final Mat POLISHED_TUFF = Mat.of(Blocks.POLISHED_TUFF, Blocks.POLISHED_TUFF_SLAB, Blocks.POLISHED_TUFF_STAIRS);
    static final Mat DEEPSLATE_TILE = Mat.of(Blocks.DEEPSLATE_TILES, Blocks.DEEPSLATE_TILE_SLAB, Blocks.DEEPSLATE_TILE_STAIRS);
    static final Mat DEEPSLATE = Mat.of(Blocks.POLISHED_DEEPSLATE, Blocks.POLISHED_DEEPSLATE_SLAB, Blocks.POLISHED_DEEPSLATE_STAIRS);
    static final Mat BLACKSTONE = Mat.of(Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.POLISHED_BLACKSTONE_BRICK_SLAB, Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS);
    static final Mat END_BRICK = Mat.of(Blocks.END_STONE_BRICKS, Blocks.END_STONE_BRICK_SLAB, Blocks.END_STONE_BRICK_STAIRS);
    static final Mat PRISMARINE = Mat.of(Blocks.DARK_PRISMARINE, Blocks.DARK_PRISMARINE_SLAB, Blocks.DARK_PRISMARINE_STAIRS);
    static final Mat NETHER_BRICK = Mat.of(Blocks.NETHER_BRICKS, Blocks.NETHER_BRICK_SLAB, Blocks.NETHER_BRICK_STAIRS);
    static final Mat COPPER = Mat.of(Blocks.CUT_COPPER.waxed().exposed(), Blocks.CUT_COPPER_SLAB.waxed().exposed(), Blocks.CUT_COPPER_STAIRS.waxed().exposed());
    static final Mat VERDIGRIS = Mat.of(Blocks.CUT_COPPER.waxed().oxidized(), Blocks.CUT_COPPER_SLAB.waxed().oxidized(), Blocks.CUT_COPPER_STAIRS.waxed().oxidized());
    static final Mat SPRUCE = Mat.of(Blocks.SPRUCE_PLANKS, Blocks.SPRUCE_SLAB, Blocks.SPRUCE_STAIRS);
    static final Mat DARK_OAK = Mat.of(Blocks.DARK_OAK_PLANKS, Blocks.DARK_OAK_SLAB, Blocks.DARK_OAK_STAIRS);

    /**
     * Builds the same record as Mat.of; the concrete trims below go through it.
     */
    static Mat concrete(Block full, Block slab, Block stair) { return Mat.of(full, slab, stair); }

    static final Mat C_WHITE = concrete(Blocks.CONCRETE.white(), Blocks.CONCRETE_SLAB.white(), Blocks.CONCRETE_STAIRS.white());
    static final Mat C_LIGHT = concrete(Blocks.CONCRETE.lightGray(), Blocks.CONCRETE_SLAB.lightGray(), Blocks.CONCRETE_STAIRS.lightGray());
    static final Mat C_GRAY = concrete(Blocks.CONCRETE.gray(), Blocks.CONCRETE_SLAB.gray(), Blocks.CONCRETE_STAIRS.gray());
    static final Mat C_BLACK = concrete(Blocks.CONCRETE.black(), Blocks.CONCRETE_SLAB.black(), Blocks.CONCRETE_STAIRS.black());
    static final Mat C_CYAN = concrete(Blocks.CONCRETE.cyan(), Blocks.CONCRETE_SLAB.cyan(), Blocks.CONCRETE_STAIRS.cyan());
    static final Mat C_BROWN = concrete(Blocks.CONCRETE.brown(), Blocks.CONCRETE_SLAB.brown(), Blocks.CONCRETE_STAIRS.brown());
    static final Mat C_BLUE = concrete(Blocks.CONCRETE.blue(), Blocks.CONCRETE_SLAB.blue(), Blocks.CONCRETE_STAIRS.blue());

    static BlockState defaultState(Block b) { return b.defaultBlockState(); }

    /** Wall, trim, pillar, window, floor and roof materials for one building style. */
    record Palette(BlockState wall, Mat trim, Mat pillar, BlockState window,
                   BlockState floor, BlockState roof, boolean hood) {}

    // ------- palettes ---------------------------------------------------------------

    static final Palette[] OFFICES = {
            new Palette(defaultState(Blocks.CONCRETE.white()), QUARTZ, C_LIGHT,
                    defaultState(Blocks.STAINED_GLASS_PANE.lightBlue()), defaultState(Blocks.POLISHED_ANDESITE), defaultState(Blocks.CONCRETE.lightGray()), false),
            new Palette(defaultState(Blocks.CONCRETE.lightGray()), ANDESITE, STONE_BRICK,
                    defaultState(Blocks.STAINED_GLASS_PANE.gray()), defaultState(Blocks.SPRUCE_PLANKS), defaultState(Blocks.SMOOTH_STONE), true),
            new Palette(defaultState(Blocks.SMOOTH_SANDSTONE), SANDSTONE, MUD_BRICK,
                    defaultState(Blocks.GLASS_PANE), defaultState(Blocks.OAK_PLANKS), defaultState(Blocks.CONCRETE.lightGray()), true),
            new Palette(defaultState(Blocks.BRICKS), STONE_BRICK, ANDESITE,
                    defaultState(Blocks.GLASS_PANE), defaultState(Blocks.DARK_OAK_PLANKS), defaultState(Blocks.SMOOTH_STONE), true),
            new Palette(defaultState(Blocks.DYED_TERRACOTTA.lightGray()), C_WHITE, DIORITE,
                    defaultState(Blocks.STAINED_GLASS_PANE.cyan()), defaultState(Blocks.POLISHED_ANDESITE), defaultState(Blocks.CONCRETE.gray()), false),
            new Palette(defaultState(Blocks.POLISHED_DEEPSLATE), BLACKSTONE, DEEPSLATE_TILE,
                    defaultState(Blocks.STAINED_GLASS_PANE.gray()), defaultState(Blocks.BIRCH_PLANKS), defaultState(Blocks.CONCRETE.gray()), false),
            new Palette(defaultState(Blocks.TUFF_BRICKS), COPPER, POLISHED_TUFF,
                    defaultState(Blocks.STAINED_GLASS_PANE.lightBlue()), defaultState(Blocks.SPRUCE_PLANKS), defaultState(Blocks.SMOOTH_STONE), true),
            new Palette(defaultState(Blocks.POLISHED_GRANITE), QUARTZ, GRANITE,
                    defaultState(Blocks.GLASS_PANE), defaultState(Blocks.POLISHED_ANDESITE), defaultState(Blocks.CONCRETE.lightGray()), false),
            new Palette(defaultState(Blocks.END_STONE_BRICKS), BRICK, BRICK,
                    defaultState(Blocks.STAINED_GLASS_PANE.brown()), defaultState(Blocks.OAK_PLANKS), defaultState(Blocks.SMOOTH_STONE), true),
            new Palette(defaultState(Blocks.DYED_TERRACOTTA.white()), DARK_OAK, C_LIGHT,
                    defaultState(Blocks.GLASS_PANE), defaultState(Blocks.DARK_OAK_PLANKS), defaultState(Blocks.CONCRETE.lightGray()), true),
            new Palette(defaultState(Blocks.CONCRETE.cyan()), C_WHITE, C_WHITE,
                    defaultState(Blocks.STAINED_GLASS_PANE.lightBlue()), defaultState(Blocks.POLISHED_ANDESITE), defaultState(Blocks.CONCRETE.lightGray()), false),
            new Palette(defaultState(Blocks.QUARTZ_BRICKS), VERDIGRIS, QUARTZ,
                    defaultState(Blocks.STAINED_GLASS_PANE.cyan()), defaultState(Blocks.POLISHED_ANDESITE), defaultState(Blocks.SMOOTH_STONE), true),
    };

    /**
     * In these palettes wall and window are full glass blocks: glass() fills upper storeys with
     * wall and uses window on each storey's floor row, so the tower face is glass apart from trim
     * fins and pillars.
     */
    static final Palette[] GLASSES = {
            new Palette(defaultState(Blocks.STAINED_GLASS.lightBlue()), C_WHITE, C_LIGHT,
                    defaultState(Blocks.STAINED_GLASS.cyan()), defaultState(Blocks.POLISHED_ANDESITE), defaultState(Blocks.CONCRETE.lightGray()), false),
            new Palette(defaultState(Blocks.STAINED_GLASS.cyan()), QUARTZ, QUARTZ,
                    defaultState(Blocks.STAINED_GLASS.lightBlue()), defaultState(Blocks.POLISHED_ANDESITE), defaultState(Blocks.CONCRETE.lightGray()), false),
            new Palette(defaultState(Blocks.STAINED_GLASS.gray()), C_BLACK, DEEPSLATE,
                    defaultState(Blocks.TINTED_GLASS), defaultState(Blocks.BIRCH_PLANKS), defaultState(Blocks.CONCRETE.gray()), false),
            new Palette(defaultState(Blocks.STAINED_GLASS.blue()), C_LIGHT, ANDESITE,
                    defaultState(Blocks.STAINED_GLASS.lightBlue()), defaultState(Blocks.POLISHED_ANDESITE), defaultState(Blocks.SMOOTH_STONE), false),
            new Palette(defaultState(Blocks.STAINED_GLASS.lightGray()), COPPER, C_GRAY,
                    defaultState(Blocks.STAINED_GLASS.gray()), defaultState(Blocks.SPRUCE_PLANKS), defaultState(Blocks.CONCRETE.gray()), false),
            new Palette(defaultState(Blocks.STAINED_GLASS.black()), C_GRAY, BLACKSTONE,
                    defaultState(Blocks.STAINED_GLASS.gray()), defaultState(Blocks.DARK_OAK_PLANKS), defaultState(Blocks.CONCRETE.gray()), false),
    };

    /**
     * hood is false here and in GLASSES; office() is the only drawing method that reads it.
     */
    static final Palette[] APARTS = {
            new Palette(defaultState(Blocks.DYED_TERRACOTTA.white()), C_LIGHT, C_LIGHT,
                    defaultState(Blocks.GLASS_PANE), defaultState(Blocks.OAK_PLANKS), defaultState(Blocks.CONCRETE.lightGray()), false),
            new Palette(defaultState(Blocks.CONCRETE.white()), C_GRAY, ANDESITE,
                    defaultState(Blocks.STAINED_GLASS_PANE.lightBlue()), defaultState(Blocks.SPRUCE_PLANKS), defaultState(Blocks.SMOOTH_STONE), false),
            new Palette(defaultState(Blocks.DYED_TERRACOTTA.brown()), SANDSTONE, SANDSTONE,
                    defaultState(Blocks.GLASS_PANE), defaultState(Blocks.BIRCH_PLANKS), defaultState(Blocks.CONCRETE.lightGray()), false),
            new Palette(defaultState(Blocks.SMOOTH_SANDSTONE), MUD_BRICK, MUD_BRICK,
                    defaultState(Blocks.STAINED_GLASS_PANE.lightBlue()), defaultState(Blocks.OAK_PLANKS), defaultState(Blocks.SMOOTH_STONE), false),
            new Palette(defaultState(Blocks.DYED_TERRACOTTA.lightGray()), C_WHITE, C_WHITE,
                    defaultState(Blocks.GLASS_PANE), defaultState(Blocks.SPRUCE_PLANKS), defaultState(Blocks.CONCRETE.lightGray()), false),
            new Palette(defaultState(Blocks.BRICKS), STONE_BRICK, STONE_BRICK,
                    defaultState(Blocks.GLASS_PANE), defaultState(Blocks.DARK_OAK_PLANKS), defaultState(Blocks.SMOOTH_STONE), false),
            new Palette(defaultState(Blocks.CONCRETE.lightGray()), C_BLUE, C_WHITE,
                    defaultState(Blocks.GLASS_PANE), defaultState(Blocks.BIRCH_PLANKS), defaultState(Blocks.SMOOTH_STONE), false),
    };

    /**
     * For houses, houseColumn() takes pillar as the material of the hipped roof slopes, trim for
     * corners and floor rows of the walls, and roof for the flat ceiling under the slopes.
     */
    static final Palette[] HOUSES = {
            new Palette(defaultState(Blocks.CONCRETE.white()), DARK_OAK, DEEPSLATE_TILE,
                    defaultState(Blocks.GLASS_PANE), defaultState(Blocks.BAMBOO_MOSAIC), defaultState(Blocks.DARK_OAK_PLANKS), false),
            new Palette(defaultState(Blocks.SMOOTH_QUARTZ), SPRUCE, PRISMARINE,
                    defaultState(Blocks.GLASS_PANE), defaultState(Blocks.BIRCH_PLANKS), defaultState(Blocks.SPRUCE_PLANKS), false),
            new Palette(defaultState(Blocks.DYED_TERRACOTTA.white()), DARK_OAK, BRICK,
                    defaultState(Blocks.GLASS_PANE), defaultState(Blocks.BAMBOO_MOSAIC), defaultState(Blocks.DARK_OAK_PLANKS), false),
            new Palette(defaultState(Blocks.BIRCH_PLANKS), SPRUCE, DEEPSLATE_TILE,
                    defaultState(Blocks.GLASS_PANE), defaultState(Blocks.SPRUCE_PLANKS), defaultState(Blocks.SPRUCE_PLANKS), false),
            new Palette(defaultState(Blocks.SMOOTH_SANDSTONE), DARK_OAK, BLACKSTONE,
                    defaultState(Blocks.GLASS_PANE), defaultState(Blocks.BAMBOO_MOSAIC), defaultState(Blocks.DARK_OAK_PLANKS), false),
            new Palette(defaultState(Blocks.CONCRETE.lightGray()), SPRUCE, NETHER_BRICK,
                    defaultState(Blocks.GLASS_PANE), defaultState(Blocks.OAK_PLANKS), defaultState(Blocks.SPRUCE_PLANKS), false),
    };

    /** Sign and awning colours, picked by seed. */
    static final Block[] SIGNS = {
            Blocks.CONCRETE.red(), Blocks.CONCRETE.yellow(), Blocks.CONCRETE.orange(),
            Blocks.CONCRETE.lime(), Blocks.CONCRETE.magenta(), Blocks.CONCRETE.lightBlue(),
            Blocks.CONCRETE.pink(), Blocks.CONCRETE.blue(), Blocks.CONCRETE.cyan(),
            Blocks.CONCRETE.green()
    };
    /**
     * Same length and colour order as SIGNS: shop() indexes both with one value, so the awning
     * matches the sign band, and reordering one array without the other breaks that pairing.
     */
    static final Block[] AWNINGS = {
            Blocks.WOOL_SLAB.red(), Blocks.WOOL_SLAB.yellow(), Blocks.WOOL_SLAB.orange(),
            Blocks.WOOL_SLAB.lime(), Blocks.WOOL_SLAB.magenta(), Blocks.WOOL_SLAB.lightBlue(),
            Blocks.WOOL_SLAB.pink(), Blocks.WOOL_SLAB.blue(), Blocks.WOOL_SLAB.cyan(),
            Blocks.WOOL_SLAB.green()
    };

    // ------- drawing ----------------------------------------------------------------

    /** Draw the whole building — shell, interior and roof furniture. */
    static void draw(ColonyCity.Canvas c, Bldg b) {
        // The test box is the footprint grown by the overhang and one more block; a building
        // wholly off this canvas returns here, skipping interior, roof and sign passes too.
        int ext = b.extent();
        if (!c.touches(b.x0 - ext - 1, b.z0 - ext - 1, b.x1 + ext + 1, b.z1 + ext + 1)) return;

        int R = b.roof();
        // For non-house types the column loop runs up to R + 3, the top of the glass-tower parapet
        // and above every other parapet row block() returns.
        int top = b.type == HOUSE ? R + Math.min(b.x1 - b.x0, b.z1 - b.z0) / 2 + 2 : R + 3;

        // Both loops are clipped to the canvas bounds; the per-column values below depend only on
        // x, z and the building.
        for (int x = Math.max(b.x0 - ext, c.minX); x <= Math.min(b.x1 + ext, c.maxX); x++) {
            for (int z = Math.max(b.z0 - ext, c.minZ); z <= Math.min(b.z1 + ext, c.maxZ); z++) {
                // Signed distances to each footprint edge: e is 0 on the wall ring, positive
                // inside and negative in the overhang. For x0 = 0, x1 = 10, z0 = 0, z1 = 8, column
                // (3, -1) has dN = -1, so e = -1, the side is NORTH, a = 3 and len = 10.
                int dW = x - b.x0, dE = b.x1 - x, dN = z - b.z0, dS = b.z1 - z;
                int e = Math.min(Math.min(dW, dE), Math.min(dN, dS));
                // Ties go to NORTH, then SOUTH, then WEST, so on a diagonal the north or south
                // wall claims the column.
                Direction side = e == dN ? Direction.NORTH : e == dS ? Direction.SOUTH
                        : e == dW ? Direction.WEST : Direction.EAST;
                boolean xs = side == Direction.NORTH || side == Direction.SOUTH;
                // a runs along the chosen side from its west or north end and len is that side's
                // length, so a goes from 0 to len on the wall itself and leaves that range only in
                // overhang corners.
                int a = xs ? x - b.x0 : z - b.z0;
                int len = xs ? b.x1 - b.x0 : b.z1 - b.z0;
                // A column is a corner when the nearest distance is reached on both axes, which
                // covers the diagonal overhang cells; the next line also marks overhang cells
                // outside both an x and a z edge, such as (x0 - 2, z0 - 1) on an apartment, where
                // dW = -2 and dN = -1 differ.
                boolean corner = (dW == e || dE == e) && (dN == e || dS == e);
                if (e < 0 && (Math.min(dW, dE) < 0 && Math.min(dN, dS) < 0)) corner = true;

                // Houses draw their walls and roof per column themselves; every other type asks
                // block() row by row.
                if (b.type == HOUSE) {
                    houseColumn(c, b, x, z, e, side, a, len, corner);
                } else {
                    // A null from block() leaves that cell unset, so whatever the canvas held
                    // there stays.
                    for (int t = 0; t <= top; t++) {
                        BlockState s = block(b, x, z, t, e, side, a, len, corner);
                        if (s != null) c.set(x, b.y0 + t, z, s);
                    }
                }
            }
        }

        // Interior and roof structures run after the shell pass and work from their own footprint
        // insets, not from the per-column distances.
        interior(c, b);
        roofTop(c, b);

        if (b.type == SHOP || b.type == DEPT) kanban(c, b);
    }

    /** The block at a wall position, or null for nothing. */
    private static BlockState block(Bldg b, int x, int z, int t, int e, Direction side, int a, int len, boolean corner) {
        // door marks three cells centred on the front side, on every layer and storey; each type
        // opens it only in the ground storey. With len = 10, mid = 5 and a = 4..6 qualify.
        Palette p = b.pal;
        int R = b.roof();
        boolean front = (side == b.front);
        int mid = len / 2;
        boolean door = front && Math.abs(a - mid) <= 1;

        /* ---- above the roof: parapet ---- */
        if (t > R) {
            // Glass towers get a three-row parapet on the wall ring only: wall panels with a trim
            // top row, broken by pillars at corners and every fourth position.
            if (b.type == GLASS) {
                if (e == 0 && t <= R + 3) return (!corner && a % 4 != 0) ? (t == R + 3 ? p.trim.full() : p.wall) : p.pillar.full();
                return null;
            }
            // Other types get a wall row capped by a bottom slab; shops get just the slab at R +
            // 1.
            if (e == 0 && t == R + 1) return b.type == SHOP ? p.trim.slab(SlabType.BOTTOM) : p.wall;
            if (e == 0 && t == R + 2 && b.type != SHOP) return p.trim.slab(SlabType.BOTTOM);
            return null;
        }

        // k and tt are the storey and the row within it; every per-type method below works from
        // these rather than t.
        int k = b.storey(t);
        int tt = t - b.level(k);

        /* ---- the roof line ---- */
        if (t == R) {
            // On the roof row the inside is filled with the roof state and the ring with full
            // trim; one block out, offices, shops and department stores get an inward-facing
            // upside-down stair as a cornice with top slabs on corners, and apartments only a slab
            // ledge on the front.
            if (e >= 1) return p.roof;
            if (e == 0) return p.trim.full();
            if (e == -1 && b.type != APART && b.type != GLASS)
                return corner ? p.trim.slab(SlabType.TOP) : p.trim.stair(side.getOpposite(), true);
            if (e == -1 && b.type == APART && front) return p.trim.slab(SlabType.TOP);
            return null;
        }

        // Office and department-store facades are two blocks deep (e = 0 and 1), the others one;
        // cells past the facade only receive floor rows at t = 0 and at each storey start.
        if (e >= 2 || (e >= 1 && b.type != OFFICE && b.type != DEPT)) {
            return (t == 0 || tt == 0) ? p.floor : null;
        }

        // The default branch handles DEPT; HOUSE never reaches here because draw() sends houses to
        // houseColumn().
        return switch (b.type) {
            case OFFICE -> office(b, e, a, corner, k, tt, door, front);
            case GLASS -> glass(b, e, a, corner, k, tt, door);
            case APART -> apart(b, x, z, e, a, len, corner, k, tt, door, front);
            case SHOP -> shop(b, e, a, len, corner, k, tt, door, front);
            default -> dept(b, e, a, len, corner, k, tt, door, front);
        };
    }

    /* ------- office: pillar grid with banded storeys and a glazed lobby ------------- */

    private static BlockState office(Bldg b, int e, int a, boolean corner, int k, int tt, boolean door, boolean front) {
        Palette p = b.pal;
        // Pillars stand on corners and at every bay-th position along each side, so bay must be
        // positive; with bay = 5 they stand at a = 0, 5, 10. dept() uses the same rule.
        boolean pillar = corner || a % b.bay == 0;
        // Ground storey: the outer layer holds pillars, the floor row and a trim band at the lobby
        // top; the inner layer is glass between walls at pillars, floor and top, with the door gap
        // open up to tt = 3.
        if (k == 0) {
            if (e == 0) return pillar ? p.pillar.full()
                    : tt == 0 ? p.floor : (tt == b.lobbyH() ? p.trim.full() : null);
            if (e == 1) return (pillar || tt == 0 || tt == b.lobbyH()) ? p.wall
                    : (door && tt <= 3) ? null : defaultState(Blocks.GLASS);
            // A top-slab canopy one block outside the front, one row below the lobby top, spanning
            // seven cells around the middle of the front side.
            if (e == -1 && front && tt == b.lobbyH() - 1 && Math.abs(a - (b.front == Direction.NORTH || b.front == Direction.SOUTH
                    ? b.x1 - b.x0 : b.z1 - b.z0) / 2) <= 3) return p.trim.slab(SlabType.TOP);
            return null;
        }
        // Upper storeys: the outer frame gives a trim band at the floor, a bottom-slab sill above
        // it and, for palettes with hood, a top-slab hood in the last row; the inner layer holds
        // two rows of wall and then windows.
        if (e == 0) {
            if (pillar) return p.pillar.full();
            if (tt == 0) return p.trim.full();
            if (tt == 1) return p.trim.slab(SlabType.BOTTOM);
            if (tt == 3 && p.hood) return p.trim.slab(SlabType.TOP);
            return null;
        }
        if (e == 1) return (pillar || tt <= 1) ? p.wall : p.window;
        return null;
    }

    /* ------- glass tower ------------------------------------------------------------ */

    private static BlockState glass(Bldg b, int e, int a, boolean corner, int k, int tt, boolean door) {
        Palette p = b.pal;
        // Only the wall ring is drawn, so the tower has no overhang and a one-block skin.
        if (e != 0) return null;
        if (corner) return p.pillar.full();
        if (k == 0) {
            // Ground storey mullions stand every sixth position and upper trim fins every fourth;
            // between fins, upper storeys show the palette window on the floor row and the glass
            // wall above it.
            if (a % 6 == 0) return p.pillar.full();
            if (tt == 0) return p.floor;
            if (tt == b.lobbyH()) return p.trim.full();
            return (door && tt <= 3) ? null : defaultState(Blocks.GLASS);
        }
        if (a % 4 == 0) return p.trim.full();
        return tt == 0 ? p.window : p.wall;
    }

    /* ------- apartment block: front balconies, windowed side walls ------------------ */

    private static BlockState apart(Bldg b, int x, int z, int e, int a, int len, boolean corner,
                                    int k, int tt, boolean door, boolean front) {
        Palette p = b.pal;

        // Front balconies use the two-block apartment overhang: skipped on the ground storey and
        // at or beyond the side ends, they have top-slab floors, pillars every fifth position, a
        // white pane rail on the outer row and, on the inner row, a smooth stone block where the
        // hash is a multiple of seven.
        if (front && e < 0) {
            if (k == 0 || a <= 0 || a >= len) return null;
            if (a % 5 == 0) return tt == 0 ? p.trim.slab(SlabType.TOP) : p.pillar.full();
            if (tt == 0) return p.trim.slab(SlabType.TOP);
            if (e == -2 && tt == 1) return defaultState(Blocks.STAINED_GLASS_PANE.white());
            if (e == -1 && tt == 1 && ColonyCity.hash(b.seed, x, z, k) % 7 == 0) return defaultState(Blocks.SMOOTH_STONE);
            return null;
        }
        // On the other sides one block out, bottom-slab sills sit in row 1 of upper storeys where
        // a % 4 is 1 or 2, the same positions as the side windows.
        if (e == -1) {
            return (front || k < 1 || tt != 1 || a % 4 < 1 || a % 4 > 2 || corner)
                    ? null : p.trim.slab(SlabType.BOTTOM);
        }
        if (e != 0) return null;
        if (corner) return p.pillar.full();

        // Storey start rows are floor on the ground and trim above. The front is glazed with wall
        // piers every fifth position and the door open to tt = 2; side walls get two-wide windows
        // from row 2 up, where a % 4 is 1 or 2.
        if (tt == 0) return k == 0 ? p.floor : p.trim.full();
        if (front) {
            if (k == 0) return (door && tt <= 2) ? null : (a % 5 == 0 ? p.wall : defaultState(Blocks.GLASS));
            return a % 5 == 0 ? p.wall : p.window;
        }
        boolean wwall = tt >= 2 && a % 4 >= 1 && a % 4 <= 2;
        return wwall ? p.window : p.wall;
    }

    /* ------- shop: awning and sign band over a glazed front ------------------------- */

    private static BlockState shop(Bldg b, int e, int a, int len, boolean corner,
                                   int k, int tt, boolean door, boolean front) {
        Palette p = b.pal;
        // The same seed picks the sign band and the awning, which share an index into the paired
        // arrays.
        int sign = Math.floorMod(b.seed, SIGNS.length);
        // Outside the front a coloured awning hangs one row below the lobby top; on every side,
        // upper storeys get sills in row 1 under the windows at a % 3 == 1.
        if (e == -1) {
            if (front && k == 0 && tt == b.lobbyH() - 1 && !corner)
                return AWNINGS[sign].defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP);
            if (k >= 1 && tt == 1 && a % 3 == 1 && !corner && a > 0 && a < len)
                return p.trim.slab(SlabType.BOTTOM);
            return null;
        }
        if (e != 0) return null;
        if (corner) return p.pillar.full();
        // Ground storey: floor, a sign band on the front at the lobby top with trim on the other
        // sides, a glazed front with the door open to tt = 2, and single windows in row 2 on the
        // sides at a % 4 == 2.
        if (k == 0) {
            if (tt == 0) return p.floor;
            if (tt == b.lobbyH()) return front ? SIGNS[sign].defaultBlockState() : p.trim.full();
            if (front) return (door && tt <= 2) ? null : defaultState(Blocks.GLASS);
            return (tt == 2 && a % 4 == 2) ? p.window : p.wall;
        }
        // Upper storeys: a trim floor band and windows from row 2 up at a % 3 == 1, above the
        // sills placed outside.
        if (tt == 0) return p.trim.full();
        return (tt >= 2 && a % 3 == 1) ? p.window : p.wall;
    }

    /* ------- department store: pillar bays, sign band on the top floor -------------- */

    private static BlockState dept(Bldg b, int e, int a, int len, boolean corner,
                                   int k, int tt, boolean door, boolean front) {
        Palette p = b.pal;
        // Shifting the seed by three bits picks the colour from other seed bits than shop() reads.
        int sign = Math.floorMod(b.seed >> 3, SIGNS.length);
        // A top-slab ledge rings the whole building at the ground storey's top row.
        if (e == -1) return (k == 0 && tt == b.lobbyH()) ? p.trim.slab(SlabType.TOP) : null;
        if (e == 0) {
            if (corner || a % b.bay == 0) return p.pillar.full();
            if (k == 0) return tt == 0 ? p.floor : (tt == b.lobbyH() ? p.trim.full() : null);
            // On the top storey the outer layer is a solid sign band above its trim row, and the
            // inner layer stays wall there because windows stop below floors - 1.
            if (k == b.floors - 1) return tt == 0 ? p.trim.full() : SIGNS[sign].defaultBlockState();
            return tt == 0 ? p.trim.full() : null;
        }
        if (e == 1) {
            if (corner || a % b.bay == 0) return p.wall;
            if (k == 0) return (tt == 0 || tt == b.lobbyH()) ? p.wall : (door && tt <= 3) ? null : defaultState(Blocks.GLASS);
            // Upper storeys get one window column per bay, at its middle: with bay = 6 at a = 3,
            // 9, 15.
            boolean win = tt >= 1 && a % b.bay == b.bay / 2 && k < b.floors - 1;
            return win ? p.window : p.wall;
        }
        return null;
    }

    /* ------- house: walls plus a hipped roof of stairs and slabs -------------------- */

    private static void houseColumn(ColonyCity.Canvas c, Bldg b, int x, int z, int e, Direction side,
                                    int a, int len, boolean corner) {
        Palette p = b.pal;
        int R = b.roof();
        boolean front = side == b.front;
        int mid = len / 2;

        // Walls below the roof row: floor rows inside; on the ring, trim at corners and floor
        // rows, a one-wide door in rows 1 and 2 at the front centre, windows in rows 1 and 2 at a
        // % 4 == 2, wall elsewhere; and a three-wide bottom-slab porch roof outside the door in
        // row 3.
        for (int t = 0; t < R; t++) {
            BlockState s = null;
            int k = b.storey(t), tt = t - b.level(k);
            if (e >= 1) { s = (tt == 0) ? p.floor : null; }
            else if (e == 0) {
                if (corner) s = p.trim.full();
                else if (tt == 0) s = p.trim.full();
                else if (front && k == 0 && a == mid && tt <= 2) s = null;
                else if (tt >= 1 && tt <= 2 && a % 4 == 2) s = p.window;
                else s = p.wall;
            } else if (e == -1 && front && k == 0 && tt == 3 && Math.abs(a - mid) <= 1) {
                s = p.trim.slab(SlabType.BOTTOM);
            }
            if (s != null) c.set(x, b.y0 + t, z, s);
        }

        // The roof row is a flat ceiling, trim on the ring and the palette roof inside; overhang
        // cells get only the eave placed below.
        if (e >= 0) c.set(x, b.y0 + R, z, e == 0 ? p.trim.full() : p.roof);

        // The hipped roof is measured on the footprint grown by one block, so the eave ring has h
        // = 0 and sits on the roof row and each step inward rises one row; each column gets one
        // block, leaving a shell. With x1 - x0 = z1 - z0 = 8 the grown box spans distances 0..10,
        // so the centre has dx = dz = 5 and lies five rows above the roof row.
        int rx0 = b.x0 - 1, rx1 = b.x1 + 1, rz0 = b.z0 - 1, rz1 = b.z1 + 1;
        int dW = x - rx0, dE = rx1 - x, dN = z - rz0, dS = rz1 - z;
        int dx = Math.min(dW, dE), dz = Math.min(dN, dS), h = Math.min(dx, dz);
        Mat roof = p.pillar;
        int y = b.y0 + R + h;
        // A ridge is where the column lies midway between the two edges of the slope it belongs
        // to, which needs an even span; there a bottom slab caps the roof. With an odd span no
        // cell is midway and two opposite stairs meet at the top.
        boolean ridge = dz < dx ? dN == dS : dx < dz ? dW == dE : (dN == dS || dW == dE);
        BlockState s;
        // On hip lines, where dx equals dz, an outer-corner stair goes in: f faces away from the
        // nearer z edge, behind away from the nearer x edge, and the shape is OUTER_LEFT when
        // behind is f's counter-clockwise neighbour, else OUTER_RIGHT. Other columns get a
        // straight stair facing away from their nearer edge.
        if (ridge) {
            s = roof.slab(SlabType.BOTTOM);
        } else if (dx == dz) {
            Direction f = (dN <= dS) ? Direction.SOUTH : Direction.NORTH;
            Direction behind = (dW <= dE) ? Direction.EAST : Direction.WEST;
            s = roof.stair(f, false).setValue(StairBlock.SHAPE,
                    behind == f.getCounterClockWise() ? StairsShape.OUTER_LEFT : StairsShape.OUTER_RIGHT);
        } else if (dz < dx) {
            s = roof.stair(dN <= dS ? Direction.SOUTH : Direction.NORTH, false);
        } else {
            s = roof.stair(dW <= dE ? Direction.EAST : Direction.WEST, false);
        }
        c.set(x, y, z, s);
    }

    // ------- interior ---------------------------------------------------------------

    /** A ladder shaft to the roof hatch, ceiling lights and furniture on every floor. */
    private static void interior(ColonyCity.Canvas c, Bldg b) {
        // The inset skips the facade layers, two for offices and department stores and one
        // otherwise; buildings with less than 3 blocks between opposite inset walls, or whose
        // interior misses the canvas, get no interior.
        int in = (b.type == OFFICE || b.type == DEPT) ? 2 : 1;
        int ix0 = b.x0 + in, iz0 = b.z0 + in, ix1 = b.x1 - in, iz1 = b.z1 - in;
        if (ix1 - ix0 < 3 || iz1 - iz0 < 3 || !c.touches(ix0, iz0, ix1, iz1)) return;

        int R = b.roof();
        // The shaft sits one block in from the north-west interior corner: a wall column at (cx,
        // cz) with the ladder south of it, facing south so it rests against that column, topped by
        // a trapdoor in the roof row.
        int cx = ix0 + 1, cz = iz0 + 1;
        int lz = cz + 1;

        for (int t = 1; t < R; t++) {
            c.set(cx, b.y0 + t, cz, b.pal.wall);
            c.set(cx, b.y0 + t, lz, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH));
        }
        c.set(cx, b.y0 + R, lz, Blocks.SPRUCE_TRAPDOOR.defaultBlockState().setValue(TrapDoorBlock.HALF, Half.TOP));

        for (int k = 0; k < b.floors; k++) {
            // fy is the storey's floor row and ceil the next storey's floor row, so lights are set
            // into that floor.
            int fy = b.y0 + b.level(k), ceil = b.y0 + b.level(k + 1);
            for (int x = Math.max(ix0, c.minX); x <= Math.min(ix1, c.maxX); x++) {
                for (int z = Math.max(iz0, c.minZ); z <= Math.min(iz1, c.maxZ); z++) {
                    // The shaft, the ladder and the cell east of the ladder stay clear of lights
                    // and furniture.
                    if ((x == cx && (z == cz || z == lz)) || (x == cx + 1 && z == lz)) continue;
                    int lx = x - ix0, lzz = z - iz0;

                    // Lights sit on a six-block grid at local offset 3, where the hash is a
                    // multiple of four, and never in the top storey, whose ceiling is the roof
                    // row.
                    if (lx % 6 == 3 && lzz % 6 == 3 && k < b.floors - 1
                            && ColonyCity.hash(b.seed, x, z, k) % 4 == 0) {
                        c.set(x, ceil, z, b.type == HOUSE || b.type == APART
                                ? Blocks.OCHRE_FROGLIGHT.defaultBlockState() : Blocks.SEA_LANTERN.defaultBlockState());
                    }

                    // The first returned state goes on the floor and an optional second one
                    // stacked on top of it.
                    BlockState[] f = furniture(b, k, x, z, lx, lzz, ix1 - ix0, iz1 - iz0);
                    if (f != null) {
                        c.set(x, fy + 1, z, f[0]);
                        if (f.length > 1 && f[1] != null) c.set(x, fy + 2, z, f[1]);
                    }
                }
            }
        }
    }

    /** Goods set out on ground-floor shop counters. */
    private static final BlockState[] GOODS = {
            defaultState(Blocks.CARPET.red()), defaultState(Blocks.CARPET.white()),
            defaultState(Blocks.CARPET.lightBlue()), defaultState(Blocks.CARPET.yellow()),
            defaultState(Blocks.CARPET.pink()), defaultState(Blocks.CARPET.lime()),
            defaultState(Blocks.POTTED_AZALEA)
    };

    /**
     * The interior is tiled in 6 x 6 cells: mx and mz are the position within a cell, and kind,
     * hashed from the cell, the storey and the seed, picks its layout, so every block of a cell
     * agrees on it. The outermost ring of the interior stays empty.
     */
    private static BlockState[] furniture(Bldg b, int k, int x, int z, int lx, int lz, int w, int d) {
        if (lx == 0 || lz == 0 || lx == w || lz == d) return null;
        int mx = lx % 6, mz = lz % 6;
        int kind = ColonyCity.hash(b.seed, lx / 6, lz / 6, k * 31 + 7) % 8;
        BlockState chair = defaultState(Blocks.SPRUCE_SLAB).setValue(SlabBlock.TYPE, SlabType.TOP);

        if (b.type == HOUSE) {
            if (mx == 2 && mz == 2) return new BlockState[]{defaultState(Blocks.SPRUCE_SLAB)};
            if ((mx == 1 || mx == 3) && mz == 2) return new BlockState[]{defaultState(Blocks.CARPET.red())};
            if (mx == 4 && mz == 4 && kind < 3) return new BlockState[]{defaultState(Blocks.POTTED_AZALEA)};
            if (lx == 1 && lz >= 2 && lz <= 3) return new BlockState[]{defaultState(Blocks.SPRUCE_PLANKS), defaultState(Blocks.SPRUCE_SLAB)};
            return null;
        }

        // Operator precedence reads this as SHOP or DEPT or (lobby and not APART), so an office or
        // glass tower with a lobby lands here on its ground storey, while one without a lobby
        // falls through to the desks below.
        if (k == 0 && (b.type == SHOP || b.type == DEPT || b.lobby && b.type != APART)) {
            // Lobbies get one quartz reception counter in the cell at index 1 along both axes, and
            // a potted plant in every cell.
            if (b.type == OFFICE || b.type == GLASS) {
                if (mz == 2 && mx >= 1 && mx <= 3 && lx / 6 == 1 && lz / 6 == 1) return new BlockState[]{defaultState(Blocks.SMOOTH_QUARTZ)};
                if (mx == 4 && mz == 4) return new BlockState[]{defaultState(Blocks.POTTED_AZALEA)};
                return null;
            }
            // Shop floors by kind: 0 to 5 place plank shelves with a slab on top along mx == 0, 0
            // and 1 also add top-slab counters holding hashed goods, 6 gives a quartz counter
            // along mz == 2, and 7 nothing.
            if (kind < 2 && (mx == 1 || mx == 3) && (mz == 1 || mz == 3))
                return new BlockState[]{chair, GOODS[ColonyCity.hash(b.seed, x, z, 3) % GOODS.length]};
            if (kind < 6 && mx == 0 && mz <= 4) return new BlockState[]{defaultState(Blocks.SPRUCE_PLANKS), chair};
            if (kind == 6 && mz == 2 && mx <= 3) return new BlockState[]{defaultState(Blocks.SMOOTH_QUARTZ)};
            return null;
        }

        // Apartment rooms: kinds 0 to 2 a cyan wool block between north-facing wool stairs with a
        // top slab two rows south, 3 and 4 an andesite counter around a cauldron with two top
        // slabs, the rest a potted plant.
        if (b.type == APART) {
            if (kind < 3) {
                if (mz == 1 && mx >= 1 && mx <= 3) return new BlockState[]{mx == 2
                        ? defaultState(Blocks.WOOL.cyan())
                        : defaultState(Blocks.WOOL_STAIRS.cyan()).setValue(StairBlock.FACING, Direction.NORTH)};
                if (mz == 3 && mx == 2) return new BlockState[]{chair};
            } else if (kind < 5) {
                if (mz == 0 && mx <= 3) return new BlockState[]{mx == 2
                        ? defaultState(Blocks.CAULDRON) : defaultState(Blocks.POLISHED_ANDESITE)};
                if (mz == 3 && (mx == 1 || mx == 2)) return new BlockState[]{chair};
            } else if (mx == 4 && mz == 4) return new BlockState[]{defaultState(Blocks.POTTED_AZALEA)};
            return null;
        }

        // Remaining floors, meaning office, glass and lobby-less ground floors plus upper shop and
        // store floors: kinds 0 and 1 a row of top slabs between dark oak stairs facing north and
        // south, 5 a row of quartz top slabs, and 2 to 4, 6 and 7 a potted plant.
        if (kind < 2) {
            if ((mx == 1 || mx == 2 || mx == 3) && mz == 2) return new BlockState[]{chair};
            if ((mx == 1 || mx == 3) && (mz == 1 || mz == 3))
                return new BlockState[]{defaultState(Blocks.DARK_OAK_STAIRS).setValue(StairBlock.FACING, mz == 1 ? Direction.NORTH : Direction.SOUTH)};
        } else if (kind == 5) {
            if (mz == 2 && mx >= 1 && mx <= 3) return new BlockState[]{defaultState(Blocks.SMOOTH_QUARTZ_SLAB).setValue(SlabBlock.TYPE, SlabType.TOP)};
        } else if (mx == 4 && mz == 4) return new BlockState[]{defaultState(Blocks.POTTED_AZALEA)};
        return null;
    }

    // ------- the roof ---------------------------------------------------------------

    private static void roofTop(ColonyCity.Canvas c, Bldg b) {
        // Houses end at their pitched roof and get no roof structures.
        if (b.type == HOUSE) return;

        // y is the first row above the roof row; every structure below stands on it.
        int y = b.top() + 1;
        int w = b.x1 - b.x0, d = b.z1 - b.z0;
        long h = b.seed;

        // Large, tall glass towers get a helipad instead of all other roof structures: a disc of
        // radius 6.5 set into the roof row, yellow beyond 5.4 and gray inside, with a white H of
        // two bars three blocks east and west of centre joined on the centre row. (6, 0) has r = 6
        // and is yellow; (3, 2) belongs to the H.
        if (b.type == GLASS && b.floors >= 14 && w >= 16 && d >= 16) {
            int mx = (b.x0 + b.x1) / 2, mz = (b.z0 + b.z1) / 2;
            for (int x = mx - 6; x <= mx + 6; x++)
                for (int z = mz - 6; z <= mz + 6; z++) {
                    double r = Math.hypot(x - mx, z - mz);
                    int ax = Math.abs(x - mx), az = Math.abs(z - mz);
                    boolean hh = ax <= 3 && az <= 3 && (ax == 3 && az <= 3 || az == 0 && ax <= 3);
                    if (r > 6.5) continue;
                    c.set(x, y - 1, z, r > 5.4
                            ? defaultState(Blocks.CONCRETE.yellow())
                            : (hh ? defaultState(Blocks.CONCRETE.white()) : defaultState(Blocks.CONCRETE.gray())));
                }
            return;
        }

        // The stair hut uses the same inset as interior(), so its 5 x 4 footprint encloses the
        // shaft trapdoor at (rx0 + 1, rz0 + 2); it has walls two rows high, a door at (rx0 + 2,
        // rz0 + 3) and a trim lid on the third row.
        int in = (b.type == OFFICE || b.type == DEPT) ? 2 : 1;
        int rx0 = b.x0 + in, rz0 = b.z0 + in;
        for (int x = rx0; x <= rx0 + 4; x++)
            for (int z = rz0; z <= rz0 + 3; z++) {
                boolean wall = x == rx0 || x == rx0 + 4 || z == rz0 || z == rz0 + 3;
                for (int yy = y; yy <= y + 2; yy++) {
                    if (x == rx0 + 1 && (z == rz0 + 1 || z == rz0 + 2) && yy < y + 2) continue;
                    if (!wall && yy < y + 2) continue;
                    if (x == rx0 + 2 && z == rz0 + 3 && yy < y + 2) continue;
                    c.set(x, yy, z, yy == y + 2 ? b.pal.trim.full() : b.pal.wall);
                }
            }

        // A 2 x 2 tank on iron-bar legs sits three blocks in from the far corner of roofs at least
        // 10 wide and deep, unless the seed is a multiple of three.
        if (w >= 10 && d >= 10 && h % 3 != 0) {
            int tx = b.x1 - in - 3, tz = b.z1 - in - 3;
            for (int x = tx; x <= tx + 1; x++)
                for (int z = tz; z <= tz + 1; z++) {
                    c.set(x, y, z, defaultState(Blocks.IRON_BARS));
                    c.set(x, y + 1, z, defaultState(Blocks.CONCRETE.white()));
                    c.set(x, y + 2, z, defaultState(Blocks.SMOOTH_STONE_SLAB));
                }
        }

        // Vents run along the south edge every third block from six past the inset and stop at x1
        // - in - 4. For w = 20 and in = 2 the bound is min(5, 4) = 4, but x = x0 + 17 passes x1 -
        // 6 and ends the row after three vents.
        for (int i = 0; i < Math.min(5, (w - 6) / 3); i++) {
            int x = b.x0 + in + 6 + i * 3, z = b.z1 - in - 1;
            if (x > b.x1 - in - 4) break;
            c.set(x, y, z, defaultState(Blocks.SMOOTH_STONE));
            c.set(x, y + 1, z, defaultState(Blocks.IRON_TRAPDOOR));
        }

        // Buildings of eight or more floors with an even seed get a mast on the hut lid: iron bars
        // from y + 3 with a lightning rod at y + 7.
        if (b.floors >= 8 && h % 2 == 0) {
            for (int yy = y + 3; yy <= y + 7; yy++)
                c.set(rx0 + 2, yy, rz0 + 1, yy == y + 7
                        ? defaultState(Blocks.LIGHTNING_ROD.waxed().unaffected()) : defaultState(Blocks.IRON_BARS));
        }

        // Shops and stores may get a billboard one block inside the front wall, spanning the front
        // between its corners: an iron-bar footing and four panel rows, the second striped white
        // except at every third position.
        if ((b.type == SHOP || b.type == DEPT) && ColonyCity.hash(h, 1, 2, 3) % 100 < 45) {
            boolean xs = b.front == Direction.NORTH || b.front == Direction.SOUTH;
            int fixed = switch (b.front) {
                case NORTH -> b.z0 + 1; case SOUTH -> b.z1 - 1;
                case WEST -> b.x0 + 1; default -> b.x1 - 1;
            };
            int from = (xs ? b.x0 : b.z0) + 1, to = (xs ? b.x1 : b.z1) - 1;
            Block panel = SIGNS[ColonyCity.hash(h, 4, 5, 6) % SIGNS.length];
            for (int a = from; a <= to; a++) {
                int x = xs ? a : fixed, z = xs ? fixed : a;
                c.set(x, y, z, defaultState(Blocks.IRON_BARS));
                for (int k = 1; k <= 4; k++)
                    c.set(x, y + k, z, k == 2 && a % 3 != 0
                            ? defaultState(Blocks.CONCRETE.white()) : defaultState(panel));
            }
        }
    }

    /** A vertical sign column just outside the front facade. */
    private static void kanban(ColonyCity.Canvas c, Bldg b) {
        // Only multi-storey buildings, and only when hash % 100 is below 65, get the column.
        if (b.floors < 2 || ColonyCity.hash(b.seed, 9, 9, 9) % 100 >= 65) return;
        int x, z;
        // The column stands one block outside the front and one block in from an end: the west end
        // of a north front, the east end of a south front, the south end of a west front, the
        // north end of an east front.
        switch (b.front) {
            case NORTH -> { x = b.x0 + 1; z = b.z0 - 1; }
            case SOUTH -> { x = b.x1 - 1; z = b.z1 + 1; }
            case WEST -> { x = b.x0 - 1; z = b.z1 - 1; }
            default -> { x = b.x1 + 1; z = b.z0 + 1; }
        }
        Block col = SIGNS[ColonyCity.hash(b.seed, 7, 7, 7) % SIGNS.length];
        // It starts one row above the first upper storey's floor, level(1) + 1, and runs 5 + hash
        // % 8 rows further, capped at the row below the roof; every third row from from + 1 is
        // white.
        int from = b.y0 + b.lobbyH() + 2;
        int to = Math.min(b.top() - 1,
                from + 5 + ColonyCity.hash(b.seed, 8, 8, 8) % 8);
        for (int y = from; y <= to; y++) {
            c.set(x, y, z, (y - from) % 3 == 1
                    ? defaultState(Blocks.CONCRETE.white()) : defaultState(col));
        }
    }
}
