/*
 * Builds one 48×48 square of a ruined city during world generation. postProcess narrows the
 * placement box the engine hands it to local bounds. It lays streets, then either a featured scene
 * (rubble heap, plaza or park) or paved lots with the buildings from plan(), then adds street
 * furniture, wrecked cars and rubble, and a few fighters. Layout choices come from the piece's
 * seed, through freshly created RandomSource streams or the position hash, so every pass over the
 * same piece draws the same layout and writes only its own slice. The lx/lz/ly clip fields are
 * shared state set by clip() and read by put, in and touches, so clip() has to run before any
 * placement.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.Grade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

import org.jetbrains.annotations.Nullable;

/**
 * One 48×48 block of the Shibuya city. Each cell carries its own complete
 * composition; buildings never need to spill over cell borders
 * (each {@link #plan} derives from its seed alone), so a cell is correct no
 * matter what cells are placed around it.
 */
public class ShibuyaCityPiece extends StructurePiece {
    /**
     * Side length of a cell in blocks on both x and z; local coordinates run 0..47 from the corner
     * at (x0, z0).
     */
    public static final int CELL = 48;

    /**
     * Local bounds 9 and 38 of the lot interior, just inside the road (edge 0..5), kerb (6),
     * tactile strip (7) and tiled pavement (8) that ground() paints by distance from the cell
     * border.
     */
    static final int B0 = 9, B1 = CELL - 1 - B0;
    /**
     * Each storey is four blocks, so interior floor slabs and façade slab lines fall on local y
     * values divisible by 4.
     */
    static final int FLOOR = 4;     // blocks per in-game storey
    /**
     * Upper limit of the clearing pass in streets(): nothing above local y 48 is cleared.
     */
    static final int CLEAR = CELL;  // vertical clearance above the streets

    // Cell kinds.
    public static final int TOWER = 0, MIDRISE = 1, COLLAPSED = 2,
            PLAZA = 3, SHOPS = 4, PARK = 5;

    /**
     * x0, z0 and base are the world coordinates of local (0, 0, 0); top is recomputed from kind
     * rather than saved.
     */
    final int x0, z0, base, kind, top;
    final long seed;

    /**
     * The bounding box is computed from the constructor arguments because the superclass call has
     * to come before the fields are assigned.
     */
    public ShibuyaCityPiece(int x0, int z0, int base, int kind, long seed) {
        super(WorldSetup.SHIBUYA_CITY_PIECE.get(), 0, box(x0, z0, base, kind, seed));
        this.x0 = x0; this.z0 = z0; this.base = base; this.kind = kind; this.seed = seed;
        this.top = topOf(kind, seed);
        setOrientation(Direction.SOUTH); // facings below are written in world N/S/E/W
    }

    /**
     * Restores a saved piece from NBT, falling back to fixed defaults for any missing tag; top is
     * rebuilt from kind just as in the main constructor.
     */
    public ShibuyaCityPiece(CompoundTag tag) {
        super(WorldSetup.SHIBUYA_CITY_PIECE.get(), tag);
        this.x0 = tag.getIntOr("X0", 0);
        this.z0 = tag.getIntOr("Z0", 0);
        this.base = tag.getIntOr("Base", 64);
        this.kind = tag.getIntOr("Kind", TOWER);
        this.seed = tag.getLongOr("Seed", 0L);
        this.top = topOf(kind, seed);
    }

    /**
     * Saves only the five inputs; top and every placed block are derived again from them when the
     * piece is loaded.
     */
    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("X0", x0);
        tag.putInt("Z0", z0);
        tag.putInt("Base", base);
        tag.putInt("Kind", kind);
        tag.putLong("Seed", seed);
    }

    /** World position of this cell's corner at street level. */
    public BlockPos origin() {
        return new BlockPos(x0, base, z0);
    }

    public int kind() { return kind; }

    /**
     * The first building of this cell as {x0, z0, x1, z1, floors} in world
     * coordinates. Null for cells that raise no building (collapsed / plaza / park)
     * or whose plan is empty.
     */
    public int @Nullable [] firstBuilding() {
        // Only tower, midrise and shop cells raise buildings. The local plan coordinates are
        // shifted by x0/z0 to give world x and z; floors is passed through unchanged.
        if (kind == COLLAPSED || kind == PLAZA || kind == PARK) return null;
        List<Bldg> p = plan();
        if (p.isEmpty()) return null;
        Bldg b = p.getFirst();
        return new int[]{x0 + b.x0, z0 + b.z0, x0 + b.x1, z0 + b.z1, b.floors};
    }

    /**
     * Upper height budget in blocks per kind; the seed is not consulted. Tower 84 covers up to 19
     * floors (76) plus a parapet and a five-block billboard. Midrise 46 covers up to 9 floors (36)
     * plus roof plant and billboard. Shops 30 covers up to 5 floors (20).
     */
    static int topOf(int kind, long seed) {
        return switch (kind) {
            case TOWER -> 84;
            case MIDRISE -> 46;
            case PLAZA, PARK, COLLAPSED -> 16;
            case SHOPS -> 30;
            default -> 16;
        };
    }

    /**
     * A fourteen-block ground skirt below the street and enough headroom
     * above it to overshoot whatever the composition actually raises.
     */
    static BoundingBox box(int x0, int z0, int base, int kind, long seed) {
        // Vertical extent runs from 14 below the street, matching the depth of the stone skirt, to
        // base plus the larger of 48 and top + 4. Example: a midrise gives max(48, 50) = 50, and a
        // tower max(48, 88) = 88.
        return new BoundingBox(x0, base - 14, z0, x0 + CELL - 1,
                base + Math.max(CELL, topOf(kind, seed) + 4), z0 + CELL - 1);
    }

    /** City composition: a weighted roll whose weights depend on the ring. */
    public static int kindFor(int ring, RandomSource r) {
        // Each weight table sums to 100, so for every roll from 0 to 99 the loop returns an index
        // in the kind-constant order. Example on an inner ring with roll 60: 60 is not below 22
        // (left 38), 38 is not below 34 (left 4), 4 is below 6, so the cell is COLLAPSED.
        int roll = r.nextInt(100);
        // Inner rings lean to towers and midrise, outer rings to shops and parks.
        int[] w = ring <= 1 ? new int[]{22, 34, 6, 4, 26, 8}
                : new int[]{8, 28, 6, 6, 40, 12};
        for (int k = 0; k < w.length; k++) {
            if (roll < w[k]) return k;
            roll -= w[k];
        }
        return SHOPS;
    }

    // ── Placement clip: the footprint, local to this piece ──────────────────

    private int lx0, lx1, lz0, lz1, ly0, ly1;

    /**
     * Converts the world box passed to postProcess into local bounds, clamped to the cell on x and
     * z. y is left unclamped, so ly0 can be negative for the skirt.
     */
    private void clip(BoundingBox bb) {
        lx0 = Math.max(0, bb.minX() - x0); lx1 = Math.min(CELL - 1, bb.maxX() - x0);
        lz0 = Math.max(0, bb.minZ() - z0); lz1 = Math.min(CELL - 1, bb.maxZ() - z0);
        ly0 = bb.minY() - base; ly1 = bb.maxY() - base;
    }

    /**
     * Scratch position shared by put and at. Anything that keeps a position across calls must copy
     * it, as put does with immutable() before joining.
     */
    private final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

    /**
     * True only inside the current clip; every write through put is gated by it, so a pass writes
     * nothing outside its own box.
     */
    private boolean in(int x, int y, int z) {
        return x >= lx0 && x <= lx1 && z >= lz0 && z <= lz1 && y >= ly0 && y <= ly1;
    }

    /**
     * Local coordinates are offset by x0/base/z0. Flag 2 sends the change to clients without
     * neighbour updates, which is why connecting blocks are joined explicitly afterwards.
     */
    private void put(WorldGenLevel level, int x, int y, int z, BlockState s) {
        if (!in(x, y, z)) return;
        level.setBlock(m.set(x0 + x, base + y, z0 + z), s, 2);
        // Fences, panes, bars and walls connect to their neighbours.
        if (s.getBlock() instanceof CrossCollisionBlock || s.getBlock() instanceof WallBlock)
            JPiece.join(level, m.immutable());
    }

    /**
     * Convenience overload that places the block's default state.
     */
    private void put(WorldGenLevel level, int x, int y, int z, Block b) {
        put(level, x, y, z, b.defaultBlockState());
    }

    /**
     * Reads the world without any clip check, so callers that pair it with a write test in()
     * first.
     */
    private BlockState at(WorldGenLevel level, int x, int y, int z) {
        return level.getBlockState(m.set(x0 + x, base + y, z0 + z));
    }

    // ── Deterministic detail rolls (independent of the nextLong stream) ─────

    private int hash(int x, int y, int z) {
        // Pure function of seed and coordinates: each coordinate is multiplied as a long by its
        // own constant and XORed into the seed, then scrambled by shift-XOR and multiply steps.
        // The same block therefore rolls the same way whichever chunk pass reaches it.
        long v = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (y * 0xC2B2AE3D27D4EB4FL) ^ (z * 0x165667B19E3779F9L);
        v ^= v >>> 33; v *= 0xFF51AFD7ED558CCDL; v ^= v >>> 33;
        // Masking to 31 bits keeps the result non-negative, so the % in callers gives 0..n-1.
        return (int) (v >>> 33) & 0x7FFFFFFF;
    }

    /**
     * True for about pct percent of positions. Callers often pass an unrelated constant as y to
     * salt separate decisions at the same column, for example y 1 and 2 in ground() for weathering
     * and soot.
     */
    private boolean roll(int x, int y, int z, int pct) { return hash(x, y, z) % 100 < pct; }

    /**
     * Tests whether a local rectangle overlaps the clip on x and z; used to skip whole buildings
     * or interiors that fall outside this pass.
     */
    private boolean touches(int ax0, int az0, int ax1, int az1) {
        return ax1 >= lx0 && ax0 <= lx1 && az1 >= lz0 && az0 <= lz1;
    }

    static BlockState stair(Block b, Direction facing) {
        return b.defaultBlockState().setValue(StairBlock.FACING, facing);
    }

    static BlockState slab(Block b, SlabType t) {
        return b.defaultBlockState().setValue(SlabBlock.TYPE, t);
    }

    static final BlockState AIR = Blocks.AIR.defaultBlockState();
    static final BlockState ASPHALT = Blocks.CONCRETE.gray().defaultBlockState();
    static final BlockState ASPHALT_DARK = Blocks.CONCRETE.black().defaultBlockState();
    static final BlockState LINE = Blocks.CONCRETE.white().defaultBlockState();
    static final BlockState TACTILE = Blocks.CONCRETE.yellow().defaultBlockState();
    static final BlockState CURB = Blocks.POLISHED_DIORITE.defaultBlockState();
    static final BlockState TILE_A = Blocks.DYED_TERRACOTTA.white().defaultBlockState();
    static final BlockState TILE_B = Blocks.DYED_TERRACOTTA.lightGray().defaultBlockState();
    static final BlockState SOOT = Blocks.CONCRETE_POWDER.black().defaultBlockState();
    static final BlockState LEAVES = Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
    static final BlockState POLE = Blocks.ANDESITE_WALL.defaultBlockState();

    // Storefront / hoarding palettes — the flat-colour Shibuya jungle.
    static final BlockState[] SIGNS = {
            Blocks.CONCRETE.red().defaultBlockState(), Blocks.CONCRETE.yellow().defaultBlockState(),
            Blocks.CONCRETE.orange().defaultBlockState(), Blocks.CONCRETE.lime().defaultBlockState(),
            Blocks.CONCRETE.magenta().defaultBlockState(), Blocks.CONCRETE.lightBlue().defaultBlockState(),
            Blocks.CONCRETE.pink().defaultBlockState(), Blocks.CONCRETE.blue().defaultBlockState(),
            Blocks.CONCRETE.cyan().defaultBlockState()};
    // Rubble: loose stone and the ruined buildings' salvage.
    static final BlockState[] RUBBLE = {
            Blocks.GRAVEL.defaultBlockState(), Blocks.COBBLESTONE.defaultBlockState(),
            Blocks.BRICKS.defaultBlockState(), Blocks.DYED_TERRACOTTA.white().defaultBlockState(),
            Blocks.DYED_TERRACOTTA.orange().defaultBlockState(), Blocks.TUFF.defaultBlockState(),
            Blocks.CONCRETE.lightGray().defaultBlockState(), Blocks.SMOOTH_SANDSTONE.defaultBlockState()};
    // Goods laid out on the ground-floor display tables.
    static final BlockState[] GOODS = {
            Blocks.CARPET.red().defaultBlockState(), Blocks.CARPET.white().defaultBlockState(),
            Blocks.CARPET.black().defaultBlockState(), Blocks.CARPET.pink().defaultBlockState(),
            Blocks.CARPET.lightBlue().defaultBlockState(), Blocks.CARPET.yellow().defaultBlockState()};

    // ── Building styles ──────────────────────────────────────────────────────

    record Style(BlockState wall, BlockState band, BlockState window, BlockState floor,
                 boolean curtain) {}

    /**
     * Eight palettes indexed by plan(); entries 1 and 6 have curtain walls and are the only two a
     * tower can pick.
     */
    static final Style[] STYLES = {
            // office block: white walls, quartz band, glass, spruce floors
            new Style(Blocks.DYED_TERRACOTTA.white().defaultBlockState(),
                    Blocks.SMOOTH_QUARTZ.defaultBlockState(), Blocks.GLASS_PANE.defaultBlockState(),
                    Blocks.SPRUCE_PLANKS.defaultBlockState(), false),
            // neon façade: white concrete with pale-blue glazing bands
            new Style(Blocks.CONCRETE.white().defaultBlockState(),
                    Blocks.CONCRETE.white().defaultBlockState(),
                    Blocks.STAINED_GLASS_PANE.lightBlue().defaultBlockState(),
                    Blocks.POLISHED_ANDESITE.defaultBlockState(), true),
            // brick shoebox
            new Style(Blocks.BRICKS.defaultBlockState(), Blocks.SMOOTH_SANDSTONE.defaultBlockState(),
                    Blocks.GLASS_PANE.defaultBlockState(), Blocks.OAK_PLANKS.defaultBlockState(), false),
            // black towerette: deep curtain walls
            new Style(Blocks.CONCRETE.black().defaultBlockState(), Blocks.CONCRETE.gray().defaultBlockState(),
                    Blocks.STAINED_GLASS_PANE.gray().defaultBlockState(),
                    Blocks.DARK_OAK_PLANKS.defaultBlockState(), true),
            // sandstone mansion
            new Style(Blocks.SMOOTH_SANDSTONE.defaultBlockState(), Blocks.CUT_SANDSTONE.defaultBlockState(),
                    Blocks.STAINED_GLASS_PANE.brown().defaultBlockState(),
                    Blocks.BIRCH_PLANKS.defaultBlockState(), false),
            // salmon cabinet: terracotta bones, white bands
            new Style(Blocks.DYED_TERRACOTTA.pink().defaultBlockState(), Blocks.CONCRETE.white().defaultBlockState(),
                    Blocks.GLASS_PANE.defaultBlockState(), Blocks.DYED_TERRACOTTA.white().defaultBlockState(), false),
            // quartz mega-tower
            new Style(Blocks.SMOOTH_QUARTZ.defaultBlockState(), Blocks.SMOOTH_QUARTZ.defaultBlockState(),
                    Blocks.STAINED_GLASS_PANE.cyan().defaultBlockState(),
                    Blocks.POLISHED_ANDESITE.defaultBlockState(), true),
            // pastel midrise
            new Style(Blocks.DYED_TERRACOTTA.lightBlue().defaultBlockState(), Blocks.SMOOTH_QUARTZ.defaultBlockState(),
                    Blocks.GLASS_PANE.defaultBlockState(), Blocks.SPRUCE_PLANKS.defaultBlockState(), false),
    };

    /**
     * Footprint in local, inclusive coordinates. id salts the per-building detail stream, and only
     * the building with id 0 gets the loot barrel and the cursed spirit.
     */
    record Bldg(int x0, int z0, int x1, int z1, int floors, Style style,
                BlockState sign, Direction front, int id) {
        int height() { return floors * FLOOR; }
    }

    // ── Building ─────────────────────────────────────────────────────────────

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource unused, BoundingBox bb, ChunkPos chunkPos, BlockPos pivot) {
        // Must come first: every placement helper below reads the clip fields it sets.
        clip(bb);
        // A box that misses the cell on x or z leaves nothing to place.
        if (lx0 > lx1 || lz0 > lz1) return;
        // Streets go down before anything else, so the lots, scenes and buildings that follow
        // overwrite the generic ground and clearing.
        streets(level);
        List<Bldg> plan = plan();
        switch (kind) {
            case COLLAPSED -> collapsed(level);
            case PLAZA -> plaza(level);
            case PARK -> park(level);
            default -> {
                lot(level);
                for (Bldg b : plan) building(level, b);
            }
        }
        // Furniture, wrecks and fighters come last so they sit on the finished ground rather than
        // being erased by building interiors.
        streetLife(level);
        wrecks(level);   // after buildings & collapses
        fighters(level);
    }

    /** Buildings derive from the seed alone — overlap-stable across cells. */
    List<Bldg> plan() {
        // A fresh stream from a fixed salt of the seed, so every call returns the same plan.
        // Inserting, removing or reordering a draw shifts every later value and reshapes the plan
        // for existing seeds, including what firstBuilding reports.
        RandomSource r = RandomSource.create(seed ^ 0xB13L);
        List<Bldg> out = new ArrayList<>();
        int id = 0;
        switch (kind) {
            case TOWER -> {
                // The signature skyscraper: square and many-floored.
                int half = 7 + r.nextInt(2);
                int c = CELL / 2 - 1;
                // The tower keeps id 0 because id is not incremented here.
                out.add(new Bldg(c - half, c - half, c + half, c + half,
                        12 + r.nextInt(8), STYLES[r.nextBoolean() ? 1 : 6],
                        sign(r), Direction.NORTH, id));
            }
            case MIDRISE -> {
                boolean alongX = r.nextBoolean();
                // split falls in 21..23. Example along X with split 22: lots span x 9..20 and
                // 24..38, leaving a three-block alley at 21..23.
                int split = CELL / 2 - 2 + r.nextInt(3) - 1;
                int[][] lots = alongX
                        ? new int[][]{{B0, B0, split - 2, B1}, {split + 2, B0, B1, B1}}
                        : new int[][]{{B0, B0, B1, split - 2}, {B0, split + 2, B1, B1}};
                for (int[] l : lots) {
                    // Each side of a lot is pulled in by 1 or 2 blocks; floors are 5 to 9 and any
                    // of the eight styles may be used.
                    int inset = 1 + r.nextInt(2);
                    out.add(new Bldg(l[0] + inset, l[1] + inset, l[2] - inset, l[3] - inset,
                            5 + r.nextInt(5), STYLES[r.nextInt(STYLES.length)],
                            sign(r), facing(l), id++));
                }
            }
            // Quadrants cover 9..22 and 25..38 on each axis, leaving a two-block gap between
            // units.
            default -> { // shops: a 2×2 of shop units, each kept or left empty
                for (int i = 0; i < 2; i++)
                    for (int j = 0; j < 2; j++) {
                        int ax0 = i == 0 ? B0 : 25;
                        int ax1 = i == 0 ? 22 : B1;
                        int az0 = j == 0 ? B0 : 25;
                        int az1 = j == 0 ? 22 : B1;
                        // About 12% of units are skipped. id only advances on kept units, so the
                        // first kept unit is id 0, and if all four are skipped the plan is empty.
                        if (r.nextInt(100) < 12) continue; // an empty lot
                        int[] l = {ax0, az0, ax1, az1};
                        // Each edge may shrink by one block; floors are 2 to 5.
                        out.add(new Bldg(ax0 + r.nextInt(2), az0 + r.nextInt(2),
                                ax1 - r.nextInt(2), az1 - r.nextInt(2),
                                2 + r.nextInt(4), STYLES[r.nextInt(STYLES.length)],
                                sign(r), facing(l), id++));
                    }
            }
        }
        return out;
    }

    private static BlockState sign(RandomSource r) {
        return SIGNS[r.nextInt(SIGNS.length)];
    }

    /** Door faces the plot edge nearest the street. */
    private static Direction facing(int[] l) {
        // Picks the cell border closest to the lot centre; ties resolve in the order north, south,
        // west, east. Example {25, 25, 38, 38}: centre (31, 31) gives west 31, east 16, north 31,
        // south 16, so SOUTH wins the tie with east. Example {9, 25, 22, 38}: centre (15, 31)
        // gives west 15 as the minimum, so WEST.
        int cx = (l[0] + l[2]) / 2, cz = (l[1] + l[3]) / 2;
        int west = cx, east = CELL - 1 - cx, north = cz, south = CELL - 1 - cz;
        int min = Math.min(Math.min(west, east), Math.min(north, south));
        return min == north ? Direction.NORTH : min == south ? Direction.SOUTH
                : min == west ? Direction.WEST : Direction.EAST;
    }

    // ── Streets: carriageways, kerbs and pavement ───────────────────────────

    private void streets(WorldGenLevel level) {
        // Runs per column over the clipped area only; the skirt, the ground block and the clearing
        // are decided independently for each column.
        for (int x = lx0; x <= lx1; x++)
            for (int z = lz0; z <= lz1; z++) {
                // Fills air, fluid or replaceable blocks with stone, stopping at the first solid
                // block, so the street never floats over caves or water.
                for (int y = -1; y >= -14; y--) { // stone skirt down to solid ground, at most 14 deep
                    BlockState s = at(level, x, y, z);
                    if (s.isAir() || !s.getFluidState().isEmpty() || s.canBeReplaced())
                        put(level, x, y, z, Blocks.STONE);
                    else break;
                }
                // Street level is local y 0; ground() chooses road, kerb or paving from the column
                // position alone.
                put(level, x, 0, z, ground(x, z));
                // clear above the street until four open blocks in a row (always the first 14)
                int open = 0;
                // Any non-air block found is cleared and the air count resets. Example: a trunk
                // reaching y 20 with air from 21 gives open = 4 after y 24, and the loop stops
                // before y 25.
                for (int y = 1; y <= CLEAR && (y <= 14 || open < 4); y++)
                    if (at(level, x, y, z).isAir()) open++;
                    else { open = 0; put(level, x, y, z, AIR); }
            }
    }

    /**
     * Distance to the nearest cell border on one axis, 0 at the border and 23 or 24 at the middle.
     */
    private int edge(int v) { return Math.min(v, CELL - 1 - v); }

    /**
     * Chooses the surface from the two edge distances: 0..5 on either axis is road, and otherwise
     * the smaller distance picks kerb, tactile strip or tile.
     */
    private BlockState ground(int x, int z) {
        int ex = edge(x), ez = edge(z);
        boolean roadX = ex <= 5, roadZ = ez <= 5;
        if (!roadX && !roadZ) {
            // A kerb ring shapes every lot; plazas repaint the lot floors.
            int e = Math.min(ex, ez);
            if (e == 6) return CURB;
            if (e == 7) return TACTILE;
            // Both tile branches give the same checker; the lot interior (edge 9 and beyond) is
            // repainted by lot(), collapsed(), plaza() or park().
            if (e == 8) return (x + z) % 2 == 0 ? TILE_A : TILE_B;
            return (x + z) % 2 == 0 ? TILE_A : TILE_B; // fallback (lot overrides)
        }
        // Road on both axes means a corner square where the carriageways cross; about 4% of it is
        // dark asphalt.
        if (roadX && roadZ) return roll(x, 0, z, 4) ? ASPHALT_DARK : ASPHALT;
        // Carriageway: a crosswalk near the corners, road markings, weathering.
        int across = roadX ? ex : ez, along = roadX ? edge(z) : edge(x);
        // along 6..9 is the crosswalk just past the crossing square; odd across values 1, 3 and 5
        // are painted, giving three stripes.
        if (along >= 6 && along <= 9) {
            if (across % 2 == 1) return LINE;
            return ASPHALT;
        }
        // On the outermost row the pattern repeats every 6: along 12..14 is painted, 15..17 is
        // bare, and so on.
        if (across == 0 && along % 6 < 3) return LINE;       // stop line
        if (across == 5 && along > 9) return LINE;           // curb line
        // Salts 1 and 2 keep weathering and soot independent of each other and of the salt-0
        // crossing roll.
        if (roll(x, 1, z, 3)) return ASPHALT_DARK;           // weathered patches
        if (roll(x, 2, z, 2)) return SOOT;                   // burn scuffs
        return ASPHALT;
    }

    private void lot(WorldGenLevel level) {
        // Integer halving makes a checker of 2×2 squares alternating sandstone and grey tile.
        for (int x = Math.max(B0, lx0); x <= Math.min(B1, lx1); x++)
            for (int z = Math.max(B0, lz0); z <= Math.min(B1, lz1); z++)
                put(level, x, 0, z, ((x / 2 + z / 2) % 2 == 0 ? Blocks.SMOOTH_SANDSTONE.defaultBlockState() : TILE_B));
    }

    // ── Street furniture: trees, lamp posts, sign stands ────────────────────

    private void streetLife(WorldGenLevel level) {
        // The scan window 6..41 just covers the ring where the smaller edge distance is 7 (local 7
        // and 40); every other position is skipped.
        for (int x = Math.max(B0 - 3, lx0); x <= Math.min(B1 + 3, lx1); x++)
            for (int z = Math.max(B0 - 3, lz0); z <= Math.min(B1 + 3, lz1); z++) {
                int ex = edge(x), ez = edge(z);
                if (Math.min(ex, ez) != 7) continue;
                // On the kerb line: lamps at the corners, trees mid-block,
                // now and then a lamp or a sign stand between them.
                int along = ex == 7 ? z : x;
                boolean corner = ex == 7 && ez == 7;
                // The four ring corners always get a lamp. Along a side, positions with along % 9
                // == 4 (13, 22, 31) get trees, those with 0 (9, 18, 27, 36) a lamp 55% of the
                // time, and those with 7 (16, 25, 34) a sign stand 30% of the time.
                if (corner) lamp(level, x, z);
                else if (along % 9 == 4) tree(level, x, z);
                else if (along % 9 == 0 && roll(x, 3, z, 55)) lamp(level, x, z);
                else if (along % 9 == 7 && roll(x, 4, z, 30)) {
                    // a small sign stand one block further onto the pavement
                    int vx = ex == 7 ? (x < CELL / 2 ? x + 1 : x - 1) : x;
                    int vz = ez == 7 ? (z < CELL / 2 ? z + 1 : z - 1) : z;
                    if (edge(vx) == 8 || edge(vz) == 8) {
                        put(level, vx, 1, vz, Blocks.CONCRETE.white());
                        // hash % 3 picks SIGNS index 7, 0 or 3.
                        put(level, vx, 2, vz, SIGNS[hash(vx, 5, vz) % 3 == 0 ? 7 : hash(vx, 5, vz) % 3 == 1 ? 0 : 3]);
                        put(level, vx, 3, vz, slab(Blocks.SMOOTH_QUARTZ_SLAB, SlabType.BOTTOM));
                    }
                }
            }
    }

    /**
     * Replaces the ground with coarse dirt under a 4- or 5-block trunk.
     */
    private void tree(WorldGenLevel level, int x, int z) {
        put(level, x, 0, z, Blocks.COARSE_DIRT);
        // Burnt trees keep a dark trunk with two fence stubs and get no canopy.
        boolean burnt = roll(x, 9, z, 28); // some roadside trees didn't survive
        int h = 4 + hash(x, 8, z) % 2;
        for (int y = 1; y <= h; y++) put(level, x, y, z, burnt ? Blocks.DARK_OAK_LOG : Blocks.SPRUCE_LOG);
        if (burnt) { put(level, x + 1, h - 1, z, Blocks.DARK_OAK_FENCE); put(level, x, h, z - 1, Blocks.DARK_OAK_FENCE); return; }
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int y = h - 1; y <= h + 1; y++) {
                    // The canopy is a Manhattan diamond of radius 3 on layers h−1 and h and radius
                    // 1 on h+1 (the extra 2), plus the top centre. Example at y = h+1: dx 1, dz 0
                    // gives d 3 and leaves, dx 1, dz 1 gives 4 and none.
                    int d = Math.abs(dx) + Math.abs(dz) + (y == h + 1 ? 2 : 0);
                    if (d <= 3 && !(dx == 0 && dz == 0 && y < h + 1)
                            || (dx == 0 && dz == 0 && y >= h + 1)) {
                        // About 12% of canopy blocks are left out for a ragged crown.
                        if (roll(x + dx, y, z + dz, 12)) continue;
                        // in() comes before at() because at() does not clip; only air is filled,
                        // so leaves never overwrite walls or other leaves.
                        if (in(x + dx, y, z + dz) && at(level, x + dx, y, z + dz).isAir())
                            put(level, x + dx, y, z + dz, LEAVES);
                    }
                }
    }

    /**
     * Four andesite-wall blocks form the pole; its top is a lantern, or a redstone lamp in about a
     * quarter of cases.
     */
    private void lamp(WorldGenLevel level, int x, int z) {
        for (int y = 1; y <= 4; y++) put(level, x, y, z, POLE);
        put(level, x, 5, z, roll(x, 6, z, 25) ? Blocks.REDSTONE_LAMP.defaultBlockState()
                : Blocks.LANTERN.defaultBlockState());
    }

    // ── Wrecks: dropped cars on the carriageways, rubble fields ─────────────

    private void wrecks(WorldGenLevel level) {
        // A separate salted stream, so car and rubble draws don't shift the building plan.
        RandomSource r = RandomSource.create(seed ^ 0xCA75L);
        // Cars tumbled across a lane, mid-block (the crossings stay clear).
        for (int i = 0; i < 2; i++) {
            // Each of up to two cars appears with 45% chance; the draws stay in the same order in
            // every pass whatever the clip.
            if (r.nextInt(100) >= 45) continue;
            boolean alongZ = r.nextBoolean();
            // CELL−2−3−1 is 42, so lane is 1..3 or 43..45. A car is two blocks wide, so it spans
            // 1..4 or 43..46, always within the road strip.
            int lane = 1 + r.nextInt(3) + (r.nextBoolean() ? 0 : (CELL - 2 - 3 - 1));
            // at is 12..31 and a car is four long, so it spans at most 12..34 and stays clear of
            // the crosswalks at along 6..9.
            int at = 12 + r.nextInt(CELL - 28);
            // alongZ puts the car's lane on x and its length on z; otherwise the axes swap.
            int x = alongZ ? lane : at, z = alongZ ? at : lane;
            car(level, x, z, alongZ, r);
        }
        // Rubble drifts: a loose low field of mixed mess.
        for (int i = 0; i < 3; i++) {
            // Up to three drifts at 40% each; the position is drawn over the whole cell and kept
            // only on road.
            if (r.nextInt(100) >= 40) continue;
            int x = r.nextInt(CELL), z = r.nextInt(CELL);
            if (edge(x) > 5 && edge(z) > 5) continue; // roads only
            // A 3×3 patch at y 1, each block kept 70% of the time. Positions outside the cell are
            // dropped by the clip in put.
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    if (roll(x + dx, 30, z + dz, 70))
                        put(level, x + dx, 1, z + dz, RUBBLE[hash(x + dx, 1, z + dz) % RUBBLE.length]);
        }
    }

    /**
     * Body blocks cover a 4×2 footprint at y 1. The middle two rows (k 1 and 2) get a cabin at y
     * 2: black glass, or air when burnt.
     */
    private void car(WorldGenLevel level, int x, int z, boolean alongZ, RandomSource r) {
        BlockState[] paints = {Blocks.CONCRETE.white().defaultBlockState(), Blocks.CONCRETE.black().defaultBlockState(),
                Blocks.CONCRETE.lightGray().defaultBlockState(), Blocks.CONCRETE.red().defaultBlockState(),
                Blocks.CONCRETE.yellow().defaultBlockState(), Blocks.CONCRETE.blue().defaultBlockState()};
        // One car in three is burnt and uses coal instead of paint. These draws come from the
        // wrecks stream, so the car's draws must stay in this order.
        boolean burnt = r.nextInt(3) == 0;
        BlockState paint = burnt ? Blocks.COAL_BLOCK.defaultBlockState() : paints[r.nextInt(paints.length)];
        for (int k = 0; k < 4; k++) for (int w = 0; w < 2; w++) {
            int px = alongZ ? x + w : x + k, pz = alongZ ? z + k : z + w;
            put(level, px, 1, pz, paint);
            boolean cabin = k == 1 || k == 2;
            if (cabin) put(level, px, 2, pz, burnt ? AIR : Blocks.STAINED_GLASS.black().defaultBlockState());
        }
    }

    // ── Buildings ────────────────────────────────────────────────────────────

    private void building(WorldGenLevel level, Bldg b) {
        // The one-block margin lets a pass that holds only the awning or vertical sign just
        // outside the walls still run.
        if (!touches(b.x0 - 1, b.z0 - 1, b.x1 + 1, b.z1 + 1)) return;
        // + binds tighter than ^, so this is seed ^ (id·0x51 + 7). The same building gets the same
        // holes, shear and roof in every chunk pass.
        RandomSource r = RandomSource.create(seed ^ (b.id * 0x51L) + 7L); // per-building detail stream
        int H = b.height();
        // Only buildings of 8+ floors can be sheared. The shear draw is made only when the floor
        // test passes, so lower buildings consume one fewer value.
        boolean sheared = b.floors >= 8 && r.nextInt(100) < 45;
        // Slopes fall in [−0.45, 0.45) and set how fast the sheared top drops per block.
        float slopeX = (r.nextFloat() - 0.5f) * 0.9f, slopeZ = (r.nextFloat() - 0.5f) * 0.9f;
        // Wall breaches: one or two spherical holes punched through a side wall.
        int[][] holes = new int[r.nextInt(100) < 40 ? 1 + r.nextInt(2) : 0][4];
        for (int[] h : holes) {
            // Breaches centre on the west or east wall. Centre y is 4..H−3, for example 4..17 at H
            // = 20, and the radius is 2 to 4.
            h[0] = r.nextBoolean() ? b.x0 : b.x1;              // x of the wall
            h[1] = 4 + r.nextInt(Math.max(1, H - 4 - 2));      // centre y
            h[2] = b.z0 + r.nextInt(b.z1 - b.z0 + 1);          // centre z
            h[3] = 2 + r.nextInt(3);                           // radius
        }
        // The ladder shaft sits in the inside north-west corner; buildings under three floors get
        // none.
        int ladderX = b.x0 + 1, ladderZ = b.z0 + 1;
        boolean ladder = b.floors >= 3;

        // Every y in each clipped column is written, so the interior is filled with air and clears
        // anything streets or terrain left inside.
        for (int x = Math.max(b.x0, lx0); x <= Math.min(b.x1, lx1); x++)
            for (int z = Math.max(b.z0, lz0); z <= Math.min(b.z1, lz1); z++) {
                boolean ex = x == b.x0 || x == b.x1, ez = z == b.z0 || z == b.z1;
                boolean wall = ex || ez, corner = ex && ez;
                // For a sheared building, cut is H minus the truncated distance down the slope
                // plane, minus a 0 or 1 jitter. Example slopeX 0.4, slopeZ −0.2 at offsets (10,
                // 5): |4 − 1| = 3, so cut is H−3 or H−4.
                int cut = sheared ? H - (int) Math.abs(slopeX * (x - b.x0) + slopeZ * (z - b.z0)) - hash(x, 7, z) % 2 : H;
                // The style floor replaces the lot paving under the whole footprint.
                put(level, x, 0, z, b.style.floor());
                // The upper limit stops at the clip top; lower y values below ly0 are skipped
                // inside the loop.
                for (int y = 1; y <= Math.min(H + 1, ly1); y++) {
                    if (y < ly0) continue;
                    BlockState s = AIR;
                    if (y <= cut && !inHole(holes, x, y, z)) {
                        // The parapet at H+1 rises on wall columns only.
                        if (y == H + 1) s = wall ? b.style.wall() : AIR; // parapet
                        else if (wall) s = facade(b, x, y, z, corner);
                        else if (y % FLOOR == 0) s = (ladder && x == ladderX && z == ladderZ) ? AIR
                                // random gaps in the floor slabs
                                : (roll(x, y, z, y == H ? 2 : 4) ? AIR : (y == H ? b.style.band() : b.style.floor()));
                    }
                    put(level, x, y, z, s);
                }
                // Scorches the jagged top of a sheared column 25% of the time; an unsheared column
                // has cut == H and is left alone.
                if (cut < H && cut >= 1 && roll(x, cut, z, 25)) put(level, x, cut, z, SOOT);
            }
        // Placed after the shell so the slabs it crosses are already open. Facing EAST, each
        // ladder leans on the west wall at b.x0. It stops three blocks short on a sheared building
        // and is left out inside breaches.
        if (ladder)
            for (int y = 1; y <= H; y++)
                if (in(ladderX, y, ladderZ) && !inHole(holes, ladderX, y, ladderZ) && y <= (sheared ? H - 3 : H))
                    put(level, ladderX, y, ladderZ,
                            Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.EAST));

        // Furnishing runs after the shell so furniture can check for a floor slab beneath it.
        for (int k = 0; k < b.floors; k++) furnish(level, b, k, holes, sheared);
        shopFront(level, b);
        roof(level, b, r, sheared);
        verticalSign(level, b, r);
        // Only the building with id 0 gets the loot barrel and the spirit, so each cell holds at
        // most one of each.
        if (b.id == 0) {
            // A loot barrel mid-building.
            int fy = Math.max(1, b.floors / 2) * FLOOR + 1;
            // On a sheared building the barrel is left out when it would sit in the top six
            // blocks, which the slope may have removed.
            if (!sheared || fy < H - 6) barrel(level, b.x1 - 2, fy, b.z1 - 2);
            // One cursed spirit of grade 2 or 1 on the ground floor.
            curse(level, (b.x0 + b.x1) / 2, 1, (b.z0 + b.z1) / 2 + 1,
                    RandomSource.create(seed ^ 0x4DL), Grade.GRADE_2, Grade.GRADE_1);
        }
    }

    /**
     * A block is in a breach when its squared distance to any centre is at most radius². Example
     * radius 3: offsets (2, 2, 1) give 9 ≤ 9, so it is open.
     */
    private boolean inHole(int[][] holes, int x, int y, int z) {
        for (int[] h : holes) {
            int dx = x - h[0], dy = y - h[1], dz = z - h[2];
            if (dx * dx + dy * dy + dz * dz <= h[3] * h[3]) return true;
        }
        return false;
    }

    /**
     * along is measured from b.z0 on the west and east walls and from b.x0 on the others.
     */
    private BlockState facade(Bldg b, int x, int y, int z, boolean corner) {
        Style st = b.style;
        int along = (x == b.x0 || x == b.x1) ? z - b.z0 : x - b.x0;
        // The ground band (y 1..3) has pillars at corners and every fifth column, with glazing
        // elsewhere and 6% broken panes.
        if (y < 4) // storefront band
            return (corner || along % 5 == 0) ? st.band()
                    : (roll(x, y, z, 6) ? AIR : Blocks.GLASS_PANE.defaultBlockState());
        if (y == 4) return b.sign(); // hero course over the shopfront
        if (corner) return st.band();
        if (y % FLOOR == 0) return st.band(); // floor slab line
        // Curtain styles put a mullion every third column and fill the rest with glass, 10%
        // broken.
        if (st.curtain()) return along % 3 == 0 ? st.band()
                : (roll(x, y, z, 10) ? AIR : st.window());
        // Other styles glaze storey rows 1 and 2 except every fourth column; everything else is
        // solid wall.
        int k = y % FLOOR;
        return (k == 1 || k == 2) && along % 4 != 0 ? (roll(x, y, z, 12) ? AIR : st.window()) : st.wall();
    }

    /** Door centred on the façade; a coloured awning course over it. */
    private void shopFront(WorldGenLevel level, Bldg b) {
        // The door is cut three wide and two high at the centre of the front wall, overwriting
        // glass and pillars.
        int cx = (b.x0 + b.x1) / 2, cz = (b.z0 + b.z1) / 2;
        // Entries 0..3 are the inclusive x/z range of the opening on the front wall.
        int[] door = switch (b.front) { // {x, z} range on the doorway plane
            case NORTH -> new int[]{cx - 1, b.z0, cx + 1, b.z0, 0, -1};
            case SOUTH -> new int[]{cx - 1, b.z1, cx + 1, b.z1, 0, 1};
            case WEST -> new int[]{b.x0, cz - 1, b.x0, cz + 1, -1, 0};
            default -> new int[]{b.x1, cz - 1, b.x1, cz + 1, 1, 0};
        };
        for (int x = door[0]; x <= door[2]; x++)
            for (int z = door[1]; z <= door[3]; z++)
                for (int y = 1; y <= 2; y++) put(level, x, y, z, AIR);
        // awning: a slab course one block out from the façade, spanning the width
        Block awning = awningOf(b.sign());
        boolean xs = b.front == Direction.NORTH || b.front == Direction.SOUTH;
        int from = xs ? b.x0 : b.z0, to = xs ? b.x1 : b.z1;
        for (int a = from; a <= to; a++) {
            int x = xs ? a : (b.front == Direction.WEST ? b.x0 - 1 : b.x1 + 1);
            int z = xs ? (b.front == Direction.NORTH ? b.z0 - 1 : b.z1 + 1) : a;
            // Slabs go only where both edge distances are at least 8, so never over kerb or road,
            // and 15% are left out.
            if (edge(x) >= 8 && edge(z) >= 8 && !roll(x, 3, z, 15))
                put(level, x, 3, z, slab(awning, SlabType.TOP));
        }
    }

    /**
     * Maps each sign colour to a wool slab; lime maps to green, and light blue or any unlisted
     * colour gives light blue.
     */
    private static Block awningOf(BlockState sign) {
        Block s = sign.getBlock();
        if (s == Blocks.CONCRETE.red()) return Blocks.WOOL_SLAB.red();
        if (s == Blocks.CONCRETE.yellow()) return Blocks.WOOL_SLAB.yellow();
        if (s == Blocks.CONCRETE.orange()) return Blocks.WOOL_SLAB.orange();
        if (s == Blocks.CONCRETE.lime()) return Blocks.WOOL_SLAB.green();
        if (s == Blocks.CONCRETE.magenta()) return Blocks.WOOL_SLAB.magenta();
        if (s == Blocks.CONCRETE.pink()) return Blocks.WOOL_SLAB.pink();
        if (s == Blocks.CONCRETE.blue()) return Blocks.WOOL_SLAB.blue();
        if (s == Blocks.CONCRETE.cyan()) return Blocks.WOOL_SLAB.cyan();
        return Blocks.WOOL_SLAB.lightBlue();
    }

    /**
     * Storey k has its slab at fy = 4k and its furniture at fy + 1.
     */
    private void furnish(WorldGenLevel level, Bldg b, int k, int[][] holes, boolean sheared) {
        int fy = k * FLOOR;
        int H = b.height();
        // Example H = 40: storeys with fy + 3 > 32, that is fy 32 and 36, are left bare on a
        // sheared building.
        if (sheared && fy + 3 > H - 8) return; // the slope takes the top storeys
        // Furniture keeps two blocks clear of the walls.
        int ix0 = b.x0 + 2, iz0 = b.z0 + 2, ix1 = b.x1 - 2, iz1 = b.z1 - 2;
        if (!touches(ix0, iz0, ix1, iz1)) return;
        Block wool = Blocks.WOOL.gray();
        Block[] cushions = {Blocks.WOOL.gray(), Blocks.WOOL.blue(), Blocks.WOOL.brown(),
                Blocks.WOOL.red(), Blocks.WOOL.lightGray(), Blocks.WOOL.cyan()};
        for (int x = Math.max(ix0, lx0); x <= Math.min(ix1, lx1); x++)
            for (int z = Math.max(iz0, lz0); z <= Math.min(iz1, lz1); z++) {
                if (x == b.x0 + 1 && z == b.z0 + 1) continue; // ladder corridor
                // The interior is split into 5×5 modules from the inset corner. t comes from the
                // module and storey, so a whole module shares one layout; lx and lz are positions
                // within it.
                int mx = (x - ix0) / 5, mz = (z - iz0) / 5; // per-module detail rolls
                int lx = (x - ix0) % 5, lz = (z - iz0) % 5;
                int t = hash(mx, fy + 101, mz) % 12;
                int y = fy + 1;
                if (inHole(holes, x, y, z)) continue;
                // ceilings: grid lights (each module commits to its source);
                // the top storey gets none
                if (lx == 2 && lz == 2 && k < b.floors - 1 && fy + FLOOR < H) {
                    if (hash(mx, fy, mz) % 3 != 0)
                        put(level, x, fy + 4, z, hash(mx, fy + 7, mz) % 3 == 0
                                ? Blocks.SEA_LANTERN.defaultBlockState() : Blocks.REDSTONE_LAMP.defaultBlockState());
                }
                BlockState s = null;
                BlockState above = null;
                // On the ground floor t 0..3 gives a counter, 4..6 a shelf wall, 7..9 goods
                // tables, and 10..11 nothing.
                if (k == 0) { // display floor: counters, shelves, display tables
                    if (t < 4) s = (lz == 1 && lx <= 3) ? Blocks.SMOOTH_QUARTZ.defaultBlockState()
                            : (lz == 1 && lx == 4) ? slab(Blocks.SMOOTH_QUARTZ_SLAB, SlabType.TOP) : null;
                    else if (t < 7) { if (lx == 0 && lz <= 3) { s = Blocks.BOOKSHELF.defaultBlockState();
                            above = Blocks.BOOKSHELF.defaultBlockState(); } }
                    else if (t < 10 && (lx == 1 || lx == 3) && (lz == 1 || lz == 3)) {
                        s = slab(Blocks.SPRUCE_SLAB, SlabType.TOP);
                        above = GOODS[(hash(x, y, z) % GOODS.length)]; // goods on the table
                    }
                } else switch (t) { // offices / flats: desks, sofa bays, shelving
                    case 0, 1, 2, 8, 9 -> { // desk bay
                        if ((lx == 1 || lx == 2) && lz == 2) s = slab(Blocks.SPRUCE_SLAB, SlabType.TOP);
                        else if ((lx == 1 || lx == 2) && lz == 1) s = stair(Blocks.DARK_OAK_STAIRS, Direction.NORTH);
                        else if ((lx == 1 || lx == 2) && lz == 3) s = stair(Blocks.DARK_OAK_STAIRS, Direction.SOUTH);
                        if (lx == 2 && lz == 2 && hash(x, y, z) % 2 == 0)
                            above = Blocks.POTTED_AZALEA.defaultBlockState();
                    }
                    case 3 -> { // sofa bay: a three-piece around a low table
                        Block cush = cushions[hash(mx, fy, mz) % cushions.length];
                        if (lz == 1 && lx >= 1 && lx <= 3) s = lx == 2 ? cush.defaultBlockState()
                                : stair(stairsOf(cush), lx == 1 ? Direction.EAST : Direction.WEST);
                        else if (lz == 3 && lx == 2) s = slab(Blocks.SPRUCE_SLAB, SlabType.BOTTOM);
                    }
                    case 4 -> { if (lx == 0 && lz <= 3) { s = Blocks.BOOKSHELF.defaultBlockState();
                            if (lz % 2 == 0) above = Blocks.BOOKSHELF.defaultBlockState(); } }
                    case 5 -> { // window seat: glass band, potted plant
                        if (lz == 0 && lx <= 3) s = Blocks.STAINED_GLASS_PANE.white().defaultBlockState();
                        if (lz == 2 && lx == 2) s = Blocks.POTTED_AZALEA.defaultBlockState();
                    }
                    case 6 -> { // counter run with stools
                        if (lz == 2 && lx >= 1 && lx <= 3) s = slab(Blocks.SMOOTH_QUARTZ_SLAB, SlabType.TOP);
                        else if ((lz == 1 || lz == 3) && lx >= 1 && lx <= 3 && lx != 2)
                            s = stair(Blocks.DARK_OAK_STAIRS, lz == 1 ? Direction.NORTH : Direction.SOUTH);
                    }
                    case 7 -> { // underfoot: a low table and scattered carpet
                        if (lx == 2 && lz == 2) s = slab(Blocks.SPRUCE_SLAB, SlabType.BOTTOM);
                        else if (roll(x, y, z, 30)) s = Blocks.CARPET.white().defaultBlockState();
                    }
                    default -> { if (lx == 4 && lz == 4 && hash(x, y, z) % 3 == 0)
                            s = Blocks.POTTED_AZALEA.defaultBlockState(); }
                }
                // Furniture is placed only into air over a non-air floor, so slab gaps and
                // breaches stay open and walls are not overwritten. The block above is put without
                // those checks.
                if (s != null && in(x, y, z) && at(level, x, y, z).isAir() && !at(level, x, fy, z).isAir()) {
                    put(level, x, y, z, s);
                    if (above != null) put(level, x, y + 1, z, above);
                }
            }
    }

    /**
     * Matches the cushion wool to its stair; gray and any unlisted colour give gray stairs.
     */
    private static Block stairsOf(Block wool) {
        if (wool == Blocks.WOOL.blue()) return Blocks.WOOL_STAIRS.blue();
        if (wool == Blocks.WOOL.brown()) return Blocks.WOOL_STAIRS.brown();
        if (wool == Blocks.WOOL.red()) return Blocks.WOOL_STAIRS.red();
        if (wool == Blocks.WOOL.lightGray()) return Blocks.WOOL_STAIRS.lightGray();
        if (wool == Blocks.WOOL.cyan()) return Blocks.WOOL_STAIRS.cyan();
        return Blocks.WOOL_STAIRS.gray();
    }

    /** Roofs: rooftop plant and, sometimes, a billboard along the front. */
    private void roof(WorldGenLevel level, Bldg b, RandomSource r, boolean sheared) {
        // A sheared building has no flat roof, so neither plant nor billboard is added.
        if (sheared) return; // the slope leaves no flat roof
        int H = b.height(), y = H + 1;
        // Three draws per axis are made even when the spot is outside the clip, keeping the stream
        // aligned for the billboard draws across passes.
        for (int i = 0; i < 3; i++) { // AC plant on pads
            int x = b.x0 + 2 + r.nextInt(Math.max(1, b.x1 - b.x0 - 3));
            int z = b.z0 + 2 + r.nextInt(Math.max(1, b.z1 - b.z0 - 3));
            // The pad needs a solid block at H, so gaps in the roof slab get no unit.
            if (in(x, y, z) && at(level, x, H, z).isSolid()) {
                put(level, x, y, z, Blocks.SMOOTH_STONE);
                put(level, x, y + 1, z, Blocks.IRON_TRAPDOOR);
            }
        }
        // Billboard: an iron-bar footing under a coloured panel with a white stripe.
        if (r.nextInt(100) >= 45) return;
        boolean xs = b.front == Direction.NORTH || b.front == Direction.SOUTH;
        // Example x0 16, x1 30: span 14 gives len 10, running from x 17 to 26, one row inside the
        // front wall.
        int len = Math.min(10, (xs ? b.x1 - b.x0 : b.z1 - b.z0) - 2);
        int from = (xs ? b.x0 : b.z0) + 1;
        int fixed = switch (b.front) {
            case NORTH -> b.z0 + 1; case SOUTH -> b.z1 - 1;
            case WEST -> b.x0 + 1; default -> b.x1 - 1;
        };
        BlockState panel = SIGNS[r.nextInt(SIGNS.length)];
        for (int a = from; a < from + len; a++) {
            int x = xs ? a : fixed, z = xs ? fixed : a;
            put(level, x, y, z, Blocks.IRON_BARS);
            for (int h = 1; h <= 5; h++) {
                // Row 3 carries a white stripe broken at every third column; about 8% of panel
                // blocks are left out as cracks.
                boolean band = h == 3 && a % 3 != 0;
                if (roll(x, y + h, z, 8)) continue; // a cracked panel
                put(level, x, y + h, z, band ? LINE : panel);
            }
        }
    }

    /** Vertical signs flying off the façade over the street. */
    private void verticalSign(WorldGenLevel level, Bldg b, RandomSource r) {
        // Buildings under three floors skip the check without drawing from the stream.
        if (b.floors < 3 || r.nextInt(100) >= 60) return;
        int x, z;
        // Hangs one block outside the front wall, one block in from an end.
        switch (b.front) {
            case NORTH -> { x = b.x0 + 1; z = b.z0 - 1; }
            case SOUTH -> { x = b.x1 - 1; z = b.z1 + 1; }
            case WEST -> { x = b.x0 - 1; z = b.z1 - 1; }
            default -> { x = b.x1 + 1; z = b.z0 + 1; }
        }
        BlockState col = SIGNS[r.nextInt(SIGNS.length)];
        // Example 3 floors (H 12): to = min(10, 12..19) = 10. A white band falls every third block
        // starting at y 7.
        int from = 6, to = Math.min(b.height() - 2, from + 6 + r.nextInt(8));
        for (int y = from; y <= to; y++) put(level, x, y, z, ((y - from) % 3 == 1) ? LINE : col);
    }

    /**
     * Sets the block directly instead of through put, so it checks the clip itself; the loot seed
     * mixes the piece seed with the barrel position.
     */
    private void barrel(WorldGenLevel level, int x, int y, int z) {
        if (!in(x, y, z)) return;
        BlockPos p = new BlockPos(x0 + x, base + y, z0 + z);
        level.setBlock(p, Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP), 2);
        if (level.getBlockEntity(p) instanceof RandomizableContainerBlockEntity c)
            c.setLootTable(ShibuyaPiece.LOOT, seed ^ hash(x, y, z));
    }

    // ── Featured cells ───────────────────────────────────────────────────────

    /** A collapsed block: a rubble heap with exposed rebar and standing wall stubs. */
    private void collapsed(WorldGenLevel level) {
        int c = CELL / 2;
        // floorMod keeps the index non-negative for negative seeds.
        Style st = STYLES[Math.floorMod(seed, STYLES.length)]; // one building, stable across overlaps
        for (int x = Math.max(B0, lx0); x <= Math.min(B1, lx1); x++)
            for (int z = Math.max(B0, lz0); z <= Math.min(B1, lz1); z++) {
                // d is distance from the centre divided by 14, and h = round((1 − d²)·6) plus 0 or
                // 1. The centre gets 6 or 7, distance 14 gets 0 or 1, and the lot corners go
                // negative and get nothing.
                double d = Math.hypot(x - c, z - c) / 14.0;
                int h = (int) Math.round((1 - d * d) * 6) + hash(x, 3, z) % 2;
                put(level, x, 0, z, Blocks.COARSE_DIRT);
                for (int y = 1; y <= h; y++) { // jagged fall: a collapse, not a bunker
                    // Each block is wall 40%, band 10%, or random rubble 50%.
                    int k = hash(x, y, z) % 10;
                    put(level, x, y, z, k < 4 ? st.wall() : k < 5 ? st.band()
                            : RUBBLE[hash(x, y + 9, z) % RUBBLE.length]);
                }
                // Rebar rises three bars above about 3% of heap columns taller than one block.
                if (h > 1 && roll(x, 40, z, 3)) // exposed rebar stabs
                    for (int y = h + 1; y <= h + 3; y++) put(level, x, y, z, Blocks.IRON_BARS);
                // a few jagged walls still standing around the heap
                boolean stub = (x == B0 + 2 || x == B1 - 2 || z == B0 + 2 || z == B1 - 2)
                        && hash(x / 3, 9, z / 3) % 3 == 0;
                // A stub rises from the heap top to 3..7 blocks above it, with a band on every
                // fourth y.
                if (stub) for (int y = Math.max(1, h); y <= h + 3 + hash(x, 5, z) % 5; y++)
                    put(level, x, y, z, (y % FLOOR == 0) ? st.band() : st.wall());
            }
        // The heap centre is 6 or 7 high, so the barrel sits on it or replaces its top block.
        barrel(level, c, 7, c); // the loot, atop the heap
    }

    /** Tiled plaza around a scorched pit, with benches and planters. */
    private void plaza(WorldGenLevel level) {
        int c = CELL / 2;
        for (int x = Math.max(B0, lx0); x <= Math.min(B1, lx1); x++)
            for (int z = Math.max(B0, lz0); z <= Math.min(B1, lz1); z++) {
                double d = Math.hypot(x - c, z - c);
                // Granite and white tile alternate in 3×3 squares.
                BlockState s = ((x / 3 + z / 3) % 2 == 0) ? Blocks.POLISHED_GRANITE.defaultBlockState() : TILE_A;
                // Inside radius 6 the tiles become scorched dirt or soot; inside 4 the surface is
                // removed and inside 3 the block below too, forming the pit.
                if (d < 6) s = roll(x, 4, z, 40) ? SOOT : Blocks.COARSE_DIRT.defaultBlockState();
                put(level, x, 0, z, s);
                if (d < 4) put(level, x, 0, z, AIR); // the pit
                if (d < 3) put(level, x, -1, z, AIR);
            }
        // planters with greenery at four points, benches facing the centre
        for (int[] t : new int[][]{{12, 12}, {35, 12}, {12, 35}, {35, 35}}) {
            planter(level, t[0], t[1]); tree(level, t[0], t[1]);
        }
        // Two rows of four benches on x 18..21: at z 32 facing north and z 15 facing south.
        for (int i = 0; i < 4; i++) bench(level, c - 6 + i, c + 8, Direction.NORTH);
        for (int i = 0; i < 4; i++) bench(level, c - 6 + i, c - 9, Direction.SOUTH);
    }

    /** A city park: path cross and ring, a pond, hedges, trees and benches. */
    private void park(WorldGenLevel level) {
        int c = CELL / 2;
        for (int x = Math.max(B0, lx0); x <= Math.min(B1, lx1); x++)
            for (int z = Math.max(B0, lz0); z <= Math.min(B1, lz1); z++) {
                // The hedge runs along the lot edge except the three-block gaps where the cross
                // paths leave.
                boolean hedge = (x == B0 || x == B1 || z == B0 || z == B1) && Math.abs(x - c) > 1 && Math.abs(z - c) > 1;
                // Paths are the three-wide cross through the centre plus a ring about radius 8.
                boolean path = Math.abs(x - c) <= 1 || Math.abs(z - c) <= 1
                        || Math.abs(Math.hypot(x - c, z - c) - 8) < 1;
                double d = Math.hypot(x - c, z - c);
                put(level, x, 0, z, path ? Blocks.PACKED_MUD.defaultBlockState()
                        : roll(x, 0, z, 6) ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState());
                // Water fills within 2.6 of the centre; 2.6..3.5 is a smooth-stone rim with a slab
                // on top.
                if (d <= 3.5) { put(level, x, 0, z, d > 2.6 ? Blocks.SMOOTH_STONE.defaultBlockState()
                        : Blocks.WATER.defaultBlockState());
                    if (d > 2.6) put(level, x, 1, z, slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM)); } // pond rim
                // Outside the paths and beyond radius 4, about 10% of grass gets a plant, a poppy
                // one time in three.
                if (hedge) put(level, x, 1, z, LEAVES);
                else if (!path && d > 4 && roll(x, 1, z, 10))
                    put(level, x, 1, z, hash(x, 2, z) % 3 == 0 ? Blocks.POPPY : Blocks.SHORT_GRASS);
            }
        // Four corner trees plus two at (29, 13) and (13, 29) near the path ring.
        for (int[] t : new int[][]{{13, 13}, {34, 14}, {14, 34}, {34, 34}, {c + 5, c - 11}, {c - 11, c + 5}})
            tree(level, t[0], t[1]);
        // Three benches on each side of the pond at z 18 and z 30, facing it.
        for (int i = -1; i <= 1; i++) {
            bench(level, c + i, c - 6, Direction.SOUTH);
            bench(level, c + i, c + 6, Direction.NORTH);
        }
        // The post stands in the pond's centre water block.
        put(level, c, 1, c, Blocks.MOSSY_STONE_BRICK_WALL); // a short mossy post in the pond
        put(level, c, 2, c, Blocks.MOSSY_STONE_BRICK_WALL);
    }

    private void planter(WorldGenLevel level, int x, int z) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                if (dx != 0 || dz != 0) put(level, x + dx, 1, z + dz, slab(Blocks.SMOOTH_STONE_SLAB, SlabType.BOTTOM));
    }

    private void bench(WorldGenLevel level, int x, int z, Direction facing) {
        put(level, x, 1, z, stair(Blocks.SPRUCE_STAIRS, facing));
    }

    // ── Fighters: plainclothes brawlers on the streets ──────────────────────

    /** Sometimes one or two fighters on the pavement along local x = 7. */
    private void fighters(WorldGenLevel level) {
        // Its own salted stream, so spawning choices don't disturb the other streams.
        RandomSource r = RandomSource.create(seed ^ 0xF16E7L);
        int n = r.nextInt(100) < 45 ? 1 + r.nextInt(2) : 0;
        for (int i = 0; i < n; i++) {
            // x 7 is the west tactile strip and z runs 10..37. Draws happen before the clip test
            // so the stream stays aligned across passes.
            int x = 7, z = 10 + r.nextInt(CELL - 20), y = 1;
            NpcKind kind = ShibuyaRoster.anonymous(r);
            if (in(x, y, z) && at(level, x, y, z).isAir())
                DojoRoster.spawn(level, new BlockPos(x0 + x, base + y, z0 + z), kind, r);
        }
    }

    // ── Shared helpers ───────────────────────────────────────────────────────

    /** Median ground height of one piece, from a 3×3 grid of samples. */
    static int groundOf(Ground.Terrain t, int x0, int z0) {
        // Samples at offsets 8, 24 and 40 on each axis (CELL/6 then steps of CELL/3) give nine
        // heights; sorting and taking index 4 gives the median.
        int[] h = new int[9];
        int i = 0;
        for (int dx = CELL / 6; dx < CELL; dx += CELL / 3)
            for (int dz = CELL / 6; dz < CELL; dz += CELL / 3)
                h[i++] = t.ground(x0 + dx, z0 + dz);
        Arrays.sort(h);
        return h[4]; // median
    }

    /**
     * Spawns only if the point is inside the current clip, so only a pass whose box contains it
     * adds the spirit.
     */
    private void curse(WorldGenLevel level, int x, int y, int z, RandomSource r,
                       Grade... grades) {
        if (!in(x, y, z)) return;
        BlockPos p = new BlockPos(x0 + x, base + y, z0 + z);
        try {
            // Any runtime failure while creating or adding the entity is logged and skipped, so
            // structure placement continues.
            CursedSpirit cs = ModEntities.spirit(Curses.pick(r, grades))
                    .create(level.getLevel(), EntitySpawnReason.STRUCTURE);
            if (cs == null) return;
            // Centres the spirit on the block with a random yaw taken from the supplied stream.
            cs.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, r.nextFloat() * 360, 0);
            cs.finalizeSpawn(level, level.getCurrentDifficultyAt(p), EntitySpawnReason.STRUCTURE, null);
            // Marked persistent so it is not despawned like a natural mob.
            cs.setPersistenceRequired();
            level.addFreshEntityWithPassengers(cs);
        } catch (RuntimeException e) {
            JJK.LOGGER.warn("Shibuya curse spawn failed at {}", p, e);
        }
    }
}
