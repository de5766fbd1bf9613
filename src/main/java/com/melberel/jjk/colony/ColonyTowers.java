/*
 * Draws the colony's tall set pieces block by block onto a cell canvas. Each structure is derived
 * from the world seed and cell coordinates through a Random seeded from cellSeed XOR a fixed salt,
 * or through ColonyAreas.hash, so the same seed and cell produce the same structure on every call.
 * For skyscrapers, skyFor turns those draws into a Sky record, Geo expands it into per-floor
 * half-extents and rotations, and sky walks every column in reach floor by floor, choosing facade,
 * interior or roof blocks before crown tops it off. draw dispatches plot kinds 15 to 25 to the
 * drawers. The drawers clamp their column loops to the canvas bounds and many return early when
 * cv.touches reports that their footprint misses the canvas.
 */
package com.melberel.jjk.colony;

import java.util.Random;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * The colony's tall set pieces: parametric skyscrapers and the themed
 * landmarks (clock tower, TV tower, stadium, station, construction site,
 * container yard, factory, pagoda, hotel signs and mall roofs), drawn
 * straight onto cell canvases and clipped to them.
 */
public final class ColonyTowers {
    // ── geometry constants ────────────────────────────────────────
    static final int BASE = 64;      // ground level
    /**
     * Plot edge length; cell (cx, cz) starts at block cx*CELL, cz*CELL, and the drawers centre on
     * offset CELL/2 = 40.
     */
    static final int CELL = 80;      // cell size in blocks
    /**
     * Height of storey 0 only; every higher storey is STOREY tall, as Sky.level encodes.
     */
    static final int LOBBY = 6;      // ground storey height
    static final int STOREY = 4;     // tower storey height
    static final int CORE = 3;       // core offset from the tower centre

    // silhouette families (kind = 15)
    public static final int SQUARE = 0, PRISM = 1, STEPPED = 2, ROUND = 3, TWISTED = 4, TAPERED = 5;

    /**
     * Holds only static members and is never instantiated.
     */
    private ColonyTowers() {}

    /**
     * Shorthand for a block's default state, used throughout the palettes and drawers.
     */
    static BlockState s(Block b) {
        return b.defaultBlockState();
    }

    static BlockState slab(Block b, SlabType t) {
        return b.defaultBlockState().setValue(SlabBlock.TYPE, t);
    }

    /**
     * With top set, the stair sits in the upper half of the block, the upside-down form.
     */
    static BlockState stair(Block b, Direction f, boolean top) {
        return b.defaultBlockState().setValue(StairBlock.FACING, f).setValue(StairBlock.HALF, top ? Half.TOP : Half.BOTTOM);
    }

    /**
     * Fills an inclusive box whose corners may come in either order, because each axis is
     * normalised with min/max. x and z are clamped to the canvas; y is not. For example, fill(cv,
     * 5, 0, 5, 3, 2, 3, st) covers x and z 3..5 and y 0..2.
     */
    static void fill(ColonyCity.Canvas cv, int x0, int y0, int z0, int x1, int y1, int z1, BlockState st) {
        for (int x = Math.max(Math.min(x0, x1), cv.minX); x <= Math.min(Math.max(x0, x1), cv.maxX); x++)
            for (int z = Math.max(Math.min(z0, z1), cv.minZ); z <= Math.min(Math.max(z0, z1), cv.maxZ); z++)
                for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) cv.set(x, y, z, st);
    }

    /**
     * Indexed by the shape constants, so the order must stay SQUARE, PRISM, STEPPED, ROUND,
     * TWISTED, TAPERED for shapeName to return the right entry.
     */
    public static final String[] SHAPES = {"square", "prism", "stepped", "round", "twisted", "tapered"};

    // facade styles
    static final int CURTAIN = 0, RIBBON = 1, GRID = 2, DECO = 3;
    // crowns
    static final int PLANT = 0, HELIPAD = 1, SPIRE = 2, ANTENNAS = 3, RING = 4;

    // paletted surface materials for one skin
    record Skin(BlockState glass, BlockState spandrel, BlockState mullion, BlockState frame, BlockState floor, BlockState roof) {}

    /**
     * Palettes for the curtain, ribbon and grid facade styles. glass fills window bays, spandrel
     * the sill rows, mullion the vertical dividers, frame the wall edges, parapets and core walls,
     * floor the slabs and lobby sills, and roof the inner roof cells.
     */
    static final Skin[] GLASS_SKINS = {
        new Skin(s(Blocks.STAINED_GLASS.lightBlue()), s(Blocks.CONCRETE.white()), s(Blocks.SMOOTH_QUARTZ), s(Blocks.QUARTZ_BLOCK), s(Blocks.POLISHED_ANDESITE), s(Blocks.CONCRETE.lightGray())),
        new Skin(s(Blocks.STAINED_GLASS.cyan()), s(Blocks.CONCRETE.lightGray()), s(Blocks.CONCRETE.lightGray()), s(Blocks.POLISHED_ANDESITE), s(Blocks.POLISHED_ANDESITE), s(Blocks.SMOOTH_STONE)),
        new Skin(s(Blocks.STAINED_GLASS.gray()), s(Blocks.CONCRETE.black()), s(Blocks.POLISHED_DEEPSLATE), s(Blocks.POLISHED_BLACKSTONE_BRICKS), s(Blocks.BIRCH_PLANKS), s(Blocks.CONCRETE.gray())),
        new Skin(s(Blocks.STAINED_GLASS.blue()), s(Blocks.CONCRETE.blue()), s(Blocks.CONCRETE.lightGray()), s(Blocks.CONCRETE.lightGray()), s(Blocks.POLISHED_ANDESITE), s(Blocks.SMOOTH_STONE)),
        new Skin(s(Blocks.TINTED_GLASS), s(Blocks.POLISHED_BLACKSTONE), s(Blocks.POLISHED_BLACKSTONE), s(Blocks.POLISHED_BLACKSTONE_BRICKS), s(Blocks.DARK_OAK_PLANKS), s(Blocks.CONCRETE.black())),
        new Skin(s(Blocks.STAINED_GLASS.lightGray()), s(Blocks.IRON_BLOCK), s(Blocks.CONCRETE.white()), s(Blocks.CONCRETE.white()), s(Blocks.POLISHED_DIORITE), s(Blocks.CONCRETE.lightGray())),
        new Skin(s(Blocks.STAINED_GLASS.green()), s(Blocks.CONCRETE.lightGray()), s(Blocks.CONCRETE.white()), s(Blocks.CONCRETE.white()), s(Blocks.POLISHED_ANDESITE), s(Blocks.SMOOTH_STONE)),
        new Skin(s(Blocks.STAINED_GLASS.white()), s(Blocks.SMOOTH_QUARTZ), s(Blocks.QUARTZ_PILLAR), s(Blocks.QUARTZ_BRICKS), s(Blocks.POLISHED_DIORITE), s(Blocks.CONCRETE.white())),
    };
    /**
     * Palettes that skyFor picks only for DECO-styled towers.
     */
    static final Skin[] STONE_SKINS = {
        new Skin(s(Blocks.STAINED_GLASS.gray()), s(Blocks.SMOOTH_SANDSTONE), s(Blocks.CUT_SANDSTONE), s(Blocks.SMOOTH_SANDSTONE), s(Blocks.OAK_PLANKS), s(Blocks.SMOOTH_STONE)),
        new Skin(s(Blocks.GLASS), s(Blocks.POLISHED_GRANITE), s(Blocks.GRANITE), s(Blocks.POLISHED_GRANITE), s(Blocks.POLISHED_ANDESITE), s(Blocks.SMOOTH_STONE)),
        new Skin(s(Blocks.STAINED_GLASS.lightBlue()), s(Blocks.STONE_BRICKS), s(Blocks.POLISHED_ANDESITE), s(Blocks.STONE_BRICKS), s(Blocks.SPRUCE_PLANKS), s(Blocks.SMOOTH_STONE)),
        new Skin(s(Blocks.TINTED_GLASS), s(Blocks.END_STONE_BRICKS), s(Blocks.QUARTZ_PILLAR), s(Blocks.END_STONE_BRICKS), s(Blocks.BIRCH_PLANKS), s(Blocks.SMOOTH_STONE)),
        new Skin(s(Blocks.STAINED_GLASS.black()), s(Blocks.POLISHED_DEEPSLATE), s(Blocks.DEEPSLATE_TILES), s(Blocks.POLISHED_DEEPSLATE), s(Blocks.DARK_OAK_PLANKS), s(Blocks.CONCRETE.gray())),
        new Skin(s(Blocks.STAINED_GLASS.gray()), s(Blocks.BRICKS), s(Blocks.STONE_BRICKS), s(Blocks.BRICKS), s(Blocks.OAK_PLANKS), s(Blocks.SMOOTH_STONE)),
    };

    /** One skyscraper's parameters: silhouette, size, height, skin, facade style and crown. */
    public record Sky(int shape, double cx, double cz, double hx, double hz, int floors,
                      int y0, Skin skin, int style, int crown, double rot, double twist,
                      double taper, int step, boolean variant, long seed) {
        /**
         * Vertical offset of storey k's floor above y0: 0 for the lobby, then LOBBY plus STOREY
         * per extra storey. For example, level(1) = 6 and level(3) = 14. level(floors) is the
         * roof.
         */
        static int level(int k) { return k == 0 ? 0 : LOBBY + (k - 1) * STOREY; }
        public int roofY() { return y0 + level(floors); }
        /**
         * sky treats every shape except TWISTED as never widening with height. It skips columns
         * outside floor 0 and stops climbing a column at the first floor it leaves.
         */
        boolean shrinking() { return shape != TWISTED; }
        public String shapeName() { return SHAPES[shape]; }
    }

    // ── silhouette per shape, per floor ───────────────────────────
    static final class Geo {
        final Sky sky;
        /**
         * ax/az hold each floor's half-extents and co/si the cosine and sine of its rotation.
         * nx/nz are the outward normals of the three prism faces, spaced 120° apart.
         */
        final double[] ax, az, co, si, nx = new double[3], nz = new double[3];
        /**
         * How far the octagon variant of SQUARE cuts its corners. The fallback of -2 makes the
         * corner test in in() pass for every point already inside the rectangle.
         */
        final double chamfer;
        Geo(Sky sky) {
            this.sky = sky;
            // One entry per storey plus one for the roof index floors. crown reads index floors -
            // 1 for the top storey.
            int n = sky.floors + 1;
            this.ax = new double[n]; this.az = new double[n];
            this.co = new double[n]; this.si = new double[n];
            for (int k = 0; k < n; k++) {
                double f = 1;
                // TAPERED scales linearly from 1 at the ground to 1 - taper at the roof. For
                // example, taper 0.4 with 20 floors gives f = 0.8 at k = 10.
                if (sky.shape == TAPERED) f = 1 - sky.taper * k / sky.floors;
                // STEPPED loses 3 blocks of half-extent per completed group of step floors, using
                // integer division. With step 8, floors 0–7 lose 0, floors 8–15 lose 3, and so on.
                double shrink = sky.shape == STEPPED ? 3.0 * (k / sky.step) : 0;
                // No floor's half-extent drops below 4, however far tapering or stepping would
                // take it.
                ax[k] = Math.max(4, sky.hx * f - shrink);
                az[k] = Math.max(4, sky.hz * f - shrink);
                // The per-floor turn only grows for TWISTED, because skyFor leaves twist at 0 for
                // every other shape.
                double a = sky.rot + sky.twist * k;
                co[k] = Math.cos(a); si[k] = Math.sin(a);
            }
            for (int i = 0; i < 3; i++) {
                double a = sky.rot + i * Math.PI * 2 / 3;
                nx[i] = Math.cos(a); nz[i] = Math.sin(a);
            }
            // For example, hx = hz = 14 gives chamfer 7.7, so columns with |dx| + |dz| > 28 - 7.7
            // = 20.3 fall outside.
            this.chamfer = sky.shape == SQUARE && sky.variant ? Math.min(sky.hx, sky.hz) * 0.55 : -2;
        }
        /**
         * Tests whether the column at offset (dx, dz) from the tower centre lies inside floor k's
         * footprint. sky also probes neighbours one block away with it to find wall columns.
         */
        boolean in(double dx, double dz, int k) {
            double a = ax[k], b = az[k];
            switch (sky.shape) {
                case SQUARE, STEPPED -> {
                    // rectangle, optionally chamfered into an octagon
                    double x = Math.abs(dx), z = Math.abs(dz);
                    // The rectangle test plus a diagonal cut. With the default chamfer of -2, the
                    // third condition never excludes anything the first two allow.
                    return x <= a && z <= b && x + z <= a + b - chamfer;
                }
                case PRISM -> {
                    for (int i = 0; i < 3; i++)
                        if (dx * nx[i] + dz * nz[i] > a * 0.5) return false;
                    // A circle of radius a·√0.85 then rounds off the triangle's points.
                    return dx * dx + dz * dz <= a * a * 0.85;
                }
                case ROUND -> { return dx * dx / (a * a) + dz * dz / (b * b) <= 1; }
                case TAPERED -> {
                    // The variant is a circle of radius a; otherwise it is a square of half-side
                    // a, which ignores az.
                    return sky.variant ? dx * dx + dz * dz <= a * a
                            : Math.abs(dx) <= a && Math.abs(dz) <= a;
                }
            }
            // twisted: a square turned per floor, corners clipped
            double u = dx * co[k] + dz * si[k], v = -dx * si[k] + dz * co[k];
            // (u, v) is the column rotated into the floor's own frame. The |u| + |v| bound of 1.7a
            // trims the square's corners.
            return Math.abs(u) <= a && Math.abs(v) <= a && Math.abs(u) + Math.abs(v) <= a * 1.7;
        }
        /** Position along the wall at column (dx,dz), floor k. */
        int along(double dx, double dz, int k) {
            double t;
            switch (sky.shape) {
                case PRISM -> {
                    int best = 0;
                    for (int i = 1; i < 3; i++)
                        if (dx * nx[i] + dz * nz[i] > dx * nx[best] + dz * nz[best]) best = i;
                    t = -dx * nz[best] + dz * nx[best]; // tangent to the nearest face
                }
                // Angle times radius approximates the distance around the curve, so mullions stay
                // evenly spaced on round walls.
                case ROUND -> t = Math.atan2(dz, dx) * ax[k]; // arc length
                case TWISTED -> {
                    double u = dx * co[k] + dz * si[k], v = -dx * si[k] + dz * co[k];
                    // On a face where |u| dominates, v runs along the wall, and the reverse on the
                    // other pair of faces.
                    t = Math.abs(u) > Math.abs(v) ? v : u; // current face coordinate
                }
                case TAPERED -> t = sky.variant ? Math.atan2(dz, dx) * ax[k]
                        : (ax[k] - Math.abs(dx) < az[k] - Math.abs(dz) ? dz : dx);
                // Chooses the coordinate running along whichever wall the column is nearer. For
                // example, with ax = az = 10, dx = 9.5 and dz = 3.5, the gap to the x wall is 0.5
                // against 6.5, so t = dz = 3.5.
                default -> t = ax[k] - Math.abs(dx) < az[k] - Math.abs(dz) ? dz : dx;
            }
            // The 1000 offset keeps typical values positive and the extra 0.5 rounds to nearest.
            // For example, t = 3.5 gives floor(1004.0) = 1004.
            return (int) Math.floor(t + 1000.5); // offset keeps it non-negative
        }
        /**
         * Half-side of the square sky scans, in blocks. Twisted footprints are scaled by 1.42,
         * about √2, because a rotated square's corners reach that much further out. The +2 adds
         * margin.
         */
        int reach() {
            double r = Math.max(sky.hx, sky.hz)
                    * (sky.shape == SQUARE || sky.shape == STEPPED || (sky.shape == TAPERED && !sky.variant)
                       ? 1 : sky.shape == TWISTED ? 1.42 : 1.0);
            return (int) Math.ceil(r) + 2;
        }
    }

    // ── render one tower onto one cell's canvas ───────────────────
    static void sky(ColonyCity.Canvas cv, Sky s) {
        // Expands the record into per-floor geometry once; every column test below reuses it.
        Geo g = new Geo(s);
        int R = g.reach();
        int icx = (int) Math.floor(s.cx), icz = (int) Math.floor(s.cz);
        // Skips the whole tower when its bounding square misses this canvas.
        if (!cv.touches(icx - R, icz - R, icx + R, icz + R)) return;
        // towers wide enough get a walled ladder core
        boolean core = s.hx >= 8 && s.hz >= 8;
        // The core centre sits 3 blocks off the rounded tower centre in x and z. The helipad in
        // crown skips the cell above this core's ladder.
        int kx = icx + 3, kz = icz + 3; // core centre
        for (int x = Math.max(icx - R, cv.minX); x <= Math.min(icx + R, cv.maxX); x++)
            for (int z = Math.max(icz - R, cv.minZ); z <= Math.min(icz + R, cv.maxZ); z++) {
                // Measures from the middle of the block, so symmetric shapes come out symmetric
                // about the real centre.
                double dx = x + 0.5 - s.cx, dz = z + 0.5 - s.cz;
                if (s.shrinking() && !g.in(dx, dz, 0)) continue;
                // walk up the storeys; roof the column where it leaves the silhouette
                boolean was = false, wasSkin = false;
                int wasA = 0;
                for (int k = 0; k <= s.floors; k++) {
                    int y = s.y0 + Sky.level(k);
                    // No column counts as inside at k == floors, so every column present on the
                    // top storey is roofed at roofY.
                    boolean in = k < s.floors && g.in(dx, dz, k);
                    if (!in) {
                        // The roof goes at the floor level of the first storey the column is
                        // missing from, which is the setback's terrace height.
                        if (was) roofCell(cv, s, g, x, y, z, wasSkin, wasA,
                                k == s.floors, core && Math.abs(x - kx) <= 2 && Math.abs(z - kz) <= 2,
                                x - kx, z - kz);
                        was = false;
                        // Non-shrinking (twisted) columns keep climbing, because a column outside
                        // one floor can be inside a rotated floor above.
                        if (s.shrinking()) break; // shrinking towers never widen again higher up
                        continue;
                    }
                    // A column is wall when any of its four neighbours lies outside the same
                    // floor.
                    boolean skin = !g.in(dx + 1, dz, k) || !g.in(dx - 1, dz, k)
                            || !g.in(dx, dz + 1, k) || !g.in(dx, dz - 1, k);
                    // Storey height: 6 for the lobby, 4 above it.
                    int h = Sky.level(k + 1) - Sky.level(k);
                    if (skin) {
                        int a = g.along(dx, dz, k);
                        // ground floor: doorways where the walls cross the axes
                        boolean door = k == 0 && (Math.abs(dx) < 1.6 || Math.abs(dz) < 1.6);
                        for (int tt = 0; tt < h; tt++) {
                            // null leaves rows 1–3 of a doorway column unset, while the sill and
                            // the rows above are still placed.
                            BlockState b = door && tt >= 1 && tt <= 3 ? null : facade(s, a, k, tt);
                            if (b != null) cv.set(x, y + tt, z, b);
                        }
                        wasA = a;
                    } else inside(cv, s, x, z, y, k, h, core, x - kx, z - kz);
                    was = true; wasSkin = skin;
                }
            }
        // Runs after every column so that crown blocks overwrite roof cells.
        crown(cv, s, g, icx, icz);
    }

    /**
     * Chooses the block for a wall column at along-position a, storey k and row tt within the
     * storey. The same a on every floor lines mullions up vertically.
     */
    static BlockState facade(Sky s, int a, int k, int tt) {
        Skin sk = s.skin;
        // Lobby walls share one pattern whatever the style: sill, clear glass, a mullion every
        // third column, and a mullion band at the top row.
        if (k == 0) { // lobby storey: clear glass between mullions
            if (tt == 0) return sk.floor;
            if (tt == 5) return sk.mullion;
            return Math.floorMod(a, 3) == 0 ? sk.mullion : s(Blocks.GLASS);
        }
        return switch (s.style) {
            // Ribbon windows: two spandrel rows, then glass interrupted only every 8 columns. The
            // style constants run CURTAIN = 0, RIBBON = 1, GRID = 2, DECO = 3.
            case RIBBON -> tt <= 1 ? sk.spandrel  // continuous ribbon windows
                    : Math.floorMod(a, 8) == 0 ? sk.mullion : sk.glass;
            case GRID -> tt == 0 ? sk.spandrel : Math.floorMod(a, 3) == 0 ? sk.mullion : sk.glass;
            // DECO puts full-height mullion piers every third column and a frame row above the
            // spandrel.
            case DECO -> Math.floorMod(a, 3) == 0 ? sk.mullion
                    : tt == 0 ? sk.spandrel : tt == 1 ? sk.frame : sk.glass;
            // CURTAIN and any unknown style: one spandrel row and a mullion every 5 columns.
            default -> tt == 0 ? sk.spandrel : Math.floorMod(a, 5) == 0 ? sk.mullion : sk.glass;
        };
    }

    /**
     * Fills an interior column of one storey. ddx and ddz are offsets from the core centre, so the
     * core pattern stays fixed while the tower shape varies.
     */
    private static void inside(ColonyCity.Canvas cv, Sky s, int x, int z, int y, int k, int h,
                               boolean core, int ddx, int ddz) {
        if (core && Math.abs(ddx) <= 2 && Math.abs(ddz) <= 2) {
            // The outer ring of the 5x5 core, at Chebyshev distance 2, becomes frame walls.
            if (Math.max(Math.abs(ddx), Math.abs(ddz)) == 2) {
                for (int tt = 0; tt < h; tt++) // core walls, doorway on the south side
                    if (ddx == 0 && ddz == 2 && tt >= 1 && tt <= 2) continue;
                    else cv.set(x, y + tt, z, s.skin.frame);
            } else if (ddx == 0 && ddz == -1) { // ladder shaft
                for (int tt = 0; tt < h; tt++)
                    cv.set(x, y + tt, z, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.SOUTH));
            } else cv.set(x, y, z, s.skin.floor);
            return;
        }
        // Ceiling lights form a 12-block grid offset 6 from the core centre, above the lobby only.
        // For example, ddx = 6 and ddz = -6 both give floorMod 6.
        boolean light = k > 0 && Math.floorMod(ddx, 12) == 6 && Math.floorMod(ddz, 12) == 6;
        cv.set(x, y, z, light ? s(Blocks.SEA_LANTERN)
                : k == 0 ? s(Blocks.POLISHED_DIORITE) : s.skin.floor);
    }

    /**
     * Caps a column at height y where it leaves the footprint. edge is whether the column was a
     * wall on the floor below, a is its along-position, and top is whether this is the main roof
     * rather than a setback.
     */
    private static void roofCell(ColonyCity.Canvas cv, Sky s, Geo g, int x, int y, int z,
                                 boolean edge, int a, boolean top, boolean core, int ddx, int ddz) {
        // hatch over the core ladder
        if (core && ddx == 0 && ddz == -1) {
            cv.set(x, y, z, Blocks.SPRUCE_TRAPDOOR.defaultBlockState().setValue(TrapDoorBlock.HALF, Half.TOP));
            return;
        }
        cv.set(x, y, z, edge ? s.skin.frame : s.skin.roof);
        if (!edge) return;
        // A setback edge gets a one-block parapet, except on twisted towers.
        if (!top) { // setback parapet; twisted towers get none
            if (s.shape != TWISTED) cv.set(x, y + 1, z, s.skin.frame);
            return;
        }
        // Roof fins stand 5 tall under a RING crown, 2 on DECO towers and 3 otherwise. The top row
        // is frame; the rows below are glass with a mullion every 4 columns, or solid frame on
        // DECO.
        int fin = s.crown == RING ? 5 : (s.style == DECO ? 2 : 3);
        for (int t = 1; t <= fin; t++)
            cv.set(x, y + t, z, t == fin || s.style == DECO
                    ? s.skin.frame
                    : (Math.floorMod(a, 4) == 0 ? s.skin.mullion : s.skin.glass));
    }

    private static void crown(ColonyCity.Canvas cv, Sky s, Geo g, int icx, int icz) {
        int y = s.roofY() + 1;
        // Size of the top storey's narrower half-extent, which limits the helipad.
        double top = Math.min(g.ax[s.floors - 1], g.az[s.floors - 1]);
        switch (s.crown) {
            case HELIPAD -> {
                // The pad radius is capped at 7 and kept 2 inside the roof edge. Below 4 it falls
                // back to a plant room.
                int rc = (int) Math.min(7, top - 2);
                if (rc < 4) {
                    plant(cv, s, icx, icz, y);
                    return;
                }
                for (int x = icx - rc; x <= icx + rc; x++)
                    for (int z = icz - rc; z <= icz + rc; z++) {
                        double d = Math.hypot(x - icx, z - icz);
                        int ax = Math.abs(x - icx), az = Math.abs(z - icz);
                        if (d > rc + 0.5) continue;
                        // (icx+3, icz+2) is the core's ladder cell, so the hatch under it stays
                        // open.
                        if (x == icx + 3 && z == icz + 3 - 1) continue; // keep the core hatch open
                        // Draws the letter H: posts at |x| = 2 spanning |z| ≤ 3, joined by a bar
                        // at z = 0.
                        boolean h = ax <= 2 && az <= 3 && (ax == 2 || az == 0);
                        // The pad replaces roof blocks at roofY, since y - 1 = roofY. The outer
                        // 0.6 of its radius is a yellow ring.
                        cv.set(x, y - 1, z, d > rc - 0.6
                                ? s(Blocks.CONCRETE.yellow())
                                : h ? s(Blocks.CONCRETE.white()) : s(Blocks.CONCRETE.gray()));
                    }
            }
            case SPIRE, RING -> {
                // A SPIRE mast grows with the tower; for example, 40 floors give 16 + 20 = 36.
                // RING masts are a fixed 14.
                int h = s.crown == SPIRE ? 16 + s.floors / 2 : 14;
                // mechanical penthouse + mast
                fill(cv, icx - 1, y, icz - 1, icx + 1, y + 3, icz + 1, s.skin.frame);
                fill(cv, icx, y + 4, icz, icx, y + h, icz, s.style == DECO ? s.skin.mullion : s(Blocks.QUARTZ_PILLAR));
                fill(cv, icx, y + h + 1, icz, icx, y + h + 5, icz, s(Blocks.IRON_BARS));
                cv.set(icx, y + h + 6, icz, s(Blocks.LIGHTNING_ROD.waxed().unaffected()));
                // DECO towers add square rings of radius 3, 2 and 1 at 0, 2 and 4 blocks above the
                // roof.
                if (s.style == DECO) for (int t = 0; t < 3; t++) { // setback crown
                    int r = 3 - t;
                    for (int x = icx - r; x <= icx + r; x++)
                        for (int z = icz - r; z <= icz + r; z++)
                            if (Math.max(Math.abs(x - icx), Math.abs(z - icz)) == r)
                                cv.set(x, y + t * 2, z, s.skin.spandrel);
                }
            }
            case ANTENNAS -> { // two masts at unequal heights
                plant(cv, s, icx, icz, y);
                // Each entry holds an x offset, a z offset and a height. Both masts start at y+4,
                // just above the plant room's roof.
                for (int[] o : new int[][]{{-4, -4, 12}, {-1, -2, 18}}) {
                    fill(cv, icx + o[0], y + 4, icz + o[1], icx + o[0], y + 3 + o[2], icz + o[1], s(Blocks.IRON_BARS));
                    cv.set(icx + o[0], y + 4 + o[2], icz + o[1], s(Blocks.LIGHTNING_ROD.waxed().unaffected()));
                }
            }
            default -> plant(cv, s, icx, icz, y); // the mechanical floor
        }
    }

    /**
     * Builds a 7x6 plant room west and north of the centre, 4 rows tall, with wall rows 0–2 and a
     * roof at row 3. Row 1 alternates trapdoor vents. Its footprint ends at x = icx, so it stays
     * clear of the core hatch at x = icx+3.
     */
    private static void plant(ColonyCity.Canvas cv, Sky s, int icx, int icz, int y) {
        for (int x = icx - 6; x <= icx; x++)
            for (int z = icz - 6; z <= icz - 1; z++) {
                boolean wall = x == icx - 6 || x == icx || z == icz - 6 || z == icz - 1;
                for (int t = 0; t <= 3; t++) {
                    if (!wall && t < 3) continue;
                    cv.set(x, y + t, z, t == 3 ? s.skin.frame
                            : (t == 1 && Math.floorMod(x + z, 2) == 0 ? s(Blocks.IRON_TRAPDOOR) : s.skin.spandrel));
                }
            }
    }

    /** Is (x,y,z) within the reach and height of the tower on its cell? */
    public static boolean under(long seed, int x, int z, int y) {
        // floorDiv maps negative coordinates to the correct cell, where plain division would round
        // toward zero.
        int cx = Math.floorDiv(x, CELL), cz = Math.floorDiv(z, CELL);
        if (ColonyAreas.plotKind(seed, cx, cz) != 15) return false;
        // Rebuilds the same Sky that draw renders for this cell.
        Sky s = skyAt(seed, cx, cz);
        // The headroom covers the tallest crowns. A SPIRE mast's rod sits at roofY + 23 +
        // floors/2, under the 30 + floors/2 allowance, and the taller antenna's rod is at roofY +
        // 23, under 24.
        int top = s.roofY() + (s.crown == SPIRE || s.crown == RING ? 30 + s.floors / 2 : 24);
        return top >= y && Math.hypot(x + 0.5 - s.cx, z + 0.5 - s.cz) <= new Geo(s).reach() + 1;
    }

    // ── tower skylines (kind = 15) ────────────────────────────────
    public static Sky skyAt(long seed, int cx, int cz) {
        // With a podium, the tower starts on its top and is limited to half-extent 18; otherwise
        // it starts at BASE+1 with limit 24.
        ColonyBuildings.Bldg podium = podium(seed, cx, cz);
        return skyFor(seed, cx, cz, podium == null ? BASE + 1 : podium.top(), podium == null ? 24 : 18);
    }

    /**
     * Every parameter comes from one Random in a fixed order of draws. Inserting, removing or
     * reordering a draw shifts every later value and changes every tower already generated. Some
     * draws happen only for certain shapes, so the sequence already differs per shape.
     */
    public static Sky skyFor(long seed, int cx, int cz, int y0, int maxHalf) {
        ColonyAreas.Area a = ColonyAreas.areaOf(seed, cx, cz);
        Random r = new Random(ColonyCity.cellSeed(seed, cx, cz) ^ 0x5c15c1L);
        int shape = r.nextInt(6);
        // rel is 1 outside any area; smaller values add up to 22 extra downtown floors.
        double rel = a == null ? 1 : a.rel(cx, cz);
        boolean down = a != null && a.theme == 0;
        if (down) { // downtown cycles the shapes through its tower cells
            // n counts tower cells before this one in the area's cell order. Adding an area-wide
            // hash gives consecutive towers consecutive shapes. The shape drawn from r above is
            // still consumed, which keeps the later draws aligned.
            int n = 0;
            for (long k : a.cells()) {
                if (k == ColonyAreas.key(cx, cz)) break;
                if (ColonyAreas.plotKind(seed, (int) (k >> 32), (int) k) == 15) n++;
            }
            shape = (n + ColonyAreas.hash(seed, a.I, a.J, 0x5a9e)) % 6;
        }
        // downtown towers rise higher, the more so toward the area's middle
        int floors = down
                ? 30 + (int) Math.round((1 - rel) * 22) + r.nextInt(8) + (a.middle() ? 8 : 0)
                : 18 + r.nextInt(14);
        // cap the height by the starting level
        floors = Math.min(floors, 62 - (y0 - 64) / 4);
        // STEPPED towers are DECO two times in three and CURTAIN otherwise. Other shapes are DECO
        // one time in seven; otherwise a second draw picks CURTAIN, RIBBON or GRID evenly.
        int style = shape == STEPPED ? (r.nextInt(3) == 0 ? CURTAIN : DECO)
                : r.nextInt(7) == 0 ? DECO : r.nextInt(3);
        Skin skin = style == DECO
                ? STONE_SKINS[r.nextInt(STONE_SKINS.length)]
                : GLASS_SKINS[r.nextInt(GLASS_SKINS.length)];
        // The base half-extent is 11–19, adjusted per shape below.
        double hx = 11 + r.nextInt(9), hz = hx;
        boolean variant = r.nextBoolean();
        switch (shape) {
            // One square tower in three becomes a rectangle whose z side is 4–7 shorter, but never
            // below 9. Both sides are then capped at maxHalf.
            case SQUARE -> { if (r.nextInt(3) == 0) hz = Math.max(9, hx - 4 - r.nextInt(4));
                             hx = Math.min(hx, maxHalf); hz = Math.min(hz, maxHalf); }
            // Prism faces sit at half the extent from the centre, so the extent is enlarged by 8
            // before capping.
            case PRISM -> hx = Math.min(hx + 8, maxHalf);
            // Dividing by 1.42 matches the factor in reach, so a twisted tower's scan square stays
            // near maxHalf.
            case TWISTED -> hx = hz = Math.min(hx, maxHalf / 1.42);
            case TAPERED -> { hx = hz = Math.min(hx + 3, maxHalf); }
            // One round tower in three is elliptical, with hz set to 0.7 of hx before hx grows by
            // 1.
            case ROUND -> { if (r.nextInt(3) == 0) hz = hx * 0.7; hx = Math.min(hx + 1, maxHalf); }
            default -> { hx = Math.min(hx + 3, maxHalf); hz = Math.min(hz + 3, maxHalf); }
        }
        // Prisms take a quarter-turn multiple plus 30°, twisted towers a random start up to 90°,
        // and every other shape stays axis-aligned.
        double rot = shape == PRISM
                ? r.nextInt(4) * Math.PI / 2 + Math.PI / 6
                : shape == TWISTED ? r.nextDouble() * Math.PI / 2 : 0;
        // The total twist from ground to roof is 60°–105° in a random direction, divided evenly
        // per floor.
        double twist = shape == TWISTED
                ? ((Math.PI / 3 + r.nextDouble() * Math.PI / 4) / floors) * (r.nextBoolean() ? 1 : -1)
                : 0;
        int crown = switch (shape) {
            case PRISM, STEPPED, TAPERED -> SPIRE;
            case ROUND -> r.nextBoolean() ? RING : HELIPAD;
            case TWISTED -> r.nextBoolean() ? ANTENNAS : RING;
            // Square towers get SPIRE with probability 1/3, HELIPAD 1/3, ANTENNAS 1/6 and PLANT
            // 1/6.
            default -> r.nextInt(3) == 0 ? SPIRE : r.nextBoolean() ? HELIPAD : r.nextBoolean() ? ANTENNAS : PLANT;
        };
        // Stepped towers narrow every 7–12 floors; tapered towers lose 35–55% of their width by
        // the roof.
        int step = 7 + r.nextInt(6);
        double taper = 0.35 + r.nextDouble() * 0.2;
        // The tower is centred in its cell, at offset 40.0 on both axes.
        return new Sky(shape, cx * CELL + CELL / 2.0, cz * CELL + CELL / 2.0, hx, hz,
                floors, y0, skin, style, crown, rot, twist, taper, step, variant, r.nextLong());
    }

    // ── themed drawers ────────────────────────────────────────────
    /** Draw the structure for the given plot kind, clipped to the canvas. */
    static void draw(ColonyCity.Canvas cv, int kind, int cx, int cz) {
        // ox and oz are the cell's corner in block coordinates.
        long seed = cv.seed;
        int ox = cx * CELL, oz = cz * CELL;
        switch (kind) {
            case 15 -> sky(cv, skyAt(seed, cx, cz));
            case 16 -> site(cv, cx, cz);
            case 17 -> stadium(cv, cx, cz);
            // Clock, TV tower and pagoda take a centre point; the site, stadium, yard and factory
            // work from the cell indices.
            case 18 -> clockTower(cv, ox + CELL / 2, oz + CELL / 2);
            case 19 -> tvTower(cv, ox + CELL / 2, oz + CELL / 2);
            case 20 -> station(cv, ox, oz);
            case 21 -> {
                // Only buildings of 10 floors or more carry a hotel sign.
                for (ColonyBuildings.Bldg b : ColonyCity.buildings(seed, cx, cz))
                    if (b.floors() >= 10) hotelSign(cv, b);
            }
            case 22 -> {
                for (ColonyBuildings.Bldg b : ColonyCity.buildings(seed, cx, cz))
                    if (b.type() == 5) mallRoof(cv, b);
            }
            case 23 -> yard(cv, cx, cz);
            case 24 -> factory(cv, cx, cz);
            // The pagoda sits 4 blocks south of the cell centre.
            case 25 -> pagoda(cv, ox + CELL / 2, oz + CELL / 2 + 4);
            default -> {}
        }
    }

    /** Downtown towers sometimes stand on an office podium; null when this
     *  cell has none. */
    public static ColonyBuildings.Bldg podium(long seed, int cx, int cz) {
        // Uses its own salt, so podium decisions do not disturb the tower's draws in skyFor.
        Random r = new Random(ColonyCity.cellSeed(seed, cx, cz) ^ 0x90d1L);
        ColonyAreas.Area a = ColonyAreas.areaOf(seed, cx, cz);
        // About 35% of downtown cells get a podium; the roll is consumed before the check.
        if (a == null || a.theme != 0 || r.nextInt(100) >= 35) return null;
        int ox = cx * CELL, oz = cz * CELL;
        // The footprint is inset 14 blocks from every edge of the cell; the remaining draws pick
        // the office palette and a seed.
        return new ColonyBuildings.Bldg(ox + 14, oz + 14, ox + CELL - 14, oz + CELL - 14,
                BASE + 1, 3, 5, ColonyBuildings.OFFICES[r.nextInt(ColonyBuildings.OFFICES.length)],
                Direction.NORTH, 4, true, r.nextLong());
    }

    // ── the clock tower ───────────────────────────────────────────
    // Square plan: a stone base hall, a brick shaft with a ladder, a
    // four-faced clock stage, an open belfry with a hanging bell and a
    // stepped copper spire.
    static void clockTower(ColonyCity.Canvas cv, int mx, int mz) {
        // The tower's full plan is a 19x19 square around the centre.
        if (!cv.touches(mx - 9, mz - 9, mx + 9, mz + 9)) return;
        int y0 = BASE + 1;
        BlockState stone = s(Blocks.STONE_BRICKS);
        BlockState brick = s(Blocks.BRICKS);
        BlockState quoin = s(Blocks.POLISHED_ANDESITE);
        BlockState cornice = s(Blocks.CHISELED_STONE_BRICKS);
        BlockState copper = s(Blocks.CUT_COPPER.waxed().oxidized());
        for (int x = Math.max(mx - 9, cv.minX); x <= Math.min(mx + 9, cv.maxX); x++)
            for (int z = Math.max(mz - 9, cv.minZ); z <= Math.min(mz + 9, cv.maxZ); z++) {
                int dx = x - mx, dz = z - mz;
                // m is the Chebyshev distance, so each stage's wall is the square ring where m
                // equals its half-width.
                int m = Math.max(Math.abs(dx), Math.abs(dz));
                // Three-block bands through the centre on each axis, where doorways and windows
                // go.
                boolean axis = Math.abs(dx) <= 1 || Math.abs(dz) <= 1;
                // base hall
                if (m <= 8) for (int t = 0; t <= 9; t++) {
                    BlockState b = null;
                    if (m == 8) {
                        // Hall wall rows: a slab cap at 9, a cornice at 8, and doorways on the
                        // axes rising to row 3, or row 4 in the centre column. Panes go at rows
                        // 5–6 wherever dx + dz is a multiple of 3, whatever its sign. Everything
                        // else is stone.
                        b = t == 9 ? slab(Blocks.STONE_BRICK_SLAB, SlabType.BOTTOM)
                                : t == 8 ? cornice
                                : axis && t >= 1 && t <= (Math.abs(dx) + Math.abs(dz) == 8 ? 4 : 3) ? null
                                : t >= 5 && t <= 6 && (dx + dz) % 3 == 0 ? s(Blocks.GLASS_PANE) : stone;
                    } else if (t == 0 || t == 4 || t == 8) b = t == 0 ? s(Blocks.POLISHED_ANDESITE) : stone;
                    if (b != null) cv.set(x, y0 + t, z, b);
                }
                if (m <= 5) for (int t = 9; t <= 43; t++) { // the shaft
                    BlockState b;
                    // Shaft walls have andesite quoins at the corners, stone bands every 8 rows,
                    // and panes at rows 3–5 of each band in the centre column of each face.
                    if (m == 5) b = Math.abs(dx) == 5 && Math.abs(dz) == 5 ? quoin
                            : t % 8 == 0 ? stone
                            : axis && t % 8 >= 3 && t % 8 <= 5 && (Math.abs(dx) + Math.abs(dz)) == 5 ? s(Blocks.GLASS_PANE) : brick;
                    else b = t % 8 == 0 ? s(Blocks.SPRUCE_PLANKS) : null;
                    if (b != null) cv.set(x, y0 + t, z, b);
                    // The ladder is set after the floor so it replaces the plank at its column,
                    // making one continuous climb. It faces east, against the west wall at dx =
                    // -5.
                    if (m == 4 && dx == -4 && dz == 0)
                        cv.set(x, y0 + t, z, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.EAST));
                }
                // The clock stage is one block wider than the shaft, so the face sits on its own
                // wall ring.
                if (m <= 6) for (int t = 44; t <= 58; t++) { // clock stage
                    BlockState b = null;
                    if (m == 6) b = t == 44 || t == 58 ? cornice : Math.abs(dx) == 6 && Math.abs(dz) == 6 ? quoin : stone;
                    else if (t == 44 || t == 58) b = s(Blocks.SPRUCE_PLANKS);
                    if (m == 6 && t >= 45 && t <= 57) {
                        // t - 51 centres each dial on row 51, halfway up the stage.
                        BlockState f = clockFace(dx, dz, t - 51);
                        if (f != null) b = f;
                    }
                    if (b != null) cv.set(x, y0 + t, z, b);
                }
                // The bezel ring sits one block further out, at m = 7.
                if (m == 7) for (int t = 45; t <= 57; t++) { // bezel
                    BlockState f = clockRim(dx, dz, t - 51);
                    if (f != null) cv.set(x, y0 + t, z, f);
                }
                if (m <= 5) for (int t = 59; t <= 66; t++) { // belfry stage
                    BlockState b = null;
                    // The belfry wall has a stone sill at 59, solid stone from 65 up and corner
                    // piers, with a top-slab lintel at 64 and openings between.
                    if (m == 5) b = t == 59 ? stone : t >= 65 || Math.abs(dx) >= 4 && Math.abs(dz) >= 4 ? stone
                            : t == 64 ? slab(Blocks.STONE_BRICK_SLAB, SlabType.TOP) : null;
                    else if (t == 59) b = s(Blocks.SPRUCE_PLANKS);
                    if (b != null) cv.set(x, y0 + t, z, b);
                }
                // The bell hangs inside the open belfry from a beam at 65 and a chain at 64.
                if (dx == 0 && dz == 0) { // the bell, hung from a beam
                    cv.set(x, y0 + 65, z, s(Blocks.SPRUCE_PLANKS));
                    cv.set(x, y0 + 64, z, s(Blocks.IRON_CHAIN));
                    cv.set(x, y0 + 63, z, s(Blocks.GOLD_BLOCK));
                }
                // Tier l is a hollow square ring of half-width 6 - l, two rows tall, starting at
                // row 67 + 2l, down to a single column at rows 79–80.
                for (int l = 0; l <= 6; l++) { // spire cone tiers
                    int half = 6 - l;
                    if (m == half) for (int t = 67 + 2 * l; t <= 68 + 2 * l; t++) cv.set(x, y0 + t, z, copper);
                }
                if (dx == 0 && dz == 0) {
                    // The gold finial at 84 replaces one of the bars filled just before it.
                    fill(cv, x, y0 + 81, z, x, y0 + 86, z, s(Blocks.COPPER_BARS.waxed().oxidized()));
                    cv.set(x, y0 + 84, z, s(Blocks.GOLD_BLOCK)); // the finial
                    cv.set(x, y0 + 87, z, s(Blocks.LIGHTNING_ROD.waxed().unaffected()));
                }
            }
    }

    /** Clock face pixel: quartz dial, hour ticks, hub and two hands. */
    private static BlockState clockFace(int dx, int dz, int dy) {
        // map the stage wall to (u,v): ±x walls use dz, ±z walls use dx
        int u = Math.abs(dz) == 6 ? dx : dz;
        // Corner columns belong to two faces; returning null leaves them as quoins.
        if (Math.abs(dx) == 6 && Math.abs(dz) == 6) return null; // corner column
        // The flip makes px point to the right of someone facing each wall from outside, so the
        // hands read the same on all four faces.
        int sideSign = dz == 6 || dx == -6 ? 1 : -1;
        double px = u * sideSign, py = dy;
        double r = Math.hypot(px, py);
        // Outside radius 5.2 the stage wall keeps its stone.
        if (r > 5.2) return null;
        BlockState face = s(Blocks.SMOOTH_QUARTZ);
        BlockState ink = s(Blocks.CONCRETE.black());
        if (r > 4.4) return s(Blocks.POLISHED_BLACKSTONE); // bezel
        // The arguments are swapped from the usual order, so 0 points up and angles grow
        // clockwise.
        double ang = Math.atan2(px, py); // 0 = 12 o'clock
        if (r >= 3.4 && r <= 4.4) {
            // An hour tick is drawn where the angle lies within 0.18 hour of a multiple of 30°.
            double hour = ang / (Math.PI / 6);
            return Math.abs(hour - Math.round(hour)) < 0.18 ? ink : face;
        }
        if (r < 0.6) return ink; // hub
        // hour hand (short, points ~10) and minute hand (long, points ~2)
        if (handOn(px, py, Math.PI * 5 / 3, 2.4) || handOn(px, py, Math.PI / 3, 3.4)) return ink;
        return face;
    }

    /**
     * Projects the pixel onto the hand's direction, using the same clockwise-from-up angle. It is
     * on the hand when it lies 0 to len along it and within 0.55 across. For example, (-1, 1) at
     * 300° gives along ≈ 1.37 and across ≈ 0.37, so it is inked.
     */
    private static boolean handOn(double px, double py, double ang, double len) {
        double hx = Math.sin(ang), hy = Math.cos(ang);
        double along = px * hx + py * hy;
        double across = Math.abs(-px * hy + py * hx);
        return along >= 0 && along <= len && across <= 0.55;
    }

    /** The clock bezel: a stair ring around the face, just proud. */
    private static BlockState clockRim(int dx, int dz, int dy) {
        // Keeps a ring between radius 4.6 and 5.6 in the wall plane. The stairs face outward, and
        // the lower half of the ring (dy < 0) uses upside-down stairs.
        int u = Math.abs(dz) == 7 ? dx : dz;
        if (Math.abs(dx) == 7 && Math.abs(dz) == 7) return null;
        double r = Math.hypot(u, dy);
        if (r > 5.6 || r <= 4.6) return null;
        return stair(Blocks.POLISHED_BLACKSTONE_STAIRS,
                Math.abs(dz) == 7 ? (dz > 0 ? Direction.SOUTH : Direction.NORTH)
                        : (dx > 0 ? Direction.EAST : Direction.WEST), dy < 0);
    }

    // ── the TV tower ──────────────────────────────────────────────
    // Four splayed, banded lattice legs over an entrance hall, two glazed
    // decks, a striped mast and a thin antenna on top.
    static void tvTower(ColonyCity.Canvas cv, int mx, int mz) {
        // Covers a 51x51 plan centred on the mast.
        final int W = 25;
        if (!cv.touches(mx - W, mz - W, mx + W, mz + W)) return;
        int y0 = BASE + 1;
        BlockState red = s(Blocks.CONCRETE.orange());
        BlockState white = s(Blocks.CONCRETE.white());
        BlockState brace = s(Blocks.DYED_TERRACOTTA.orange());
        BlockState deckGlass = s(Blocks.STAINED_GLASS.lightBlue());
        BlockState deckFrame = s(Blocks.CONCRETE.white());
        // The legs climb 116 blocks. The spread per height is computed once and reused by every
        // column.
        final int LEGS = 116;
        double[] spread = new double[LEGS + 1];
        for (int t = 0; t <= LEGS; t++) spread[t] = legSpread(t, LEGS);
        for (int x = Math.max(mx - W, cv.minX); x <= Math.min(mx + W, cv.maxX); x++)
            for (int z = Math.max(mz - W, cv.minZ); z <= Math.min(mz + W, cv.maxZ); z++) {
                int dx = x - mx, dz = z - mz;
                int ax = Math.abs(dx), az = Math.abs(dz), m = Math.max(ax, az);
                // the legs: banded corners with ring beams and diagonal bracing
                for (int t = 1; t <= LEGS; t++) {
                    double h = spread[t];
                    int hi = (int) Math.round(h);
                    // The lattice alternates red and white every 14 blocks.
                    BlockState band = (t / 14) % 2 == 0 ? red : white;
                    BlockState b = null;
                    // Each leg is a 3x3 column at distance h along both axes, so the four legs sit
                    // at the corners.
                    if (Math.abs(ax - h) <= 1 && Math.abs(az - h) <= 1) b = band;
                    else if (t % 14 == 0 && m == hi && Math.min(ax, az) <= hi) b = band; // ring beams
                    else if (m == hi && Math.min(ax, az) < hi) { // diagonal bracing between rings
                        // Within each 14-block band, the brace's position along a face slides from
                        // the corner at h to the middle and back, forming a V per band. The
                        // tolerance of max(0.5, h/14) keeps it connected where it moves fast.
                        // Braces in red bands use terracotta.
                        double f = (t % 14) / 14.0;
                        double at = h * Math.abs(1 - 2 * f);
                        if (Math.abs(Math.min(ax, az) - at) <= Math.max(0.5, h / 14)) b = band == red ? brace : band;
                    }
                    if (b != null) cv.set(x, y0 + t, z, b);
                }
                // The hall has walls 30 blocks wide at m = 15, with a floor and ceiling.
                if (m <= 15) for (int t = 0; t <= 13; t++) {  // the entrance hall
                    BlockState b = null;
                    // The hall wall is white at rows 0 and 13 and every 4 rows, with light gray
                    // piers where ax + az is a multiple of 3. Rows 9 and up are tinted glass; the
                    // rest is clear glass.
                    if (m == 15) b = t == 0 || t == 13 || t % 4 == 0
                            ? white
                            : (ax + az) % 3 == 0 ? s(Blocks.CONCRETE.lightGray())
                            : t >= 9 ? s(Blocks.STAINED_GLASS.lightBlue()) : s(Blocks.GLASS);
                    else if (t == 0 || t == 13) b = t == 0 ? s(Blocks.POLISHED_DIORITE)
                            : s(Blocks.CONCRETE.lightGray());
                    // doorways on the axes
                    if (m == 15 && (ax <= 1 || az <= 1) && t >= 1 && t <= 3) b = null;
                    if (b != null) cv.set(x, y0 + t, z, b);
                }
                // The lower deck, 9 tall, is at height 60 with half-width 11. The upper deck, 6
                // tall, is at 98 with half-width 6.
                deck(cv, x, z, m, ax, az, y0 + 60, 11, deckGlass, deckFrame);  // lower deck
                deck(cv, x, z, m, ax, az, y0 + 98, 6, deckGlass, deckFrame);   // upper deck
                // A 3x3 mast runs from the top of the legs to height 156 in 8-block stripes.
                if (m <= 1) for (int t = LEGS; t <= 156; t++) // the mast
                    cv.set(x, y0 + t, z, t / 8 % 2 == 0 ? red : white);
                if (dx == 0 && dz == 0) {
                    // The antenna runs from 157 to 182 in 6-block stripes, then iron bars from 183
                    // to 188 and a rod at 189.
                    int top = LEGS + 40;
                    for (int t = LEGS + 41; t <= top + 26; t++) // the antenna
                        cv.set(x, y0 + t, z, t / 6 % 2 == 0 ? red : white);
                    fill(cv, x, y0 + top + 27, z, x, y0 + top + 32, z, s(Blocks.IRON_BARS));
                    cv.set(x, y0 + top + 33, z, s(Blocks.LIGHTNING_ROD.waxed().unaffected()));
                }
            }
    }

    /** A leg's half-extent at height t, curving in toward the top. */
    static double legSpread(int t, int legs) {
        double f = 1 - Math.min(1.0, (double) t / legs);
        return 2 + 21 * Math.pow(f, 1.7);
    }

    private static void deck(ColonyCity.Canvas cv, int x, int z, int m, int ax, int az,
                             int y, int half, BlockState glass, BlockState frame) {
        // The deck covers m up to half+1; the extra ring is a top-slab lip at floor level.
        if (m > half + 1) return;
        // Decks with half ≥ 10 are 9 tall with a band and mid floor at row 5; smaller decks are 6
        // tall.
        boolean big = half >= 10;
        int hgt = big ? 9 : 6;
        for (int t = 0; t <= hgt; t++) {
            BlockState b = null;
            if (t == 0) b = m == half + 1 ? slab(Blocks.SMOOTH_QUARTZ_SLAB, SlabType.TOP) : frame;
            else if (t == hgt) b = m <= half ? frame : null;
            else if (m == half) b = ax == half && az == half ? frame
                    : big && t == 5 ? frame : (ax + az) % 4 == 0 ? frame : glass;
            else if (big && t == 5 && m < half) b = s(Blocks.POLISHED_DIORITE); // mid floor
            if (b != null) cv.set(x, y + t, z, b);
        }
    }

    // ── construction site ─────────────────────────────────────────
    static void site(ColonyCity.Canvas cv, int cx, int cz) {
        int ox = cx * CELL, oz = cz * CELL, y0 = BASE + 1;
        // The construction site uses its own salt. The crane then continues drawing from the same
        // Random, so its choices depend on these earlier draws.
        Random r = new Random(ColonyCity.cellSeed(cv.seed, cx, cz) ^ 0x517eL);
        // The frame has 8–21 storeys, and the top two have columns but no decks yet.
        int storeys = 8 + r.nextInt(14), done = storeys - 2; // decks cast so far
        // The frame spans plot offsets 20–52, with columns every 8 blocks at 20, 28, 36, 44 and
        // 52.
        int f0 = 20, f1 = 52; // frame footprint inside the plot
        BlockState col = s(Blocks.CONCRETE.lightGray());
        BlockState deck = s(Blocks.SMOOTH_STONE);
        BlockState rebar = s(Blocks.IRON_BARS);
        BlockState scaffold = s(Blocks.BAMBOO_FENCE);
        for (int u = 13; u <= 66; u++)
            for (int v = 13; v <= 66; v++) {
                int x = ox + u, z = oz + v;
                if (!cv.in(x, z)) continue;
                boolean fence = u == 13 || u == 66 || v == 13 || v == 66;
                // The hoarding runs around offsets 13–66 and is 3 high, with a white post every
                // sixth cell. A 9-wide gate is left open on the north edge.
                if (fence && !(v == 13 && u >= 36 && u <= 44)) { // hoarding, gate on the north side
                    cv.set(x, y0 + 1, z, s(Blocks.CONCRETE.white()));
                    cv.set(x, y0 + 2, z, s(Blocks.CONCRETE.white()));
                    cv.set(x, y0 + 3, z, (u + v) % 6 == 0 ? s(Blocks.CONCRETE.white())
                            : s(Blocks.CONCRETE.blue()));
                    continue;
                }
                boolean inFrame = u >= f0 && u <= f1 && v >= f0 && v <= f1;
                if (inFrame) {
                    boolean pillar = (u - f0) % 8 == 0 && (v - f0) % 8 == 0;
                    boolean edge = u == f0 || u == f1 || v == f0 || v == f1;
                    // Decks are cast up to storey done. Columns 3 high stand on every storey below
                    // the top, and the top storey shows 2 rows of rebar.
                    for (int k = 0; k <= storeys; k++) {
                        int y = y0 + k * STOREY;
                        if (k <= done) cv.set(x, y, z, deck);
                        if (k < storeys && pillar) for (int t = 1; t <= 3; t++) cv.set(x, y + t, z, col);
                        if (k == storeys && pillar) for (int t = 1; t <= 2; t++) cv.set(x, y + t, z, rebar);
                        // Cast decks above the ground get an iron-bar guard along the frame edge.
                        if (k <= done && edge && k > 0 && !pillar) cv.set(x, y + 1, z, s(Blocks.IRON_BARS));
                    }
                }
                // scaffolding on the west and south flanks
                boolean sc = (u == f0 - 1 && v >= f0 && v <= f1)
                        || (v == f1 + 1 && u >= f0 && u <= f1);
                if (sc && (u + v) % 2 == 0) fill(cv, x, y0 + 1, z, x, y0 + done * STOREY + 1, z, scaffold);
            }
        // site office
        fill(cv, ox + 56, y0 + 1, oz + 16, ox + 64, y0 + 6, oz + 22, s(Blocks.CONCRETE.white()));
        fill(cv, ox + 57, y0 + 2, oz + 16, ox + 63, y0 + 2, oz + 16, s(Blocks.GLASS));
        fill(cv, ox + 57, y0 + 5, oz + 16, ox + 63, y0 + 5, oz + 16, s(Blocks.GLASS));
        fill(cv, ox + 56, y0 + 7, oz + 16, ox + 64, y0 + 7, oz + 22, slab(Blocks.CONCRETE_SLAB.blue(), SlabType.BOTTOM));
        // material stacks on pallets
        for (int i = 0; i < 4; i++) {
            int x = ox + 16 + i * 4, z = oz + 58;
            fill(cv, x, y0 + 1, z, x + 2, y0 + 1, z + 2, slab(Blocks.SPRUCE_SLAB, SlabType.BOTTOM));
            fill(cv, x, y0 + 2, z, x + 2, y0 + 2 + (i % 2), z + 1,
                    i % 2 == 0 ? s(Blocks.STONE_BRICKS) : s(Blocks.SPRUCE_PLANKS));
        }
        // the tower crane, standing above the frame
        crane(cv, ox + 59, oz + 36, y0 + storeys * STOREY + 18, r);
    }

    /** A tower crane: lattice mast, jib, counter-jib with weights, cab and
     *  a hanging load at a random point on the jib. */
    static void crane(ColonyCity.Canvas cv, int mx, int mz, int top, Random r) {
        int y0 = BASE + 1;
        BlockState yel = s(Blocks.CONCRETE.yellow());
        BlockState bars = s(Blocks.IRON_BARS);
        // The 3x3 mast is hollow. Its corners are solid, and the side members appear every third
        // block, with x-sides and z-sides offset by one to form a lattice.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                boolean corner = dx != 0 && dz != 0;
                if (dx == 0 && dz == 0) continue; // the mast is hollow
                for (int y = y0 + 1; y <= top; y++) {
                    if (corner) cv.set(mx + dx, y, mz + dz, yel);
                    else if (Math.floorMod(y + (dx != 0 ? 0 : 1), 3) == 0) cv.set(mx + dx, y, mz + dz, yel);
                }
            }
        fill(cv, mx - 2, y0, mz - 2, mx + 2, y0, mz + 2, s(Blocks.CONCRETE.gray())); // foot
        fill(cv, mx - 1, top + 1, mz - 1, mx + 1, top + 1, mz + 1, yel); // turntable
        Direction d = new Direction[]{Direction.WEST, Direction.NORTH, Direction.SOUTH}[r.nextInt(3)];
        // (px, pz) is the jib direction turned 90°, used to offset the cab and the side chords.
        int ux = d.getStepX(), uz = d.getStepZ(), px = -uz, pz = ux;
        final int L = 34, C = 12;
        // The cab is a 2x2, two-high block set 2 blocks to one side of the mast, with glass on the
        // upper row of its forward half.
        for (int a = 0; a <= 1; a++) for (int c = 0; c <= 1; c++)
            for (int y = top + 2; y <= top + 3; y++) { // operator cab
                int x = mx + px * 2 + ux * a + px * c, z = mz + pz * 2 + uz * a + pz * c;
                cv.set(x, y, z, a == 1 && y == top + 3 ? s(Blocks.GLASS) : s(Blocks.CONCRETE.white()));
            }
        // Both jibs carry side chords at top+2. The jib ahead adds a top chord at top+4 and bars
        // every 2 blocks. The counter-jib gets a gray deck, and its last four positions carry 3x3
        // ballast blocks.
        for (int a = -C; a <= L; a++) { // jib ahead, counter-jib behind
            if (a == 0) continue;
            int bx = mx + ux * a, bz = mz + uz * a;
            cv.set(bx + px, top + 2, bz + pz, yel);
            cv.set(bx - px, top + 2, bz - pz, yel);
            if (a > 0) {
                cv.set(bx, top + 4, bz, yel);
                if (Math.floorMod(a, 2) == 0) cv.set(bx, top + 3, bz, bars);
            } else {
                cv.set(bx, top + 2, bz, s(Blocks.CONCRETE.gray()));
                if (a <= -C + 3) fill(cv, bx - px, top - 1, bz - pz, bx + px, top + 1, bz + pz, s(Blocks.CONCRETE.gray()));
            }
        }
        cv.set(mx + ux * L, top + 3, mz + uz * L, yel); // jib tip
        // The trolley sits 12–29 blocks out and the hook hangs 10–23 blocks below the jib.
        int ta = 12 + r.nextInt(18), drop = 10 + r.nextInt(14); // trolley position and hook drop
        int tx = mx + ux * ta, tz = mz + uz * ta;
        cv.set(tx, top + 1, tz, s(Blocks.CONCRETE.gray()));
        fill(cv, tx, top - drop, tz, tx, top, tz, s(Blocks.IRON_CHAIN));
        cv.set(tx, top - drop - 1, tz, s(Blocks.IRON_BLOCK)); // hook block
        // The brick pallet is only hung when its lowest layer is more than 4 blocks above ground
        // level.
        if (top - drop - 3 > y0 + 4) { // a pallet of bricks on the hook, if it clears the ground
            fill(cv, tx - 1, top - drop - 3, tz - 1, tx + 1, top - drop - 3, tz + 1, slab(Blocks.SPRUCE_SLAB, SlabType.TOP));
            fill(cv, tx - 1, top - drop - 2, tz - 1, tx + 1, top - drop - 2, tz + 1, s(Blocks.BRICKS));
        }
    }

    // ── the stadium ───────────────────────────────────────────────
    static void stadium(ColonyCity.Canvas cv, int cx, int cz) {
        ColonyAreas.Area a = ColonyAreas.areaOf(cv.seed, cx, cz);
        // A big stadium fills the 2x2 block of cells starting at the area's stadium cell;
        // Integer.MIN_VALUE marks an area without one.
        boolean big = a != null && a.stadiumI != Integer.MIN_VALUE
                && cx >= a.stadiumI && cx <= a.stadiumI + 1 && cz >= a.stadiumJ && cz <= a.stadiumJ + 1;
        double mx, mz, ex, ez;
        boolean alongX;
        int H;
        if (big) { // the whole 2x2 block of cells, long axis random
            // The big stadium is centred on the corner the four cells share, and its parameters
            // come from the area hash rather than the cell, so each of the four cells computes the
            // same bowl.
            mx = (a.stadiumI + 1) * CELL; mz = (a.stadiumJ + 1) * CELL;
            alongX = ColonyAreas.hash(cv.seed, a.stadiumI, a.stadiumJ, 0x57ad) % 2 == 0;
            ex = 64; ez = 54; H = 22;
        } else {
            mx = cx * CELL + CELL / 2.0; mz = cz * CELL + CELL / 2.0;
            alongX = true; ex = 27; ez = 24; H = 11;
        }
        // The radii are swapped when the pitch runs along z, so bowl always receives the x radius
        // first.
        bowl(cv, mx, mz, alongX ? ex : ez, alongX ? ez : ex, H, alongX, big);
    }

    /** The bowl: a pitch in the middle, tiered seating around it, an outer
     *  wall with gates on the axes and four floodlight masts. */
    static void bowl(ColonyCity.Canvas cv, double mx, double mz, double ex, double ez,
                     int H, boolean alongX, boolean big) {
        int y0 = BASE + 1;
        // The bounding box adds 4 blocks beyond the ellipse for the apron.
        int bx0 = (int) Math.floor(mx - ex - 4), bx1 = (int) Math.ceil(mx + ex + 4);
        int bz0 = (int) Math.floor(mz - ez - 4), bz1 = (int) Math.ceil(mz + ez + 4);
        if (!cv.touches(bx0, bz0, bx1, bz1)) return;
        // q is the normalised elliptical radius: below 0.60 is pitch, up to 0.95 terraces, up to
        // 1.0 the outer wall, and beyond that the apron.
        double qIn = 0.60, qOut = 0.95;
        // The pitch is 42% of the long radius by 38% of the short, snapped to n + 0.5. For
        // example, a big stadium gives 26.5 by 20.5.
        double pa = Math.floor((alongX ? ex : ez) * 0.42) + 0.5; // pitch half-length
        double pb = Math.floor((alongX ? ez : ex) * 0.38) + 0.5;
        BlockState seatA = s(Blocks.CONCRETE_STAIRS.blue());
        BlockState seatB = s(Blocks.CONCRETE_STAIRS.white());
        for (int x = Math.max(bx0, cv.minX); x <= Math.min(bx1, cv.maxX); x++)
            for (int z = Math.max(bz0, cv.minZ); z <= Math.min(bz1, cv.maxZ); z++) {
                double dx = x + 0.5 - mx, dz = z + 0.5 - mz;
                double q = Math.sqrt(dx * dx / (ex * ex) + dz * dz / (ez * ez));
                double la = alongX ? dx : dz, lb = alongX ? dz : dx; // along / across the pitch
                // The angle is measured in the normalised ellipse, so sectors and ribs are evenly
                // spaced around the rim.
                double ang = Math.atan2(dz / ez, dx / ex); // -PI..PI, around the rim
                // ── the pitch and goals
                if (q < qIn) { cv.set(x, y0, z, pitch(la, lb, pa, pb, q, qIn, big)); goal(cv, x, z, la, lb, pa, y0); continue; }
                // ── terraces + seating ─────────────────────────────
                if (q <= qOut) {
                    // Terraces rise from 1 block at the pitch edge to H+1 at the wall. For
                    // example, with H = 11 and q = 0.775, (0.175/0.35)·11 = 5.5, giving ht = 6.
                    int ht = 1 + (int) Math.floor((q - qIn) / (qOut - qIn) * H);
                    // The rim is split into 16 sectors (8 on a small stadium). Aisles fall where
                    // the fractional sector position is within 0.04 (0.06) of a boundary.
                    int sector = (int) Math.floor((ang + Math.PI) / (Math.PI * 2) * (big ? 16 : 8));
                    boolean aisle = Math.abs((ang + Math.PI) / (Math.PI * 2) * (big ? 16 : 8)
                            - Math.round((ang + Math.PI) / (Math.PI * 2) * (big ? 16 : 8))) < (big ? 0.04 : 0.06);
                    // Within 2.5 blocks of either axis, rows 1–4 of the risers are left out to
                    // form an access tunnel, and seats appear there only above height 5.
                    boolean tunnel = Math.abs(la) < 2.5 || Math.abs(lb) < 2.5;
                    for (int y = y0; y <= y0 + ht - 1; y++)
                        if (!tunnel || y == y0 || y > y0 + 4)
                            cv.set(x, y, z, s(Blocks.CONCRETE.lightGray())); // risers
                    // toward follows the larger component of the ellipse's inward normal. The
                    // seat's FACING is set to its opposite, the outward direction.
                    Direction toward = Math.abs(dx / (ex * ex)) > Math.abs(dz / (ez * ez))
                            ? (dx > 0 ? Direction.WEST : Direction.EAST) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
                    BlockState seat = aisle
                            ? slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM)
                            : (sector % 4 == 1 ? seatB : seatA).setValue(StairBlock.FACING, toward.getOpposite());
                    if (!tunnel || ht > 5) cv.set(x, y0 + ht, z, seat);
                    // ── roofs over the long sides, light masts at the ends
                    double across = Math.abs(alongX ? Math.sin(ang) : Math.cos(ang));
                    boolean longSide = across > 0.55; // this arc point faces the pitch's long side
                    if (longSide && q > 0.76)
                        cv.set(x, y0 + H + 6, z, q > 0.9 ? s(Blocks.CONCRETE.white())
                                : slab(Blocks.SMOOTH_QUARTZ_SLAB, SlabType.TOP));
                    // The end light columns use black concrete, with a lantern on every third row
                    // where a hash also allows it.
                    if (across < 0.12 && q > 0.86) { // light masts
                        for (int y = y0 + ht + 2; y <= y0 + H + 6; y++)
                            cv.set(x, y, z, (y - y0) % 3 == 0 && ColonyAreas.hash(cv.seed, x, z, y) % 3 == 0
                                    ? s(Blocks.SEA_LANTERN) : s(Blocks.CONCRETE.black()));
                    }
                    continue;
                }
                // ── the bowl's outer wall ──────────────────────────
                if (q <= 1.0) {
                    // The wall has vertical ribs at 64 (or 32) evenly spaced angles, each about
                    // 0.2 of a segment wide.
                    int segs = big ? 64 : 32;
                    boolean rib = Math.abs((ang + Math.PI) / (Math.PI * 2) * segs
                            - Math.round((ang + Math.PI) / (Math.PI * 2) * segs)) < 0.2;
                    boolean gate = Math.abs(la) < 2.5 || Math.abs(lb) < 2.5;
                    for (int t = 0; t <= H + 5; t++) {
                        BlockState b = rib ? s(Blocks.CONCRETE.lightGray())
                                : t == H / 2 || t == H / 2 + 1 ? s(Blocks.STAINED_GLASS.lightBlue())
                                : s(Blocks.CONCRETE.white());
                        // Gates on the axes are cut 4 high with explicit air and capped with a
                        // blue lintel.
                        if (gate && t >= 1 && t <= 5)
                            b = t == 5 ? s(Blocks.CONCRETE.blue()) : s(Blocks.AIR);
                        cv.set(x, y0 + t, z, t == 0 ? s(Blocks.POLISHED_ANDESITE) : b);
                    }
                    boolean longSide2 = Math.abs(alongX ? Math.sin(ang) : Math.cos(ang)) > 0.55;
                    // The wall cap is solid on the long sides, level with the roof canopy, and a
                    // slab at the ends.
                    cv.set(x, y0 + H + 6, z, longSide2 ? s(Blocks.CONCRETE.white())
                            : slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM));
                    continue;
                }
                // The apron is tiled in roughly 3x3 patches chosen by hash.
                cv.set(x, y0, z, ColonyAreas.hash(cv.seed, x / 3, z / 3, 0x51a) % 3 == 0
                        ? s(Blocks.POLISHED_ANDESITE) : s(Blocks.SMOOTH_STONE));
            }
        // four flood-light towers out in the corners
        for (int i = 0; i < 4; i++) {
            // The four masts stand on the diagonals, 2.5 blocks outside the ellipse on each axis.
            double a = Math.PI / 4 + i * Math.PI / 2;
            int fx = (int) Math.floor(mx + Math.cos(a) * (ex + 2.5));
            int fz = (int) Math.floor(mz + Math.sin(a) * (ez + 2.5));
            if (!cv.touches(fx - 3, fz - 3, fx + 3, fz + 3)) continue;
            int top = y0 + H + (big ? 26 : 16);
            fill(cv, fx, y0, fz, fx, top, fz, s(Blocks.CONCRETE.lightGray()));
            // The lamps are hung on the side facing the centre, judged only along z.
            int sz = mz > fz ? 1 : -1; // lamps on the side facing the field
            for (int u = -2; u <= 2; u++)
                for (int t = 0; t <= 2; t++) {
                    cv.set(fx + u, top + t, fz + sz, s(Blocks.SEA_LANTERN));
                    cv.set(fx + u, top + t, fz, s(Blocks.IRON_BARS));
                }
            fill(cv, fx - 3, top + 3, fz, fx + 3, top + 3, fz + sz, s(Blocks.CONCRETE.gray()));
        }
    }

    // pitch line-work, in field-local (la = along the pitch, lb = across)
    private static BlockState pitch(double la, double lb, double pa, double pb,
                                    double q, double qIn, boolean big) {
        double al = Math.abs(la), bl = Math.abs(lb);
        // Outside the pitch rectangle, the ring next to the terraces becomes a red running track
        // and the rest stays grass.
        if (al > pa + 0.1 || bl > pb + 0.1) return q > qIn - 0.1
                ? s(Blocks.DYED_TERRACOTTA.red()) : s(Blocks.GRASS_BLOCK); // running track
        BlockState line = s(Blocks.CONCRETE.white());
        // The boundary lines sit within 0.1 of the pitch edge, and the halfway line covers |la| <
        // 0.6.
        if (al > pa - 0.1 || bl > pb - 0.1 || al < 0.6) return line; // boundary + halfway line
        double r = Math.hypot(la, lb);
        double cr = big ? 8 : 4;
        if (Math.abs(r - cr) < 0.55) return line; // centre circle
        double box = big ? 12 : 5, boxW = big ? 14 : 7; // the penalty box each end
        // The penalty box is drawn at each end: 12 (or 5) deep and 14 (or 7) half-wide. Lines go
        // on its inner edge and its sides.
        if (al > pa - box - 0.1 && bl < boxW + 0.1 && (al < pa - box + 0.1 || bl > boxW - 0.1)) return line;
        // Mown stripes 6 (or 3) blocks long alternate grass and moss along the pitch.
        return Math.floorMod((int) Math.floor(la / (big ? 6 : 3)), 2) == 0
                ? s(Blocks.GRASS_BLOCK) : s(Blocks.MOSS_BLOCK); // mown stripes
    }

    // the goals: twin posts + crossbar, netting behind
    private static void goal(ColonyCity.Canvas cv, int x, int z, double la, double lb,
                             double pa, int y0) {
        double al = Math.abs(la), bl = Math.abs(lb);
        // Acts only within 3.6 of the pitch's long axis, from the goal line to 2.1 behind it.
        if (bl > 3.6 || al < pa - 0.1 || al > pa + 2.1) return;
        boolean onLine = al < pa + 0.1; // the goal mouth
        for (int t = 1; t <= 3; t++) {
            // On the goal line, posts stand at the mouth edges and a crossbar at row 3. Behind it,
            // cobwebs fill the sides, top and back wall.
            if (onLine) {
                if (bl > 3.4 || t == 3) cv.set(x, y0 + t, z, s(Blocks.SMOOTH_QUARTZ));
            } else if (bl > 3.4 || t == 3 || al > pa + 1.9)
                cv.set(x, y0 + t, z, s(Blocks.COBWEB)); // netting: sides, top and back
        }
    }

    // ── the railway station ───────────────────────────────────────
    static void station(ColonyCity.Canvas cv, int ox, int oz) {
        int y0 = BASE + 1;
        // four tracks running east-west between platforms
        int[] rails = {37, 43, 47, 53};
        for (int u = 13; u <= 66; u++)
            for (int v = 33; v <= 58; v++) {
                int x = ox + u, z = oz + v;
                if (!cv.in(x, z)) continue;
                boolean track = false;
                for (int rv : rails) if (Math.abs(v - rv) <= 1) track = true;
                if (track) {
                    cv.set(x, y0, z, s(Blocks.GRAVEL)); // ballast bed
                    // Rails run east–west, with red buffer blocks at both ends of each track.
                    for (int rv : rails) if (v == rv) cv.set(x, y0 + 1, z,
                            u == 13 || u == 66 ? s(Blocks.CONCRETE.red()) // buffer stops
                                    : Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE, RailShape.EAST_WEST));
                } else {
                    // Platform cells two blocks from a rail centre get a yellow edge line.
                    boolean edgeLine = false;
                    for (int rv : rails) if (Math.abs(v - rv) == 2) edgeLine = true;
                    cv.set(x, y0, z, s(Blocks.STONE));
                    cv.set(x, y0 + 1, z, edgeLine ? s(Blocks.CONCRETE.yellow()) : s(Blocks.SMOOTH_STONE));
                    // Columns stand every 8 blocks on four centre lines and lanterns every 12. The
                    // two patterns never share a position (u ≡ 4 mod 8 and u ≡ 6 mod 12 cannot
                    // both hold), so no lantern replaces a column.
                    boolean mid = !edgeLine && (v == 34 || v == 40 || v == 50 || v == 57); // platform centre lines
                    if (mid && u % 8 == 4) fill(cv, x, y0 + 2, z, x, y0 + 6, z, s(Blocks.ANDESITE_WALL)); // columns
                    // The canopy slab at height 7 covers the platforms, but not the tracks.
                    if (u >= 14 && u <= 65) cv.set(x, y0 + 7, z, slab(Blocks.SMOOTH_STONE_SLAB, SlabType.TOP));
                    if (mid && u % 12 == 6) cv.set(x, y0 + 6, z, s(Blocks.SEA_LANTERN));
                }
            }
        // a train standing on the middle track
        int tz = oz + 43;
        for (int u = 16; u <= 63; u++) {
            int x = ox + u;
            if (!cv.in(x, tz)) continue;
            // end is the distance to the nearer end. At end 0 only the centre column is drawn, and
            // at end 1 the roof is a slab, which tapers the nose.
            int end = Math.min(u - 16, 63 - u); // distance from the nearer end
            for (int w = -1; w <= 1; w++) {
                int z = tz + w;
                if (end == 0 && w != 0) continue;
                // Couplings fall at offsets 31 and 47, splitting the train into three 16-block
                // cars.
                boolean gap = (u - 16) % 16 == 15; // coupling between cars
                cv.set(x, y0 + 2, z, s(Blocks.CONCRETE.white()));
                if (end >= 1) cv.set(x, y0 + 3, z, gap ? s(Blocks.CONCRETE.gray())
                        : w == 0 ? s(Blocks.CONCRETE.white())
                        : (u % 3 == 0 ? s(Blocks.CONCRETE.white()) : s(Blocks.STAINED_GLASS.blue())));
                if (end >= 2) cv.set(x, y0 + 4, z, s(Blocks.CONCRETE.green()));
                else if (end == 1) cv.set(x, y0 + 4, z, slab(Blocks.CONCRETE_SLAB.green(), SlabType.BOTTOM));
            }
        }
    }

    // ── the pagoda ────────────────────────────────────────────────
    // Five storeys with flared tiled eaves over a stone plinth, topped by
    // a copper finial.
    static void pagoda(ColonyCity.Canvas cv, int mx, int mz) {
        if (!cv.touches(mx - 11, mz - 11, mx + 11, mz + 11)) return;
        int y0 = BASE + 1;
        BlockState post = s(Blocks.CONCRETE.red());
        BlockState wall = s(Blocks.CONCRETE.white());
        BlockState beam = s(Blocks.DARK_OAK_PLANKS);
        for (int x = Math.max(mx - 11, cv.minX); x <= Math.min(mx + 11, cv.maxX); x++)
            for (int z = Math.max(mz - 11, cv.minZ); z <= Math.min(mz + 11, cv.maxZ); z++) {
                // m is the Chebyshev distance from the centre, which picks the wall ring of each
                // storey.
                int dx = x - mx, dz = z - mz, ax = Math.abs(dx), az = Math.abs(dz), m = Math.max(ax, az);
                // The plinth is 17x17 and 2 blocks tall.
                if (m <= 8) fill(cv, x, y0, z, x, y0 + 1, z, // stone plinth
                        m == 8 ? s(Blocks.STONE_BRICKS) : s(Blocks.POLISHED_ANDESITE));
                int y = y0 + 2;
                // The five storeys have half-widths 5, 5, 4, 4 and 3. Each is 7 blocks tall: walls
                // at rows 0–3, then a roof up to row 6. Each eave reaches 4 blocks beyond its
                // body.
                final int[] bodies = {5, 5, 4, 4, 3};
                for (int i = 0; i < 5; i++) {
                    int body = bodies[i], eave = body + 4, roofY = y + 6;
                    if (m == body) for (int t = 0; t < 4; t++) { // storey walls
                        // Corner posts, posts every 3 blocks along each face, a beam on the top
                        // row, and white infill between.
                        BlockState b = ax == body && az == body
                                ? post : Math.min(ax, az) % 3 == 0 && Math.min(ax, az) > 0 ? post
                                : t == 3 ? beam : wall;
                        // On the ground storey, the axes get a 2-high doorway under a beam.
                        if (i == 0 && Math.min(ax, az) == 0 && t <= 2) b = t == 2 ? beam : null; // the door
                        if (b != null) cv.set(x, y + t, z, b);
                    } else if (m < body) cv.set(x, y, z, beam); // floor
                    // The roof core is solid beam from the wall top up to roofY, stopping one
                    // block short at the rim.
                    if (m <= body) fill(cv, x, y + 4, z, x, roofY - (m == body ? 1 : 0), z, beam);
                    if (m >= body && m <= eave) { // the sloped eave
                        // Each ring outward drops half a block: ring eave uses a bottom slab at
                        // y+4, eave-1 a top slab at y+4, eave-2 a bottom slab at y+5, and so on.
                        int halves = eave - m, hy = y + 4 + halves / 2;
                        // At the eave's corners, a full tile block plus a slab turn the corner up.
                        if (ax == az && m == eave) { // upturned corner
                            cv.set(x, hy, z, s(Blocks.DEEPSLATE_TILES));
                            cv.set(x, hy + 1, z, slab(Blocks.DEEPSLATE_TILE_SLAB, SlabType.BOTTOM));
                        } else
                            cv.set(x, hy, z, slab(Blocks.DEEPSLATE_TILE_SLAB,
                                    halves % 2 == 0 ? SlabType.BOTTOM : SlabType.TOP));
                        // A dark oak top slab under the eave edge forms the soffit; the corners
                        // are left out.
                        if (m == eave && ax != az) cv.set(x, hy - 1, z, slab(Blocks.DARK_OAK_SLAB, SlabType.TOP));
                    }
                    y = roofY + 1;
                }
                // After the loop, y is one above the top storey's roof. Copper blocks sit at odd
                // rows below 9 with bars between, topped by a rod at row 12.
                if (dx == 0 && dz == 0) { // copper finial
                    for (int t = 0; t <= 11; t++)
                        cv.set(x, y + t, z, t % 2 == 1 && t < 9
                                ? s(Blocks.CUT_COPPER.waxed().weathered())
                                : s(Blocks.COPPER_BARS.waxed().weathered()));
                    cv.set(x, y + 12, z, s(Blocks.LIGHTNING_ROD.waxed().weathered()));
                }
            }
    }

    // ── container yard ────────────────────────────────────────────
    static void yard(ColonyCity.Canvas cv, int cx, int cz) {
        int ox = cx * CELL, oz = cz * CELL, y0 = BASE + 1;
        Block[][] boxes = { // {body, rib} colour pairs
            {Blocks.CONCRETE.orange(), Blocks.DYED_TERRACOTTA.orange()}, {Blocks.CONCRETE.blue(), Blocks.DYED_TERRACOTTA.blue()},
            {Blocks.CONCRETE.red(), Blocks.DYED_TERRACOTTA.red()}, {Blocks.CONCRETE.green(), Blocks.DYED_TERRACOTTA.green()},
            {Blocks.CONCRETE.white(), Blocks.DYED_TERRACOTTA.white()}, {Blocks.CONCRETE.gray(), Blocks.DYED_TERRACOTTA.gray()},
            {Blocks.CONCRETE.brown(), Blocks.DYED_TERRACOTTA.brown()}, {Blocks.CONCRETE.cyan(), Blocks.DYED_TERRACOTTA.cyan()},
        };
        // two blocks of stacked containers
        for (int row = 0; row < 14; row++) {
            // There are two blocks of 7 rows, spaced 3 apart, starting at z offsets 17 and 44. The
            // 7 bays are spaced 7 apart from x offset 15.
            int v = row < 7 ? 17 + row * 3 : 44 + (row - 7) * 3;
            for (int bay = 0; bay < 7; bay++) {
                int u = 15 + bay * 7;
                // One hash per row and bay sets both the stack height and each level's colour.
                int h = ColonyAreas.hash(cv.seed, cx * 64 + bay, cz * 64 + row, 0xc07);
                int stack = h % 5; // 0-4 containers high
                for (int lvl = 0; lvl < stack; lvl++) {
                    // Each level takes its own 3-bit slice of the hash, shifted 4 + 3·lvl, to pick
                    // one of 8 colour pairs.
                    Block[] c = boxes[(h >>> (4 + lvl * 3)) % boxes.length];
                    for (int a = 0; a < 6; a++) for (int w = 0; w < 2; w++) for (int t = 0; t < 2; t++) {
                        int x = ox + u + a, z = oz + v + w, y = y0 + 1 + lvl * 2 + t;
                        // ribbed sides down the length
                        cv.set(x, y, z, a != 0 && a != 5 && a % 2 != 0 ? s(c[1]) : s(c[0]));
                    }
                }
            }
        }
        // a gantry crane spanning the yard
        int gu = 22 + ColonyAreas.hash(cv.seed, cx, cz, 0x6a7) % 30;
        int top = y0 + 16;
        BlockState paint = ColonyAreas.hash(cv.seed, cx, cz, 0x6a8) % 2 == 0
                ? s(Blocks.CONCRETE.blue()) : s(Blocks.CONCRETE.red());
        // The four legs stand at z offsets 15 and 64, each with a gray foot pointing into the
        // span.
        for (int du = 0; du <= 8; du += 8) for (int v : new int[]{15, 64}) { // the four legs
            int x = ox + gu + du, z = oz + v;
            fill(cv, x, y0 + 1, z, x, top, z, paint);
            fill(cv, x, y0 + 1, z, x + (du == 0 ? 1 : -1), y0 + 1, z, s(Blocks.CONCRETE.gray()));
        }
        // The top frame sits at top+1, with the trolley rail at top+2 on every other block down
        // the centre line.
        for (int v = 14; v <= 65; v++) for (int du = 0; du <= 8; du++) { // the top frame
            int x = ox + gu + du, z = oz + v;
            if (du == 0 || du == 8) cv.set(x, top + 1, z, paint); // side girders
            else if (v == 14 || v == 65) cv.set(x, top + 1, z, paint); // end girders
            else if (du == 4 && v % 2 == 0) cv.set(x, top + 2, z, s(Blocks.IRON_BARS)); // trolley rail
        }
        // Under each end girder, 3-high bracing alternates paint and bars.
        for (int u = 0; u <= 8; u++) for (int v : new int[]{14, 65}) // bracing under the end girders
            fill(cv, ox + gu + u, top - 2, oz + v, ox + gu + u, top, oz + v, u % 2 == 0 ? paint : s(Blocks.IRON_BARS));
        // trolley cab with the spreader hanging below
        int tv = 20 + ColonyAreas.hash(cv.seed, cx, cz, 0x6a9) % 40;
        fill(cv, ox + gu + 2, top + 2, oz + tv, ox + gu + 6, top + 3, oz + tv + 2, s(Blocks.CONCRETE.white()));
        cv.set(ox + gu + 6, top + 3, oz + tv + 1, s(Blocks.GLASS));
        fill(cv, ox + gu + 4, top - 6, oz + tv + 1, ox + gu + 4, top + 1, oz + tv + 1, s(Blocks.IRON_CHAIN));
        fill(cv, ox + gu + 1, top - 7, oz + tv + 1, ox + gu + 7, top - 7, oz + tv + 1, s(Blocks.CONCRETE.yellow()));
        // the crane's ground rails
        for (int u = 14; u <= 65; u++) for (int v : new int[]{15, 64})
            cv.set(ox + u, y0, oz + v, s(Blocks.IRON_BLOCK));
    }

    // ── factory ───────────────────────────────────────────────────
    static void factory(ColonyCity.Canvas cv, int cx, int cz) {
        // The hall spans x offsets 15–58 and z offsets 16–40, with eaves 10 blocks up.
        int ox = cx * CELL, oz = cz * CELL, y0 = BASE + 1;
        int h = 10; // eaves height
        BlockState wall = s(Blocks.CONCRETE.lightGray());
        BlockState rib = s(Blocks.DYED_TERRACOTTA.lightGray());
        BlockState roof = s(Blocks.CONCRETE.gray());
        for (int u = 15; u <= 58; u++)
            for (int v = 16; v <= 40; v++) {
                int x = ox + u, z = oz + v;
                if (!cv.in(x, z)) continue;
                boolean edge = u == 15 || u == 58 || v == 16 || v == 40;
                cv.set(x, y0, z, s(Blocks.SMOOTH_STONE)); // hall floor
                if (edge) {
                    for (int t = 1; t < h; t++) {
                        // Full-height ribs wherever u + v is a multiple of 4, a clerestory of
                        // panes at rows 6–7, and plain wall elsewhere.
                        BlockState b = (u + v) % 4 == 0 ? rib
                                : t >= 6 && t <= 7 ? s(Blocks.STAINED_GLASS_PANE.gray()) : wall;
                        // The north wall gets a 6-wide loading door of bars up to row 5 under a
                        // yellow lintel.
                        if (v == 16 && u >= 34 && u <= 39) b = t <= 6 ? (t == 6 ? s(Blocks.CONCRETE.yellow()) : s(Blocks.IRON_BARS)) : b;
                        cv.set(x, y0 + t, z, b);
                    }
                }
                // sawtooth roof
                int p = Math.floorMod(u - 15, 6), ry = y0 + h;
                if (p <= 3) {
                    cv.set(x, ry + p, z, edge && (v == 16 || v == 40) ? wall
                            : stair(Blocks.POLISHED_ANDESITE_STAIRS, Direction.EAST, false));
                    // On the gable walls, the space under the slope is filled with wall.
                    for (int t = 0; t < p; t++) if (v == 16 || v == 40) cv.set(x, ry + t, z, wall);
                } else if (p == 4) { // the vertical glass of the saw tooth
                    for (int t = 0; t <= 3; t++)
                        cv.set(x, ry + t, z, v == 16 || v == 40 ? wall
                                : t == 3 ? roof : s(Blocks.STAINED_GLASS.lightBlue()));
                } else cv.set(x, ry, z, roof);
            }
        // the chimney: brick base, red and white striped stack
        int chx = ox + 63, chz = oz + 26, chTop = y0 + 72;
        if (cv.touches(chx - 4, chz - 4, chx + 4, chz + 4))
            for (int x = chx - 4; x <= chx + 4; x++) for (int z = chz - 4; z <= chz + 4; z++) {
                double d = Math.hypot(x - chx, z - chz);
                // A brick plinth of radius 3.6 and 5 blocks tall.
                if (d <= 3.6) fill(cv, x, y0, z, x, y0 + 4, z, s(Blocks.BRICKS)); // plinth
                // Only the ring between radius 1.5 and 2.6 gets the stack; the inner part stays an
                // open flue.
                if (d > 2.6) continue;
                if (d < 1.5) continue; // the flue
                // The stack is striped in 7-block bands counted down from the top, so the topmost
                // band is red.
                for (int y = y0 + 5; y <= chTop; y++)
                    cv.set(x, y, z, (chTop - y) / 7 % 2 == 0 ? s(Blocks.CONCRETE.red()) : s(Blocks.CONCRETE.white()));
                if (d > 1.5) { // rim
                    cv.set(x, chTop + 1, z, slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM));
                }
            }
        // The service platform is a separate pass over the ring from 2.6 to 3.7 at height 48, with
        // a rail on its outer part.
        if (cv.touches(chx - 4, chz - 4, chx + 4, chz + 4))
            for (int x = chx - 4; x <= chx + 4; x++) for (int z = chz - 4; z <= chz + 4; z++) {
                double d = Math.hypot(x - chx, z - chz);
                if (d > 2.6 && d <= 3.7) {
                    cv.set(x, y0 + 48, z, slab(Blocks.SMOOTH_STONE_SLAB, SlabType.TOP)); // railed service platform
                    if (d > 3.1) cv.set(x, y0 + 49, z, s(Blocks.IRON_BARS));
                }
            }
        // two storage tanks in the yard
        for (int[] t : new int[][]{{24, 55}, {44, 55}}) tank(cv, ox + t[0], oz + t[1], y0, 6.5, 14);
        // a pipe bridge on the service side
        for (int v = 41; v <= 48; v++) {
            int x = ox + 34, z = oz + v;
            cv.set(x, y0 + 6, z, s(Blocks.IRON_BARS));
            cv.set(x + 1, y0 + 6, z, s(Blocks.IRON_BARS));
            if (v % 4 == 1) fill(cv, x, y0 + 1, z, x, y0 + 5, z, s(Blocks.ANDESITE_WALL));
        }
    }

    /** A storage tank: cylinder walls, quartz dome, a ladder up the side. */
    static void tank(ColonyCity.Canvas cv, int mx, int mz, int y0, double r, int h) {
        // R adds one block of margin around the radius for the scan and the touches test.
        int R = (int) Math.ceil(r) + 1;
        if (!cv.touches(mx - R, mz - R, mx + R, mz + R)) return;
        for (int x = mx - R; x <= mx + R; x++) for (int z = mz - R; z <= mz + R; z++) {
            double d = Math.hypot(x - mx, z - mz);
            if (d > r) continue;
            // The wall is the outermost one-block ring, with a light gray band every 5 rows.
            if (d > r - 1) for (int t = 1; t <= h; t++) // the wall ring
                cv.set(x, y0 + t, z, t % 5 == 0 ? s(Blocks.CONCRETE.lightGray()) : s(Blocks.CONCRETE.white()));
            // the dome, in half-block steps down toward the edge
            int dome = (int) Math.round((1 - d / r) * 3);
            cv.set(x, y0 + h + 1 + dome / 2, z,
                    slab(Blocks.SMOOTH_QUARTZ_SLAB, dome % 2 == 0 ? SlabType.BOTTOM : SlabType.TOP));
            if (dome >= 2) fill(cv, x, y0 + h + 1, z, x, y0 + h + dome / 2, z, s(Blocks.SMOOTH_QUARTZ));
        }
        // the ladder up the east side
        int lx = mx + (int) Math.ceil(r), lz = mz;
        fill(cv, lx, y0 + 1, lz, lx, y0 + h, lz,
                Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.EAST));
    }

    // ── hotel sign (kind = 21) ────────────────────────────────────
    // 5x3 pixel glyphs spelling "HOTEL", top row first.
    private static final String[] FONT_H = {"101", "101", "111", "101", "101"};
    private static final String[] FONT_O = {"111", "101", "101", "101", "111"};
    private static final String[] FONT_T = {"111", "010", "010", "010", "010"};
    private static final String[] FONT_E = {"111", "100", "110", "100", "111"};
    private static final String[] FONT_L = {"100", "100", "100", "100", "111"};

    /**
     * Builds a red panel 22 columns wide and 7 rows tall on posts, 3 above the roof. Columns 1–20
     * hold five letters of 4 columns each: 3 glyph columns and a spacer.
     */
    static void hotelSign(ColonyCity.Canvas cv, ColonyBuildings.Bldg b) {
        String[][] word = {FONT_H, FONT_O, FONT_T, FONT_E, FONT_L};
        final int W = 21;
        int y = b.top() + 3;
        // the sign runs along the front wall
        boolean xs = b.front() == Direction.NORTH || b.front() == Direction.SOUTH;
        int mid = xs ? (b.x0() + b.x1()) / 2 : (b.z0() + b.z1()) / 2;
        // The panel stands two blocks inside the front wall.
        int fixed = switch (b.front()) { // two blocks in from the front wall
            case NORTH -> b.z0() + 2; case SOUTH -> b.z1() - 2;
            case WEST -> b.x0() + 2; default -> b.x1() - 2;
        };
        // The direction is reversed for north and east fronts, so the word reads left to right for
        // someone standing in front of the building.
        int dir = switch (b.front()) { case NORTH, EAST -> -1; default -> 1; };
        BlockState panel = s(Blocks.CONCRETE.red()), ink = s(Blocks.CONCRETE.white());
        for (int i = 0; i <= W; i++) {
            // Column 10 lands on the building's midpoint.
            int a = mid + dir * (i - W / 2);
            int x = xs ? a : fixed, z = xs ? fixed : a;
            for (int t = 0; t <= 6; t++) {
                BlockState st = panel;
                // The guard i >= 1 is needed because (i - 1)/4 truncates to 0 at i = 0 in Java;
                // column 21 fails letter < 5 and stays plain panel.
                int letter = (i - 1) / 4, col = (i - 1) % 4;
                if (i >= 1 && letter < 5 && col < 3 && t >= 1 && t <= 5)
                    if (word[letter][5 - t].charAt(col) == '1') st = ink;
                cv.set(x, y + t, z, st);
            }
            // Every fifth column gets a 2-high iron support from the roof up to the panel.
            if (i % 5 == 0) fill(cv, x, b.top() + 1, z, x, y - 1, z, s(Blocks.IRON_BARS));
        }
    }

    // ── mall parking roof (kind = 22) ─────────────────────────────
    static void mallRoof(ColonyCity.Canvas cv, ColonyBuildings.Bldg b) {
        // Draws at the building's top level, replacing roof blocks; mz is the midline that the
        // skylight and parking are laid out around.
        int y = b.top(), mz = (b.z0() + b.z1()) / 2;
        // a skylight down the spine
        for (int x = b.x0() + 2; x <= b.x1() - 2; x++)
            for (int z = mz - 3; z <= mz + 3; z++)
                cv.set(x, y, z, Math.abs(z - mz) == 3 ? s(Blocks.CONCRETE.white())
                        : s(Blocks.STAINED_GLASS.lightBlue()));
        // parking stall lines
        for (int x = b.x0() + 2; x <= b.x1() - 2; x++)
            for (int z = b.z0() + 3; z <= b.z1() - 3; z++) {
                // The 9-block band around the spine is kept clear. Stall lines run every 4 blocks
                // along x, between 7 and 11 blocks from the spine.
                if (Math.abs(z - mz) <= 4) continue;
                if (Math.floorMod(x - b.x0(), 4) == 0 && Math.abs(z - mz) >= 7 && Math.abs(z - mz) <= 11)
                    cv.set(x, y, z, s(Blocks.CONCRETE.white()));
            }
        // parked cars
        for (int i = 0; i < (b.x1() - b.x0() - 8) / 4; i++)
            for (int side = -1; side <= 1; side += 2) {
                int h = ColonyAreas.hash(cv.seed, b.x0() + i, b.z0() + side, 0xca3);
                // The north car is centred one block further out, so both span 5 blocks inside
                // their stall band.
                if (h % 100 < 45) car(cv, b.x0() + 5 + i * 4, mz + side * 8 - (side < 0 ? 1 : 0), y + 1, h);
            }
    }

    /** A parked car: 2 wide, 5 long, black bumpers and a windowed cabin. */
    static void car(ColonyCity.Canvas cv, int x, int z, int y, int h) {
        Block[] paint = {Blocks.CONCRETE.white(), Blocks.CONCRETE.black(), Blocks.CONCRETE.lightGray(),
                Blocks.CONCRETE.red(), Blocks.CONCRETE.blue()};
        Block[] slabs = {Blocks.CONCRETE_SLAB.white(), Blocks.CONCRETE_SLAB.black(), Blocks.CONCRETE_SLAB.lightGray(),
                Blocks.CONCRETE_SLAB.red(), Blocks.CONCRETE_SLAB.blue()};
        int c = h % paint.length;
        for (int k = 0; k < 5; k++)
            for (int w = 0; w < 2; w++) {
                // The bottom row is black at both ends for bumpers and painted between.
                cv.set(x + w, y, z - 2 + k, k == 0 || k == 4 ? s(Blocks.CONCRETE.black()) : s(paint[c]));
                // The cabin row has slab hood and boot around a glass middle.
                if (k >= 1 && k <= 3) cv.set(x + w, y + 1, z - 2 + k,
                        k == 2 ? s(Blocks.STAINED_GLASS.gray()) : slab(slabs[c], SlabType.BOTTOM));
            }
    }

    // ── rng helper ────────────────────────────────────────────────
    static Random rng(long seed, int cx, int cz, long salt) {
        return new Random(ColonyCity.cellSeed(seed, cx, cz) ^ salt);
    }
}
