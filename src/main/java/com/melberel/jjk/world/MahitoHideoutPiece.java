/*
 * Builds an underground sewer hideout with a surface yard above it, in part coordinates where y 0
 * is yard ground level and the bore floor sits at F. postProcess runs the builders in a fixed
 * order, and several later builders carve through earlier ones: the culvert, den and cells all
 * open holes in the bore's north wall at SZ0. Most random-looking detail comes from hash of the
 * position, so a block is the same whichever chunk pass places it. The roster of spirits is drawn
 * from the piece's seed, so the same seed always yields the same inhabitants.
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
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

/** Mahito's hideout: a storm-drain sewer bore, a stepped culvert down from a surface shed, a den and holding cells
 *  underground, with a manhole up into an overgrown, fenced yard. */
public class MahitoHideoutPiece extends SitePiece {

    /**
     * Loot table for the single chest placed in the den.
     */
    static final ResourceKey<LootTable> LOOT = loot("chests/mahito_hideout");

    /** Percent chance that Mahito himself joins the roster. */
    public static final int MAHITO_CHANCE = 15;

    /**
     * F is the y of the bore and den floors, and CEIL is the y of their brick vaults; the bore's
     * shell spans CEIL - 8 up to CEIL, so -13 to -5.
     */
    private static final int F = -11, CEIL = -5;
    /** The sewer bore's z extent. */
    private static final int SZ0 = 17, SZ1 = 25;
    /** The culvert's wall columns. */
    private static final int CX0 = 9, CX1 = 14;
    /** Far z edge of the surface yard. */
    public static final int SURF_Z1 = 19;

    /**
     * Creates a fresh piece at a world position with a facing and the seed that drives its roster
     * and its spirits' random stream.
     */
    public MahitoHideoutPiece(int x, int y, int z, Direction facing, long seed) {
        super(WorldSetup.MAHITO_PIECE.get(), x, y, z, facing, SiteKind.MAHITO, seed);
    }

    /**
     * Restores a piece from saved data; the seed used by roster and inhabitants is read back by
     * the superclass.
     */
    public MahitoHideoutPiece(CompoundTag tag) {
        super(WorldSetup.MAHITO_PIECE.get(), tag);
    }

    /**
     * XORs the seed with a constant so this stream differs from the one inhabitants builds from
     * the same seed. The list is always ordered transfigured first, then the fitting picks, then
     * Mahito, with 4 to 8 entries in total.
     */
    public static List<SpiritKind> roster(long seed) {
        var r = RandomSource.create(seed ^ 0x3a417L);
        var out = new ArrayList<SpiritKind>();
        // nextInt(3) gives 0..2, so 3 to 5 transfigured; for example a draw of 2 gives 5.
        int t = 3 + r.nextInt(3);
        for (int i = 0; i < t; i++) out.add(SpiritKind.TRANSFIGURED);
        // One or two picks from fitting, which inhabitants places at the elite spots.
        int g = 1 + r.nextInt(2);
        for (int i = 0; i < g; i++) out.add(fitting(r, 2f, 3f, false, Grade.GRADE_2));
        // nextInt(100) is 0..99, so values 0..14 add Mahito: 15 chances in 100.
        if (r.nextInt(100) < MAHITO_CHANCE) out.add(SpiritKind.MAHITO);
        return out;
    }

    /** The surface footprint: the full width of the piece out to the yard's fence. */
    public Ground.Site surfaceSite(Ground.Site site) {
        // Maps opposite corners of the yard through worldPos; the facing can make either corner
        // the larger one on each axis, so min and abs recover the box. For example, corners at x
        // 100 and 77 give x0 = 77 and a width of 24.
        BlockPos a = worldPos(0, 0, 0), b = worldPos(width - 1, 0, SURF_Z1);
        int x0 = Math.min(a.getX(), b.getX()), z0 = Math.min(a.getZ(), b.getZ());
        return new Ground.Site(x0, z0, site.base(),
                Math.abs(a.getX() - b.getX()) + 1, Math.abs(a.getZ() - b.getZ()) + 1,
                site.spread(), site.ring(), site.wet());
    }

    /** Middle of the den's floor. */
    public BlockPos denCenter() { return worldPos(4, F + 1, 12); }

    /** Middle of the sewer bore, over the channel. */
    public BlockPos sewerCenter() { return worldPos(12, F + 1, 21); }

    /**
     * Places every block of the piece, then spawns its inhabitants.
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator gen, RandomSource rand,
                            BoundingBox box, ChunkPos chunk, BlockPos center) {
        // The order matters. The culvert, den and cells must run after the sewer, because each one
        // cuts its opening through the bore wall at z = SZ0.
        sewer(level, box); culvert(level, box); den(level, box); cells(level, box); manhole(level, box);
        // Runs after the shed's blocks are set, because the yard pass skips any column whose y 1
        // block is not air.
        surface(level, box);
        // Spawning comes last so spirits land in finished rooms.
        inhabitants(level, box);
    }

    /** Weathered brickwork, mixed per position. */
    private BlockState brick(int x, int y, int z) {
        // Buckets 0..99 into shares of 46, 16, 14, 12, 7 and 5 percent; for example h = 70 falls
        // between 62 and 76 and gives stone bricks.
        int h = hash(x, y, z) % 100;
        return h < 46 ? s(Blocks.BRICKS) : h < 62 ? s(Blocks.MUD_BRICKS)
                : h < 76 ? s(Blocks.STONE_BRICKS)
                : h < 88 ? s(Blocks.CRACKED_STONE_BRICKS)
                : h < 95 ? s(Blocks.MOSSY_STONE_BRICKS) : s(Blocks.PACKED_MUD);
    }

    /** The storm-drain bore (part coords z=17..25, floor -11): brick walls and vault, a water channel down the
     *  middle, walkways on either side and a barred outflow at the east end. */
    private void sewer(WorldGenLevel level, BoundingBox box) {
        // The bore spans x 0..23 and z SZ0..SZ1; x 0 and 23 are its end walls.
        for (int x = 0; x <= 23; x++)
        for (int z = SZ0; z <= SZ1; z++) {
            boolean end = x == 0 || x == 23, wall = z == SZ0 || z == SZ1;
            // Water channel down the middle of the bore.
            boolean channel = z >= 20 && z <= 22;
            // y runs from CEIL - 8 (-13), the brick bottom, up to CEIL (-5), the vault.
            for (int y = CEIL - 8; y <= CEIL; y++) {
                BlockState st;
                // End walls, side walls, vault and bottom layer are all brick; the inner cases
                // fill the channel with water at F - 1 and F, and lay walkways at F.
                if (end || wall || y == CEIL || y == CEIL - 8) st = brick(x, y, z);
                else if (channel) st = (y == F - 1 || y == F) ? s(Blocks.WATER) : y < F - 1 ? s(Blocks.MUD) : AIR;
                else st = y < F ? s(Blocks.STONE) : y == F
                        ? (z == 19 || z == 23 ? s(Blocks.STONE_BRICKS)
                                : (x % 3 == 0 ? s(Blocks.CRACKED_STONE_BRICKS) : s(Blocks.SMOOTH_STONE)))
                        : AIR;
                // A brick ledge under the vault along both sides, trimmed with upside-down stairs.
                if (!end && !wall && y == CEIL - 1 && (z == 18 || z == 24)) st = brick(x, y, z);
                // Runs after the brick ledge line, so at y CEIL - 1 the stair trim covers z 19 and
                // 23 while bricks stay at z 18 and 24.
                if (!end && !wall && y == CEIL - 1 && (z == 19 || z == 23))
                    st = upside(Blocks.BRICK_STAIRS, z == 19 ? BACK : FWD);
                // A second stair row one block lower, under the ledge bricks at z 18 and 24.
                if (!end && !wall && y == CEIL - 2 && (z == 18 || z == 24))
                    st = upside(Blocks.BRICK_STAIRS, z == 18 ? BACK : FWD);
                set(level, box, x, y, z, st);
            }
        }
        // Setting DOWN to true makes the lichen face the floor block below it, which is what lets
        // it rest on the walkway.
        for (int x = 1; x <= 22; x++)                            // glow lichen on the walkways
        for (int z : new int[]{19, 23}) {
            if (hash(x, 9, z) % 5 == 0)
                set(level, box, x, F + 1, z, s(Blocks.GLOW_LICHEN)
                        .setValue(BlockStateProperties.DOWN, true));
        }
        // Dots moss into the middle of the channel bed at F - 1, under the water.
        for (int x = 1; x <= 22; x++)                            // moss in the channel bed
            if (hash(x, 8, 21) % 6 == 0) set(level, box, x, F - 1, 21, s(Blocks.MOSS_BLOCK));
        // Barred outflow at the east end.
        for (int z = 20; z <= 22; z++) {
            // Replaces the x = 23 end wall across the channel width: water at F, then bars at F +
            // 1 and F + 2.
            for (int y = F; y <= F + 2; y++) set(level, box, 23, y, z, y == F ? s(Blocks.WATER) : s(Blocks.IRON_BARS));
            set(level, box, 23, F - 1, z, s(Blocks.WATER));
        }
        // Rubble heaped against the west end.
        for (int z = SZ0 + 1; z <= SZ1 - 1; z++)
        for (int y = F + 1; y <= CEIL - 1; y++) {
            // Keeps rubble out of the water channel at floor level, while still allowing it above
            // the channel.
            if (z < 20 || z > 22 || y > F) {
                int h = hash(1, y, z) % 100;
                // The heap is tallest at the channel's centre line z = 21. For z = 21 it reaches 4
                // or 5 blocks above F, and for z = 18 it reaches 3 or 4, because |z - 21| / 2 uses
                // integer division.
                if (y - F <= 4 - Math.abs(z - 21) / 2 + h % 2)
                    set(level, box, 1, y, z, h < 50 ? s(Blocks.COBBLESTONE) : h < 75 ? s(Blocks.GRAVEL) : brick(1, y, z));
            }
        }
        // Copper grates and rods along the south wall.
        for (int x = 2; x <= 22; x++)
            set(level, box, x, F + 3, SZ1 - 1,
                    x % 7 == 3 ? s(Blocks.COPPER_GRATE.waxed().weathered())
                            : s(Blocks.LIGHTNING_ROD.waxed().oxidized())
                                    .setValue(BlockStateProperties.FACING, Direction.EAST));
        // Each lantern hangs from a chain under the vault, over the channel's centre line.
        for (int x : new int[]{5, 13, 20}) {                      // hanging lanterns over the channel
            set(level, box, x, CEIL - 1, 21, s(Blocks.IRON_CHAIN));
            set(level, box, x, CEIL - 2, 21, hanging(Blocks.SOUL_LANTERN));
        }
        // Each column gets at most one item. h below 25 places roots at z 20..22, picked by h % 3,
        // and h from 25 to 33 places a cobweb over a walkway.
        for (int x = 2; x <= 21; x++) {                          // roots and cobwebs from the vault
            int h = hash(x, 30, 3) % 100;
            if (h < 25) set(level, box, x, CEIL - 1, 20 + h % 3, s(Blocks.HANGING_ROOTS));
            else if (h < 34) set(level, box, x, CEIL - 2, h % 2 == 0 ? 19 : 23, s(Blocks.COBWEB));
        }
        set(level, box, 8, F + 1, SZ1 - 1, s(Blocks.BARREL));
        set(level, box, 9, F + 1, SZ1 - 1, bottom(Blocks.SPRUCE_SLAB));
        set(level, box, 16, F + 1, SZ0 + 1, s(Blocks.COMPOSTER));
        // A paper item frame on the floor beside the south wall.
        frame(level, box, 11, F + 1, SZ1 - 2, Direction.UP, new ItemStack(Items.PAPER), true);
    }

    /** A stepped culvert descending from the surface shed down into the sewer bore. */
    private void culvert(WorldGenLevel level, BoundingBox box) {
        // The culvert drops one block per z step: floor is -2 at z 9 and -10 (F + 1) at z 17,
        // where it meets the bore.
        for (int z = 9; z <= 17; z++) {
            int floor = -2 - (z - 9);
            for (int x = 9; x <= 14; x++) {
                boolean wall = x == 9 || x == 14;
                // Each slice spans from one block under the step to a roof five blocks above it.
                for (int y = floor - 1; y <= floor + 5; y++) {
                    BlockState st;
                    if (y == floor + 5 || y == floor - 1) st = LGRAY;
                    else if (wall) st = hash(x, y, z) % 4 == 0 ? s(Blocks.ANDESITE) : LGRAY;
                    else st = y == floor ? (z == 17 ? s(Blocks.SMOOTH_STONE) : step(Blocks.ANDESITE_STAIRS, BACK))
                            : AIR;
                    // At z 17, y -7..-5 is the bore's vault band, so brick replaces the culvert's
                    // grey there.
                    if (z == 17 && y > floor + 3) st = brick(x, y, z);   // the bore wall caps the culvert
                    set(level, box, x, y, z, st);
                }
                // Smooth stone at F sits under the z 17 floor, because the opening cut below
                // clears that floor level at y -10.
                if (z == 17 && !wall) set(level, box, x, F, z, s(Blocks.SMOOTH_STONE));
            }
            // Lanterns and cobwebs at z 9, 12 and 15.
            if (z % 3 == 0) {
                set(level, box, 10, floor + 4, z, hanging(Blocks.SOUL_LANTERN));
                set(level, box, 13, floor + 1, z, s(Blocks.COBWEB));
            }
        }
        // Clears x 10..13, y -10..-8 in the bore wall at z 17, so the culvert's last step walks
        // straight into the bore.
        for (int x = 10; x <= 13; x++)            // and it opens into the bore
        for (int y = -10; y <= -8; y++) set(level, box, x, y, 17, AIR);
    }

    /** Ladder shaft from the sewer up to an iron trapdoor in the yard. */
    private void manhole(WorldGenLevel level, BoundingBox box) {
        // The shaft column sits over the bore's north walkway.
        int x = 20, z = 18;
        // Ladders run from just above the bore floor up to ground level 0, where an open iron
        // trapdoor caps the shaft.
        for (int y = F + 1; y <= 0; y++) {
            // The brick lining only starts above the vault at -5; below that the ladder hangs
            // inside the open bore.
            if (y > -5) for (int[] d : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}})
                set(level, box, x + d[0], y, z + d[1], y == 0 ? s(Blocks.POLISHED_ANDESITE)
                        : brick(x + d[0], y, z + d[1]));
            set(level, box, x, y, z, y == 0 ? trapdoor(Blocks.IRON_TRAPDOOR, BACK, true, Half.BOTTOM)
                    : s(Blocks.LADDER).setValue(LadderBlock.FACING, FWD));
        }
        set(level, box, x, -5, z, s(Blocks.LADDER).setValue(LadderBlock.FACING, FWD));
        set(level, box, x + 1, 1, z - 1, trapdoor(Blocks.IRON_TRAPDOOR, FWD, false, Half.BOTTOM));
    }

    /** The den: a walled room opening into the bore, with carpets, a desk, a bookcase wall and the loot chest. */
    private void den(WorldGenLevel level, BoundingBox box) {
        // The den spans x 0..8 and z 8..17, so its south wall is the bore wall at SZ0; fl is the
        // standing level just above the floor.
        int x0 = 0, x1 = 8, z0 = 8, z1 = 17; int fl = F + 1;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            boolean wall = x == x0 || x == x1 || z == z0 || z == z1;
            for (int y = F; y <= CEIL; y++) {
                BlockState st;
                // The floor alternates by the parity of x + z into a checkerboard.
                if (y == F) st = wall ? brick(x, y, z) : ((x + z) % 2 == 0 ? s(Blocks.POLISHED_ANDESITE) : s(Blocks.SMOOTH_STONE));
                else if (y == CEIL || wall) st = z == z1 && y <= CEIL ? (y <= F || y > F + 3 || x != 4 && x != 5 ? brick(x, y, z) : AIR)
                        : (z == z1 ? AIR : brick(x, y, z));
                else st = AIR;
                set(level, box, x, y, z, st);
            }
            set(level, box, x, F - 1, z, s(Blocks.STONE));
        }
        // Brown wherever x + z is divisible by 4; for example x 2, z 10 gives 12, which is brown.
        for (int x = 2; x <= 6; x++) for (int z = 10; z <= 12; z++) // carpet
            set(level, box, x, fl, z, (x + z) % 4 == 0 ? Blocks.CARPET.brown() : Blocks.CARPET.red());
        for (int x = 3; x <= 5; x++)
            set(level, box, x, fl, 14, s(Blocks.WOOL_STAIRS.red())
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, FWD));
        set(level, box, 2, fl, 14, bottom(Blocks.WOOL_SLAB.brown()));
        set(level, box, 6, fl, 14, bottom(Blocks.WOOL_SLAB.brown()));
        set(level, box, 4, fl, 12, trapdoor(Blocks.SPRUCE_TRAPDOOR, FWD, false, Half.TOP));
        set(level, box, 3, fl, 12, trapdoor(Blocks.SPRUCE_TRAPDOOR, FWD, false, Half.TOP));
        // The desk.
        set(level, box, 3, fl, 9, s(Blocks.DARK_OAK_PLANKS));
        set(level, box, 4, fl, 9, s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.SOUTH));
        set(level, box, 5, fl, 9, s(Blocks.DARK_OAK_PLANKS));
        set(level, box, 4, fl + 1, 9, BLACK);
        set(level, box, 3, fl + 1, 9, s(Blocks.STAINED_GLASS.black()));
        set(level, box, 5, fl + 1, 9, s(Blocks.STAINED_GLASS.black()));
        set(level, box, 4, fl + 2, 9, bottom(Blocks.CONCRETE_SLAB.black()));
        // Bookcase wall.
        for (int z = 9; z <= 13; z++) {
            set(level, box, 1, fl, z,
                    z % 2 == 0 ? s(Blocks.BOOKSHELF)
                            : s(Blocks.CHISELED_BOOKSHELF).setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT));
            set(level, box, 1, fl + 1, z, s(Blocks.BOOKSHELF));
            set(level, box, 1, fl + 2, z, z == 11 ? s(Blocks.CHISELED_BOOKSHELF)
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT) : s(Blocks.BOOKSHELF));
        }
        frame(level, box, 3, fl + 1, 12, Direction.UP, new ItemStack(Items.BOOK), true);
        frame(level, box, 6, fl, 11, Direction.UP, new ItemStack(Items.WRITABLE_BOOK), true);
        set(level, box, 7, fl, 14, s(Blocks.DARK_OAK_FENCE));
        set(level, box, 7, fl + 1, 14, s(Blocks.LANTERN));
        set(level, box, 7, fl, 9, top(Blocks.SPRUCE_SLAB));
        set(level, box, 7, fl + 1, 9, candles(Blocks.DYED_CANDLE.white(), 3, true));
        // The piece's only loot chest, filled from LOOT.
        chest(level, box, 7, fl, 10, LEFT, LOOT);
        set(level, box, 7, fl, 12, s(Blocks.DECORATED_POT));
        // Wool piled against the north wall.
        for (int[] p : new int[][]{{6, 3}, {7, 2}}) set(level, box, p[0], fl + p[1], 8, Blocks.WOOL.lightGray().defaultBlockState());
        set(level, box, 6, fl + 2, 8, Blocks.WOOL.white().defaultBlockState());
        set(level, box, 4, -6, 12, s(Blocks.IRON_CHAIN));
        set(level, box, 4, -7, 12, hanging(Blocks.LANTERN));
    }

    /** The holding cells east of the den: walled, split by a brick divider and a row of iron bars, opening into
     *  the bore. */
    private void cells(WorldGenLevel level, BoundingBox box) {
        // The cells span x 15..23 and z 8..16, directly north of the bore.
        int x0 = 15, x1 = 23, z0 = 8, z1 = 16; int fl = F + 1;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            boolean wall = x == x0 || x == x1 || z == z0 || z == z1;
            for (int y = F; y <= CEIL; y++) {
                BlockState st = (y == F || y == CEIL || wall) ? brick(x, y, z) : AIR;
                if (y == F && !wall) st = hash(x, y, z) % 3 == 0 ? s(Blocks.COARSE_DIRT) : s(Blocks.COBBLESTONE);
                set(level, box, x, y, z, st);
            }
            set(level, box, x, F - 1, z, s(Blocks.STONE));
        }
        // Cuts x 18..19, three blocks high, through both the cells' south wall and the bore's
        // north wall at SZ0, since the two walls sit side by side.
        for (int x = 18; x <= 19; x++) for (int y = fl; y <= fl + 2; y++) {  // corridor into the bore
            set(level, box, x, y, z1, AIR); set(level, box, x, y, SZ0, AIR);
        }
        // Brick divider between the two cells.
        for (int y = fl; y <= CEIL - 1; y++) set(level, box, 19, y, 9, brick(19, y, 9));
        // Together with the neighbouring rows, this makes a solid divider at x 19 for z 9..11.
        for (int y = fl; y <= CEIL - 1; y++) set(level, box, 19, y, 10, brick(19, y, 10));
        for (int y = fl; y <= CEIL - 1; y++) set(level, box, 19, y, 11, brick(19, y, 11));
        // Row z 12 holds the bars, with brick kept at x 19 to continue the divider.
        for (int x = x0 + 1; x <= x1 - 1; x++)
            if (x == 19) for (int y = fl; y <= CEIL - 1; y++) set(level, box, x, y, 12, brick(x, y, 12));
            else for (int y = fl; y <= CEIL - 1; y++) {
                // The bars are torn open at the east end.
                boolean bent = x >= x0 + 6 && y <= fl + 1;
                set(level, box, x, y, 12, bent ? AIR : s(Blocks.IRON_BARS));
            }
        set(level, box, x0 + 1, fl, 9, s(Blocks.HAY_BLOCK));
        set(level, box, x0 + 1, fl + 2, 9, s(Blocks.IRON_CHAIN));
        set(level, box, x1 - 1, fl + 2, 9, s(Blocks.IRON_CHAIN));
        set(level, box, x1 - 1, fl, 9, s(Blocks.CAULDRON));
        set(level, box, x0 + 1, fl, 15, s(Blocks.POLISHED_ANDESITE));
        set(level, box, x0 + 2, fl, 15, s(Blocks.POLISHED_ANDESITE));
        set(level, box, x0 + 1, fl + 1, 15, s(Blocks.SOUL_LANTERN));
        set(level, box, x1 - 1, fl, 15, s(Blocks.BONE_BLOCK));
        set(level, box, x1 - 1, fl, 14, bottom(Blocks.SMOOTH_STONE_SLAB));
        set(level, box, x0 + 4, CEIL - 1, 14, hanging(Blocks.SOUL_LANTERN));
    }

    /** The surface: the shed over the culvert head, the overgrown yard with its trees, and the fence along the
     *  yard's far edge. */
    private void surface(WorldGenLevel level, BoundingBox box) {
        // === the shed over the culvert head ============================================================
        for (int z = 0; z <= 8; z++)
        for (int x = 8; x <= 15; x++) {
            // lip is the outer rim columns (x 8 and 15), and side is the inner wall columns (x 9
            // and 14).
            boolean lip = x == 8 || x == 15, side = x == 9 || x == 14;
            for (int y = -3; y <= 3; y++) {
                // A null state leaves the existing block untouched.
                BlockState st = null;
                // The z 8 face is the culvert head. The mouth at x 10..13, y -1..1 is open, and
                // the rows above get bars at x 8, x 15 and every odd x.
                if (z == 8) {
                    boolean mouth = x > 9 && x < 14 && y >= -1 && y <= 1;
                    st = y <= 2 ? (mouth ? AIR : (y == 2 ? s(Blocks.POLISHED_ANDESITE) : LGRAY))
                            : (x == 8 || x == 15 || (x + 1) % 2 == 0 ? s(Blocks.IRON_BARS) : AIR);
                    // Bars across the top row of the mouth, leaving x 11 open.
                    if (mouth && y == 1 && x != 11) st = s(Blocks.IRON_BARS);
                } else if (lip) st = (y == 0) ? s(Blocks.POLISHED_ANDESITE)
                        : (y < 0 ? LGRAY : (y == 1 && hash(x, 1, z) % 3 != 0 ? s(Blocks.IRON_BARS) : AIR));
                else if (side) st = (y <= 0) ? (hash(x, y, z) % 5 == 0 ? s(Blocks.ANDESITE) : LGRAY) : AIR;
                else st = (y == -3) ? LGRAY : (y == -2
                        ? ((z >= 8) || (x != 11 && x != 12)
                                ? (hash(x, y, z) % 6 == 0 ? s(Blocks.MUD) : s(Blocks.SMOOTH_STONE))
                                : s(Blocks.WATER))
                        : AIR);   // a water gutter down the middle of the floor
                // Only rim columns above y 1 can stay null here; those are left to the world.
                if (st != null) set(level, box, x, y, z, st);
            }
            set(level, box, 11, -3, z, LGRAY); set(level, box, 12, -3, z, LGRAY);
        }
        // Close the gutter at the shed's back end.
        set(level, box, 11, -2, 0, s(Blocks.SMOOTH_STONE));
        set(level, box, 12, -2, 0, s(Blocks.SMOOTH_STONE));
        frame(level, box, 7, 1, 8, LEFT, new ItemStack(Items.PAPER), false);
        // Keep-out notice over the culvert mouth.
        sign(level, box, 11, 2, 7, Blocks.SPRUCE_WALL_SIGN, BACK, false, "立入禁止",
                "jjk.world.sign.keep_out", "", "jjk.world.sign.storm_drain_4");
        // Persistent, so the placed leaves never decay.
        var leaves = Blocks.OAK_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
        // === the yard terrain =========================================================================
        for (int x = 0; x <= 23; x++) for (int z = 0; z <= SURF_Z1; z++) {
            // Leave the shed's footprint alone.
            if (x >= 8 && x <= 15 && z <= 12) continue;
            // Skips columns that already have something at y 1, such as the shed.
            if (!get(level, box, x, 1, z).isAir()) continue;
            // 0..2 gives cracked bricks and 3..5 gives a slab at ground level; 6..29 short grass,
            // 30..37 tall grass, 38..43 fern, 44..45 dandelion; anything from 46 up stays bare.
            int h = hash(x, 50, z) % 100;
            if (h < 6) set(level, box, x, 0, z, h < 3 ? s(Blocks.CRACKED_STONE_BRICKS) : bottom(Blocks.SMOOTH_STONE_SLAB));
            else if (h < 30) set(level, box, x, 1, z, s(Blocks.SHORT_GRASS));
            else if (h < 38) {
                set(level, box, x, 1, z, s(Blocks.TALL_GRASS).setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));
                set(level, box, x, 2, z, s(Blocks.TALL_GRASS).setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
            } else if (h < 44) set(level, box, x, 1, z, s(Blocks.FERN));
            else if (h < 46) set(level, box, x, 1, z, s(Blocks.DANDELION));
        }
        // Four bushes, each a log at y 1 ringed by leaves. The condition excludes only the log's
        // own cell at y 1, so leaves also cap the log at y 2. About one leaf in four is dropped,
        // and a leaf is only placed over replaceable blocks.
        for (int[] b : new int[][]{{2, 3}, {5, 16}, {19, 13}, {22, 4}}) {
            set(level, box, b[0], 1, b[1], log(Blocks.OAK_LOG, Direction.Axis.Y));
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int y = 1; y <= 2; y++)
                if ((dx != 0 || dz != 0 || y == 2) && hash(b[0] + dx, y, b[1] + dz) % 4 != 0
                        && get(level, box, b[0] + dx, y, b[1] + dz).canBeReplaced())
                    set(level, box, b[0] + dx, y, b[1] + dz, leaves);
        }
        // The birch trunk runs from y 1 to 4, and the canopy starts at y 4.
        for (int y = 1; y <= 4; y++) set(level, box, 3, y, 10, log(Blocks.BIRCH_LOG, Direction.Axis.Y));
        // The canopy is a diamond with |dx| + |dz| up to 3 at y 4 and 5, shrinking to 1 at y 6
        // because of the +2. For example dx 1, dz 1 at y 6 gives 4, which is skipped. The air
        // check keeps the trunk at y 4.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int y = 4; y <= 6; y++)
            if (Math.abs(dx) + Math.abs(dz) + (y == 6 ? 2 : 0) <= 3 && hash(dx, y, dz) % 5 != 0
                    && get(level, box, 3 + dx, y, 10 + dz).isAir())
                set(level, box, 3 + dx, y, 10 + dz, Blocks.BIRCH_LEAVES.defaultBlockState()
                        .setValue(BlockStateProperties.PERSISTENT, true));
        // A broken fence along the yard's far edge.
        for (int x = 0; x <= 23; x++) if (hash(x, 60, 1) % 5 != 0) {
            // Every fourth x is a chain post; about one column in five has no fence piece at all.
            boolean post = x % 4 == 0;
            set(level, box, x, 1, SURF_Z1, post ? s(Blocks.IRON_CHAIN) : s(Blocks.IRON_BARS));
            set(level, box, x, 2, SURF_Z1,
                    post ? s(Blocks.IRON_CHAIN) : (hash(x, 61, 1) % 3 == 0 ? AIR : s(Blocks.IRON_BARS)));
        }
        set(level, box, 17, 1, 3, WHITE); set(level, box, 17, 2, 3, WHITE);
        set(level, box, 16, 1, 3, trapdoor(Blocks.IRON_TRAPDOOR, LEFT, true, Half.BOTTOM));
        set(level, box, 18, 1, 4, s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP));
        set(level, box, 6, 1, 7, s(Blocks.WOOL.black()));
        set(level, box, 6, 2, 7, bottom(Blocks.WOOL_SLAB.black()));
        set(level, box, 7, 1, 6, s(Blocks.CUT_COPPER.waxed().weathered()));
        set(level, box, 6, 1, 6, s(Blocks.DEAD_BUSH));
    }

    /**
     * Spawns the seed's roster at fixed spots in part coordinates, all at standing height F + 1.
     */
    private void inhabitants(WorldGenLevel level, BoundingBox box) {
        // The same seed gives the same list that roster returns to any other caller.
        var who = roster(seed);
        // A separate stream for the spirits themselves; it is advanced in roster order.
        var rot = RandomSource.create(seed ^ 0x9f1L);
        // Five spots match the most transfigured roster can draw, so with the indices wrapping, no
        // two transfigured share a spot.
        int[][] transfigured = {{17, F + 1, 10}, {21, F + 1, 10}, {7, F + 1, 23},
                                {15, F + 1, 19}, {17, F + 1, 24}};
        // Two spots match the most fitting picks; any other kind draws from here.
        int[][] elite = {{12, F + 1, 23}, {6, F + 1, 19}};
        int t = 0, e = 0;
        // t and e count placements per group, and the modulo wraps an index if a list is longer
        // than its spots.
        for (var k : who)
            if (k == SpiritKind.TRANSFIGURED) { var s = transfigured[t++ % transfigured.length];
                curseAt(level, box, s[0], s[1], s[2], k, rot, null); }
            else if (k == SpiritKind.MAHITO) curseAt(level, box, 4, F + 1, 13, k, rot, null);  // in the den
            else { var s = elite[e++ % elite.length]; curseAt(level, box, s[0], s[1], s[2], k, rot, null); }
    }
}
