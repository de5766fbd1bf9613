package com.melberel.jjk.world;

import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.sorcerer.Grade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.fish.TropicalFish;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BambooLeaves;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

/** The Zenin estate: a walled family compound with a gatehouse, courtyard, residence,
 * training hall, storehouse, pond, quarters and a curse pit, with Naoya and the clan's
 * retainers placed inside. */
public class ZeninEstatePiece extends SitePiece {

    /**
     * Loot table for the armory chest in the storehouse.
     */
    static final ResourceKey<LootTable> ARMORY = loot("chests/zenin_armory");
    /**
     * Loot table for the chest in the residence.
     */
    static final ResourceKey<LootTable> HOUSE = loot("chests/zenin_estate");

    /**
     * These are the wall ring bounds in local coordinates. The wall stands on these lines, and the
     * yard lies strictly inside.
     */
    private static final int WX0 = 1, WX1 = 39, WZ0 = 1, WZ1 = 38;
    private static final int CX = 20;
    /**
     * The residence walls run from RX0 to RX1 and RZ0 to RZ1. Its veranda reaches one block
     * further out on every side.
     */
    private static final int RX0 = 12, RX1 = 30, RZ0 = 24, RZ1 = 34;
    /**
     * The residence floor height. The other buildings derive theirs from it or set their own.
     */
    private static final int FY = 2;
    private static final int DX0 = 3, DX1 = 11, DZ0 = 5, DZ1 = 16;
    private static final int KX0 = 29, KX1 = 37, KZ0 = 5, KZ1 = 14;
    private static final BlockState POST = SitePiece.log(Blocks.DARK_OAK_LOG, Direction.Axis.Y);

    public ZeninEstatePiece(int ox, int oy, int oz, Direction facing, long seed) {
        super(WorldSetup.ZENIN_PIECE.get(), ox, oy, oz, facing, SiteKind.ZENIN, seed);
    }

    public ZeninEstatePiece(CompoundTag tag) {
        super(WorldSetup.ZENIN_PIECE.get(), tag);
    }

    /** Naoya first, then two to four graded retainers; Naobito may join second in line,
     * and Ranta often takes the last place */
    public static List<NpcKind> roster(long seed) {
        // XOR-ing the seed with a fixed constant gives the roster its own random stream, apart
        // from the fish and the curses, so the same seed always yields the same roster.
        RandomSource r = RandomSource.create(seed ^ 0x2E21L);
        List<NpcKind> out = new ArrayList<>();
        out.add(NpcKind.NAOYA);
        // Between two and four retainers, so the list holds three to six entries before any
        // replacement.
        int n = 2 + r.nextInt(3);
        for (int i = 0; i < n; i++) {
            // Each retainer is GRADE_1 with chance 2 in 5 and GRADE_2 otherwise.
            out.add(r.nextInt(5) < 2 ? NpcKind.GRADE_1 : NpcKind.GRADE_2);
        }
        // Inserting at index 1 puts Naobito right after Naoya and pushes the retainers back one
        // place.
        if (r.nextBoolean()) out.add(1, NpcKind.NAOBITO);
        // With chance 2 in 3, Ranta replaces the last entry. Since at least two retainers come
        // after Naoya and Naobito, this always replaces a retainer, never Naoya or Naobito.
        if (r.nextInt(3) != 0) out.set(out.size() - 1, NpcKind.RANTA);
        return out;
    }

    public BlockPos pitCenter() {
        return worldPos(35, -4, 27);
    }

    public BlockPos quartersCenter() {
        return worldPos(34, FY, 18);
    }

    /** the middle of the storehouse armory */
    public BlockPos armoryCenter() {
        // With KX0 = 29 and KX1 = 37 this gives x = 33, the column of the showpiece plinth.
        return worldPos((KX0 + KX1) / 2, FY, 10);
    }

    /** the middle of the residence hall */
    public BlockPos hallCenter() {
        // This works out to local (21, 3, 29), one above the residence floor, on the line of the
        // partition wall.
        return worldPos((RX0 + RX1) / 2, FY + 1, (RZ0 + RZ1) / 2);
    }

    /**
     * The order of the steps matters. grounds clears and covers the whole yard first, and each
     * later step overwrites what came before. details tests for air and grass, so it has to run
     * after the buildings. people runs last so the NPCs stand on finished floors.
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        grounds(level, box);
        wall(level, box);
        gate(level, box);
        courtyard(level, box);
        residence(level, box);
        trainingHall(level, box);
        storehouse(level, box);
        pond(level, box);
        backGarden(level, box);
        heiQuarters(level, box);
        cursePit(level, box);
        details(level, box);
        people(level, box);
    }

    /** ground cover inside the wall, cleared above, and paving in front of the gate */
    private void grounds(WorldGenLevel level, BoundingBox box) {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                // The test is strict, so the wall ring itself (x = WX0 or WX1, z = WZ0 or WZ1) is
                // not covered here. wall lays its own base there.
                boolean inside = x > WX0 && x < WX1 && z > WZ0 && z < WZ1;
                // Here h spans 0 to 99: under 12 gives moss (12%), 12 to 19 gives coarse dirt
                // (8%), and the rest is grass.
                int h = hash(x, 0, z) % 100;
                if (inside) {
                    set(level, box, x, 0, z, h < 12 ? s(Blocks.MOSS_BLOCK)
                            : h < 20 ? s(Blocks.COARSE_DIRT) : s(Blocks.GRASS_BLOCK));
                    // Only two layers are cleared. Anything taller already inside the footprint
                    // stays unless a later step replaces it.
                    for (int y = 1; y <= 2; y++) set(level, box, x, y, z, AIR);
                }
            }
        }
        // paving in front of the gate
        for (int x = CX - 4; x <= CX + 4; x++) {
            set(level, box, x, 0, 0, ((x + 1) % 2 == 0) ? s(Blocks.POLISHED_ANDESITE) : s(Blocks.STONE_BRICKS));
        }
    }

    /** the compound wall: stone base, white plaster between dark posts, tiled cap */
    private void wall(WorldGenLevel level, BoundingBox box) {
        for (int x = WX0; x <= WX1; x++) {
            for (int z = WZ0; z <= WZ1; z++) {
                // ex marks the north and south runs (z at an edge), ez the west and east runs. A
                // corner sets both.
                boolean ex = z == WZ0 || z == WZ1, ez = x == WX0 || x == WX1;
                if (!(ex || ez)) continue;
                // This leaves x = 17 to 23 open on the front run, exactly the span the gatehouse
                // covers.
                if (z == WZ0 && x >= CX - 3 && x <= CX + 3) continue;       // gate opening
                // i is the position along the run, so posts fall every five blocks on each run.
                int i = ex ? x : z;
                // Every corner is a post, whatever its position along the run.
                boolean post = (ex && ez) || i % 5 == 0;
                set(level, box, x, 0, z, Blocks.STONE_BRICKS);
                set(level, box, x, 1, z, hash(x, 1, z) % 6 == 0 ? Blocks.MOSSY_STONE_BRICKS : Blocks.STONE_BRICKS);
                // Posts are dark logs from y = 2 to y = 5. Bays between them are plaster for y = 2
                // to 4 with a stripped log at y = 5 laid along the run.
                for (int y = 2; y <= 4; y++) set(level, box, x, y, z, post ? POST : WHITE);
                BlockState cap = post ? POST
                        : SitePiece.log(Blocks.STRIPPED_DARK_OAK_LOG, ex ? Direction.Axis.X : Direction.Axis.Z);
                set(level, box, x, 5, z, cap);
                set(level, box, x, 6, z, Blocks.DEEPSLATE_TILES);
                set(level, box, x, 7, z, bottom(Blocks.DEEPSLATE_TILE_SLAB));
                // On straight runs the stairs lean out to both sides of the wall. Corners instead
                // get a taller cap, up to y = 8, since there is no single run direction.
                if (ex && !ez) {
                    // tiles sloping off both sides of the run
                    set(level, box, x, 6, z - 1, step(Blocks.DEEPSLATE_TILE_STAIRS, FWD));
                    set(level, box, x, 6, z + 1, step(Blocks.DEEPSLATE_TILE_STAIRS, BACK));
                } else if (ez && !ex) {
                    // tiles sloping off both sides of the run
                    set(level, box, x - 1, 6, z, step(Blocks.DEEPSLATE_TILE_STAIRS, RIGHT));
                    set(level, box, x + 1, 6, z, step(Blocks.DEEPSLATE_TILE_STAIRS, LEFT));
                } else {
                    // the corners get a raised cap
                    set(level, box, x, 7, z, Blocks.DEEPSLATE_TILES);
                    set(level, box, x, 8, z, bottom(Blocks.DEEPSLATE_TILE_SLAB));
                }
            }
        }
    }

    /** the gatehouse: a small hipped roof over the wall opening, the gate leaves standing
     * open, and lanterns under the eaves */
    private void gate(WorldGenLevel level, BoundingBox box) {
        // The gatehouse spans x = 17 to 23, the same as the wall opening, and z = 0 to 3, so it
        // sticks out past the wall line at z = 1.
        int gx0 = CX - 3, gx1 = CX + 3;
        // paving, side walls and ceiling of the gatehouse
        for (int z = 0; z <= 3; z++) {
            for (int x = gx0; x <= gx1; x++) {
                set(level, box, x, 0, z, ((x + z) % 2 == 0)
                        ? s(Blocks.POLISHED_ANDESITE) : s(Blocks.STONE_BRICKS));
                boolean side = x == gx0 || x == gx1;
                for (int y = 1; y <= 5; y++) {
                    // The side walls have posts at the front and back (z = 0 and 3), a stone
                    // course at y = 1 and plaster above. Inner cells are cleared to y = 5 so the
                    // passage stays open.
                    BlockState st = side ? ((z == 0 || z == 3) ? POST
                            : (y == 1) ? s(Blocks.STONE_BRICKS) : WHITE) : AIR;
                    set(level, box, x, y, z, st);
                }
                set(level, box, x, 6, z, (z == 0 || z == 3)
                        ? SitePiece.log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.X) : s(Blocks.DARK_OAK_PLANKS));
            }
        }
        // the gate leaves, standing open
        for (int sign = -1; sign <= 1; sign += 2) {
            // The leaves stand at x = 18 and x = 22, two blocks each side of the centre, which
            // leaves a three-wide passage.
            int x = CX + 2 * sign;
            for (int y = 1; y <= 5; y++) {
                set(level, box, x, y, 2, s(Blocks.DARK_OAK_PLANKS));
                set(level, box, x, y, 3, (y == 3) ? s(Blocks.POLISHED_BLACKSTONE)
                        : s(Blocks.DARK_OAK_PLANKS));
            }
            set(level, box, x, 5, 0, hanging(Blocks.LANTERN));
        }
        set(level, box, CX, 5, 1, hanging(Blocks.LANTERN));
        // posts rise into the gatehouse roof
        for (int[] post : new int[][]{{gx0, 0}, {gx1, 0}, {gx0, 3}, {gx1, 3}}) {
            set(level, box, post[0], 6, post[1], POST);
        }
        // The beam rows run one block past each side wall to carry the roof eaves.
        for (int x = gx0 - 1; x <= gx1 + 1; x++) {
            set(level, box, x, 7, 0, s(Blocks.DARK_OAK_PLANKS));
            set(level, box, x, 7, 3, s(Blocks.DARK_OAK_PLANKS));
        }
        // The gatehouse roof starts at y = 8 and overhangs by two blocks in x.
        hipRoof(level, box, gx0 - 2, 0, gx1 + 2, 4, 8,
                Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB, s(Blocks.DEEPSLATE_TILES), true);
    }

    /** the forecourt: a gravel path, raked pale concrete sand around three mossy
     * rocks, stone lanterns at the corners, and two pines */
    private void courtyard(WorldGenLevel level, BoundingBox box) {
        // the path up from the gate, gravel with stepping stones down the middle
        for (int z = 4; z <= 21; z++) {
            for (int x = CX - 1; x <= CX + 1; x++) {
                boolean stone = x == CX && z % 2 == 0;
                set(level, box, x, 0, z, stone ? s(Blocks.POLISHED_ANDESITE) : s(Blocks.GRAVEL));
            }
        }
        // This equals CX and sets where the sand stops on each side of the path.
        int cx = 20;
        // Each rock is written as x, z, radius. A radius above 1 makes a taller rock with a stair,
        // a slab cap and moss.
        int[][] rocks = {{15, 9, 2}, {25, 13, 2}, {16, 17, 1}};   // x z radius
        for (int x = 13; x <= 27; x++) {
            for (int z = 5; z <= 20; z++) {
                // Within two blocks of the centre the path is already laid, so the sand skips it.
                if (Math.abs(x - cx) <= 2) continue;          // the walking path, laid above
                // The border ring and the two columns at |x - cx| == 3 are andesite, so the sand
                // meets a clean edge on every side, including the path.
                boolean edge = x == 13 || x == 27 || z == 5 || z == 20 || Math.abs(x - cx) == 3;
                // Away from the rocks, the sand is raked in straight rows that alternate white and
                // light grey by z.
                BlockState st = edge ? s(Blocks.POLISHED_ANDESITE)
                        : ((z % 2 == 0) ? Blocks.CONCRETE_POWDER.white().defaultBlockState()
                        : Blocks.CONCRETE_POWDER.lightGray().defaultBlockState());
                // A later rock wins where ring zones overlap. For a radius-2 rock, rings reach
                // cells with d < 4.6.
                for (int[] r : rocks) {
                    // Rounding the distance gives the ring index. For example, d = 2.9 rounds to
                    // 3, which is odd and so white.
                    double d = Math.sqrt((x - r[0]) * (x - r[0]) + (z - r[1]) * (z - r[1]));
                    if (!edge && d < r[2] + 2.6) {
                        // raked in rings around the rock
                        st = ((int) Math.round(d)) % 2 == 0 ? Blocks.CONCRETE_POWDER.lightGray().defaultBlockState()
                                : Blocks.CONCRETE_POWDER.white().defaultBlockState();
                    }
                }
                set(level, box, x, 0, z, st);
                set(level, box, x, -1, z, Blocks.STONE);    // stone under the sand
            }
        }
        // Rocks are set after the sand so they replace it at their own cells.
        for (int[] r : rocks) {
            set(level, box, r[0], 0, r[1], Blocks.MOSSY_COBBLESTONE);
            set(level, box, r[0], 1, r[1], r[2] > 1 ? s(Blocks.ANDESITE) : s(Blocks.MOSSY_COBBLESTONE));
            if (r[2] > 1) {
                set(level, box, r[0] + 1, 1, r[1], step(Blocks.ANDESITE_STAIRS, LEFT));
                set(level, box, r[0], 2, r[1], bottom(Blocks.MOSSY_COBBLESTONE_SLAB));
                set(level, box, r[0], 1, r[1] + 1, Blocks.MOSS_CARPET);
            }
        }
        // stone lanterns at the four corners of the raked court
        for (int[] lan : new int[][]{{17, 4}, {23, 4}, {16, 21}, {24, 21}}) {
            stoneLantern(level, box, lan[0], 0, lan[1], false, Blocks.LANTERN);
        }
        // The pines sit eight blocks from the path, one at z = 21 and one at z = 20.
        pine(level, box, CX - 8, 21);
        pine(level, box, CX + 8, 20);
    }

    /** a small crooked pine with layered shelves of needles */
    private void pine(WorldGenLevel level, BoundingBox box, int x, int z) {
        // a crooked trunk that steps sideways halfway up
        set(level, box, x, 1, z, log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
        set(level, box, x, 2, z, log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
        set(level, box, x + 1, 3, z, log(Blocks.SPRUCE_LOG, Direction.Axis.X));
        set(level, box, x + 1, 4, z, log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
        // The leaves are persistent so they don't decay, since the trunk placed here is not
        // recognised as their source.
        BlockState needles = Blocks.SPRUCE_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
        // shelves of needles: x, y, z, and whether the shelf fills its full square
        int[][] shelves = {{x - 1, 3, z, 1}, {x + 1, 5, z, 1}, {x + 2, 4, z + 1, 0}};
        for (int[] shelf : shelves) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // A Manhattan distance over 1 is a corner cell, which small shelves never get.
                    if (shelf[3] == 0 && Math.abs(dx) + Math.abs(dz) > 1) continue;   // small shelves are a plus shape
                    // Corners of full shelves are dropped about half the time by hash, so the
                    // outline varies between placements.
                    if (Math.abs(dx) + Math.abs(dz) == 2 && hash(shelf[0] + dx, shelf[1], shelf[2] + dz) % 2 == 0) continue;
                    // Needles go only into air, so they never replace the trunk or an earlier
                    // shelf.
                    if (!get(level, box, shelf[0] + dx, shelf[1], shelf[2] + dz).isAir()) continue;
                    set(level, box, shelf[0] + dx, shelf[1], shelf[2] + dz, needles);
                }
            }
        }
        set(level, box, x + 1, 6, z, needles);
    }

    /** the residence: a raised timber hall with a shoji front, bamboo floors, a hipped
     * roof, and a furnished interior around a central alcove */
    private void residence(WorldGenLevel level, BoundingBox box) {
        // The loop runs one block past the wall frame on every side to make the veranda ring.
        for (int x = RX0 - 1; x <= RX1 + 1; x++) {
            for (int z = RZ0 - 1; z <= RZ1 + 1; z++) {
                boolean edge = x == RX0 - 1 || x == RX1 + 1 || z == RZ0 - 1 || z == RZ1 + 1;
                set(level, box, x, 0, z, Blocks.COBBLESTONE);
                // the raised base: planks with stone at every third block along the rim
                set(level, box, x, FY - 1, z, edge
                        ? ((x % 3 == 0) || (z % 3 == 0)
                        ? s(Blocks.STONE_BRICKS) : s(Blocks.DARK_OAK_PLANKS))
                        : s(Blocks.COBBLESTONE));
                // veranda boards on the rim, dark planks just inside the walls, bamboo in the middle
                BlockState floor = edge ? s(Blocks.SPRUCE_PLANKS)
                        : (x == RX0 + 1 || x == RX1 - 1 || z == RZ0 + 1 || z == RZ1 - 1)
                        ? s(Blocks.DARK_OAK_PLANKS)
                        : (((x / 2) + (z / 3)) % 2 == 0 ? s(Blocks.BAMBOO_PLANKS) : s(Blocks.BAMBOO_MOSAIC));
                set(level, box, x, FY, z, floor);
                // The frame and veranda cells are left uncleared because timberWalls and the
                // veranda posts fill them next.
                for (int y = FY + 1; y <= FY + 5; y++) {
                    if (edge || x == RX0 || x == RX1 || z == RZ0 || z == RZ1) continue;  // frame cells receive the walls
                    set(level, box, x, y, z, AIR);
                }
            }
        }
        // front steps up to the veranda
        for (int x = CX - 1; x <= CX + 1; x++) {
            set(level, box, x, FY - 1, RZ0 - 3, step(Blocks.STONE_BRICK_STAIRS, FWD));
            set(level, box, x, FY - 1, RZ0 - 2, Blocks.STONE_BRICKS);
            set(level, box, x, FY, RZ0 - 2, step(Blocks.SPRUCE_STAIRS, FWD));
        }
        // Walls run from y = FY + 1 to FY + 5, with posts every three blocks counted from RX0,
        // which the window loops below match.
        timberWalls(level, box, RX0, RZ0, RX1, RZ1, FY + 1, FY + 5, 3,
                WHITE, POST);
        BlockState shoji = Blocks.STAINED_GLASS_PANE.white().defaultBlockState();
        for (int x = RX0 + 1; x < RX1; x++) {
            // Columns where (x - RX0) % 3 == 0 are wall posts, so the screens skip them, except
            // inside the doorway.
            if ((x - RX0) % 3 == 0 && Math.abs(x - CX) > 1) continue;
            // shoji screens along the front, with the doorway left open in the middle
            for (int y = FY + 2; y <= FY + 4; y++)
                set(level, box, x, y, RZ0, (Math.abs(x - CX) <= 1 && x != CX + 3)
                        ? AIR : shoji);
            // plank sill under the screens
            set(level, box, x, FY + 1, RZ0, Math.abs(x - CX) <= 1 ? AIR
                    : s(Blocks.DARK_OAK_PLANKS));
        }
        // fence windows in the side walls
        for (int z = RZ0 + 1; z < RZ1; z++) {
            // Post rows are skipped here for the same three-block spacing.
            if ((z - RZ0) % 3 == 0) continue;
            for (int x : new int[]{RX0, RX1}) {
                set(level, box, x, FY + 3, z, s(Blocks.BAMBOO_FENCE));
            }
        }
        // fence windows in every other bay of the back wall
        for (int x = RX0 + 1; x < RX1; x++) {
            if ((x - RX0) % 3 == 0) continue;
            // The back wall is windowed only in bays where x / 3 is even.
            if ((x / 3) % 2 == 0) set(level, box, x, FY + 3, RZ1, s(Blocks.BAMBOO_FENCE));
        }
        // veranda posts along the front and back, clear of the steps
        for (int x = RX0 - 1; x <= RX1 + 1; x += 3) {
            for (int z : new int[]{RZ0 - 1, RZ1 + 1}) {
                // Only the post at x = 20 falls in the doorway span, so the front keeps the rest.
                if (z == RZ0 - 1 && Math.abs(x - CX) <= 1) continue;
                for (int y = FY + 1; y <= FY + 5; y++) set(level, box, x, y, z, POST);
            }
        }
        // the ceiling: planks over the veranda and the wall frame, top slabs over the rooms
        for (int x = RX0 - 1; x <= RX1 + 1; x++) {
            for (int z = RZ0 - 1; z <= RZ1 + 1; z++) {
                boolean edge = x == RX0 - 1 || x == RX1 + 1 || z == RZ0 - 1 || z == RZ1 + 1;
                if (edge) {
                    set(level, box, x, FY + 6, z, s(Blocks.DARK_OAK_PLANKS));
                    continue;
                }
                // Over the frame the ceiling is full planks. Over the rooms top slabs leave more
                // headroom at the same height.
                if (x == RX0 || x == RX1 || z == RZ0 || z == RZ1) {
                    set(level, box, x, FY + 6, z, s(Blocks.DARK_OAK_PLANKS));
                } else {
                    set(level, box, x, FY + 6, z, top(Blocks.DARK_OAK_SLAB));
                }
            }
        }
        // lanterns along the front eaves
        for (int x = RX0 + 1; x <= RX1 - 1; x += 3) set(level, box, x, FY + 5, RZ0 - 1, hanging(Blocks.LANTERN));
        // The roof sits on the ceiling at FY + 7 and overhangs the veranda by two more blocks.
        hipRoof(level, box, RX0 - 3, RZ0 - 3, RX1 + 3, RZ1 + 3, FY + 7,
                Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB, s(Blocks.DEEPSLATE_TILES), true);
        // ridge finials
        set(level, box, CX - 3, FY + 16, RZ1 - 5, s(Blocks.DEEPSLATE_TILE_WALL));
        set(level, box, CX + 5, FY + 16, RZ1 - 5, s(Blocks.DEEPSLATE_TILE_WALL));
        // a partition wall across the hall, open in the middle
        int fl = FY + 1;
        // This wall runs across at z = RZ0 + 5 = 29 and splits the front room from the back room.
        // It is open for five blocks at x = 18 to 22.
        for (int x = RX0 + 1; x < RX1; x++) {
            boolean open = Math.abs(x - CX) <= 2;
            for (int y = fl; y <= fl + 3; y++) {
                // The top course is always planks, even over the opening, so it acts as a lintel.
                BlockState st = (y == fl + 3) ? s(Blocks.DARK_OAK_PLANKS)
                        : open ? AIR : (x % 4 == 0) ? POST
                        : (y == fl) ? s(Blocks.STRIPPED_BIRCH_WOOD)
                        : (x % 2 == 0) ? s(Blocks.WOOL.white()) : s(Blocks.WOOL.lightGray());
                set(level, box, x, y, RZ0 + 5, st);
            }
        }
        // the alcove on the back wall: a banner hung like a scroll over a low shelf
        for (int x = CX - 1; x <= CX + 1; x++) set(level, box, x, fl, RZ1 - 1, top(Blocks.DARK_OAK_SLAB));
        // The banner faces BACK, into the hall from the back wall.
        banner(level, box, CX, fl + 3, RZ1 - 1,
                Blocks.WALL_BANNER.white().defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, BACK),
                BannerPatterns.STRIPE_CENTER, DyeColor.BLACK, BannerPatterns.STRIPE_SMALL, DyeColor.WHITE,
                BannerPatterns.BORDER, DyeColor.BROWN);
        set(level, box, CX - 1, fl + 1, RZ1 - 1, s(Blocks.DECORATED_POT));
        set(level, box, CX + 1, fl + 1, RZ1 - 1, Blocks.POTTED_AZALEA);
        // This frame sits on the shelf slab and faces up, showing the sword lying flat.
        frame(level, box, CX, fl + 1, RZ1 - 1, Direction.UP, new ItemStack(Items.IRON_SWORD), true);
        // a seat and low tables before the alcove
        set(level, box, CX, fl, RZ1 - 3, Blocks.CARPET.purple());
        set(level, box, CX - 1, fl, RZ1 - 3, trapdoor(Blocks.DARK_OAK_TRAPDOOR, BACK, false, Half.BOTTOM));
        set(level, box, CX, fl, RZ1 - 4, trapdoor(Blocks.DARK_OAK_TRAPDOOR, BACK, false, Half.TOP));
        // cushions in the front room
        for (int x : new int[]{CX - 2, CX + 2}) {
            set(level, box, x, fl, RZ0 + 3, Blocks.CARPET.gray());
        }
        set(level, box, CX, fl, RZ0 + 2, Blocks.CARPET.gray());
        // lanterns on birch stands in the four inner corners
        for (int[] post : new int[][]{{RX0 + 1, RZ0 + 1}, {RX1 - 1, RZ0 + 1}, {RX0 + 1, RZ1 - 1}, {RX1 - 1, RZ1 - 1}}) {
            set(level, box, post[0], fl, post[1], s(Blocks.STRIPPED_BIRCH_WOOD));
            set(level, box, post[0], fl + 1, post[1], s(Blocks.LANTERN));
        }
        // storage along the back wall
        chest(level, box, RX1 - 2, fl, RZ1 - 1, BACK, HOUSE);
        set(level, box, RX1 - 3, fl, RZ1 - 1, s(Blocks.CHISELED_BOOKSHELF).setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
        set(level, box, RX0 + 2, fl, RZ1 - 1, s(Blocks.CHISELED_BOOKSHELF).setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
        // weapons framed on the side walls
        for (int z : new int[]{RZ0 + 2, RZ0 + 8}) {
            // Frames go one block inside each side wall and face inward.
            frame(level, box, RX0 + 1, fl + 2, z, RIGHT, new ItemStack(Items.IRON_SWORD), false);
            frame(level, box, RX1 - 1, fl + 2, z, LEFT,
                    new ItemStack(z == RZ0 + 2 ? Items.IRON_SPEAR : Items.IRON_SWORD), false);
        }
        // This loop places lanterns at x = 15, 21 and 27, hung from the front room ceiling.
        for (int x = RX0 + 3; x < RX1; x += 6) {
            set(level, box, x, fl + 3, RZ0 + 3, hanging(Blocks.LANTERN));
        }
        set(level, box, CX, fl + 4, RZ1 - 3, hanging(Blocks.LANTERN));
    }

    /** the training hall: a timber-framed dojo with a weapon rack, practice dummies and
     * a small shrine */
    private void trainingHall(WorldGenLevel level, BoundingBox box) {
        // The hall floor is one block below the residence floor, at y = 1.
        int fy = FY - 1;
        for (int x = DX0 - 1; x <= DX1 + 1; x++) {
            for (int z = DZ0 - 1; z <= DZ1 + 1; z++) {
                boolean edge = x == DX0 - 1 || x == DX1 + 1 || z == DZ0 - 1 || z == DZ1 + 1;
                set(level, box, x, 0, z, edge ? s(Blocks.GRAVEL) : s(Blocks.STONE_BRICKS));
                // Stripped logs appear where (x + z) is a multiple of 5, which makes diagonal
                // streaks in the floor.
                if (!edge) set(level, box, x, fy, z, ((x + z) % 5 == 0)
                        ? s(Blocks.STRIPPED_SPRUCE_WOOD) : s(Blocks.SPRUCE_PLANKS));
                // The gravel rim gets no floor and no clearing. It is the path around the hall.
                if (edge) continue;
                for (int y = fy + 1; y <= fy + 4; y++) {
                    set(level, box, x, y, z, AIR);
                }
            }
        }
        // Posts fall every three blocks from DX0 and DZ0, which the window loop below skips.
        timberWalls(level, box, DX0, DZ0, DX1, DZ1, fy + 1, fy + 4, 3, WHITE, POST);
        // fence windows in the long walls
        for (int z = DZ0 + 1; z < DZ1; z++) {
            if ((z - DZ0) % 3 == 0) continue;
            set(level, box, DX0, fy + 3, z, s(Blocks.BAMBOO_FENCE));
            set(level, box, DX1, fy + 3, z, s(Blocks.BAMBOO_FENCE));
        }
        // the doorway with a step and a clan banner above it
        for (int z = 10; z <= 11; z++) {
            for (int y = fy + 1; y <= fy + 2; y++) {
                set(level, box, DX1, y, z, AIR);
            }
            set(level, box, DX1 + 1, 1, z, step(Blocks.STONE_BRICK_STAIRS, LEFT));
            set(level, box, DX1 + 1, fy + 3, z,
                    Blocks.WALL_BANNER.black().defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT));
        }
        // ceiling
        for (int x = DX0; x <= DX1; x++) {
            for (int z = DZ0; z <= DZ1; z++) {
                set(level, box, x, fy + 5, z, s(Blocks.DARK_OAK_PLANKS));
            }
        }
        hipRoof(level, box, DX0 - 1, DZ0 - 1, DX1 + 1, DZ1 + 1, fy + 6,
                Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB, s(Blocks.DEEPSLATE_TILES), true);
        int fl = fy + 1;
        // a rack of real and wooden weapons along one wall
        for (int z = DZ0 + 1; z < DZ1; z++) {
            if ((z - DZ0) % 3 == 0) continue;
            // The weapon cycles on z % 3, but z values that are multiples of 3 from DZ0 are
            // skipped as posts.
            ItemStack weapon = new ItemStack(z % 3 == 0 ? Items.IRON_SPEAR
                    : (z % 3 == 1 ? Items.IRON_SWORD : Items.WOODEN_SWORD));
            frame(level, box, DX0 + 1, fl + 1, z, RIGHT, weapon, false);
        }
        // practice dummies standing on hay
        for (int z : new int[]{8, 13}) {
            set(level, box, 7, fy, z, s(Blocks.HAY_BLOCK));
            stand(level, box, 7, fl, z, RIGHT, ItemStack.EMPTY, new ItemStack(Items.LEATHER_CHESTPLATE), ItemStack.EMPTY, ItemStack.EMPTY);
        }
        // a small shrine against the back wall
        set(level, box, 6, fl + 2, 15, top(Blocks.DARK_OAK_SLAB));
        set(level, box, 6, fl + 3, 15, candles(Blocks.DYED_CANDLE.white(), 2, true));
        banner(level, box, 8, fl + 3, 15,
                Blocks.WALL_BANNER.white().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, BACK),
                BannerPatterns.STRIPE_CENTER, DyeColor.BLACK, BannerPatterns.BORDER, DyeColor.BLACK);
        set(level, box, 7, fl + 3, 10, hanging(Blocks.LANTERN));
        set(level, box, 7, fl + 3, 14, hanging(Blocks.LANTERN));
        set(level, box, 9, fl, 6, s(Blocks.TARGET));
    }

    /** the storehouse: a white-walled kura on a stone plinth with a patterned lower
     * band, an eave skirt, a warded double door, and the clan armory inside */
    private void storehouse(WorldGenLevel level, BoundingBox box) {
        // The storehouse floor is at y = 1. The walls rise to fy + 7 and the roof plate is at fy +
        // 8.
        int fy = FY - 1;
        for (int x = KX0; x <= KX1; x++) {
            for (int z = KZ0; z <= KZ1; z++) {
                boolean ex = z == KZ0 || z == KZ1, ez = x == KX0 || x == KX1;
                set(level, box, x, 0, z, Blocks.STONE_BRICKS);
                set(level, box, x, fy, z, (ex || ez)
                        ? s(Blocks.POLISHED_ANDESITE) : s(Blocks.DARK_OAK_PLANKS));
                for (int y = fy + 1; y <= fy + 7; y++) {
                    BlockState st;
                    if (ex || ez) {
                        // Corner columns are plain white, so the checker band runs only along the
                        // faces.
                        if (ex && ez) st = WHITE;
                        else st = (y <= fy + 2) ? (((ex ? x : z) + y) % 2 == 0 ? BLACK : WHITE)
                                : (y == fy + 3) ? LGRAY : WHITE;           // checkered band, a grey line, plain plaster above
                    } else {
                        st = AIR;
                    }
                    set(level, box, x, y, z, st);
                }
                set(level, box, x, fy + 8, z, (ex || ez) ? WHITE : s(Blocks.DARK_OAK_PLANKS));
            }
        }
        // a skirt of tiles around the walls, left open over the door
        for (int x = KX0 - 1; x <= KX1 + 1; x++) {
            for (int z = KZ0 - 1; z <= KZ1 + 1; z++) {
                boolean edge = x == KX0 - 1 || x == KX1 + 1 || z == KZ0 - 1 || z == KZ1 + 1;
                if (!edge) continue;
                // The skirt leaves z = 8 to 11 open on the west face, the span of the door
                // surround.
                if (x == KX0 - 1 && z >= 8 && z <= 11) continue;
                // Corners get slabs because a stair can only lean one way.
                boolean corner = (x == KX0 - 1 || x == KX1 + 1) && (z == KZ0 - 1 || z == KZ1 + 1);
                set(level, box, x, fy + 3, z, corner ? bottom(Blocks.DEEPSLATE_TILE_SLAB)
                        : step(Blocks.DEEPSLATE_TILE_STAIRS,
                        z == KZ0 - 1 ? FWD : (z == KZ1 + 1 ? BACK : (x == KX0 - 1 ? RIGHT : LEFT))));
            }
        }
        // barred vents high in the side walls
        for (int z : new int[]{7, 12}) {
            set(level, box, KX1, fy + 6, z, s(Blocks.IRON_BARS));
            set(level, box, KX0, fy + 6, z, s(Blocks.IRON_BARS));
        }
        // the double door with its steps, in a blackstone surround warded by talismans
        for (int z = 9; z <= 10; z++) {
            // The two door blocks at z = 9 and 10 make a double door in the west wall (KX0).
            door(level, box, KX0, fy + 1, z, Blocks.DARK_OAK_DOOR, LEFT, false);
            set(level, box, KX0 - 1, 1, z, step(Blocks.STONE_BRICK_STAIRS, RIGHT));
        }
        for (int y = fy + 1; y <= fy + 3; y++) {
            set(level, box, KX0 - 1, y, 8, s(Blocks.POLISHED_BLACKSTONE));
            set(level, box, KX0 - 1, y, 11, s(Blocks.POLISHED_BLACKSTONE));
        }
        for (int z = 8; z <= 11; z++) {
            set(level, box, KX0 - 1, fy + 3, z, s(Blocks.POLISHED_BLACKSTONE));
        }
        // These talismans sit one block outside the surround, facing out over the door.
        talisman(level, box, KX0 - 2, fy + 3, 9, LEFT);
        talisman(level, box, KX0 - 2, fy + 3, 10, LEFT);
        // The roof starts at fy + 9, one above the roof plate at fy + 8.
        hipRoof(level, box, KX0 - 1, KZ0 - 1, KX1 + 1, KZ1 + 1, fy + 9,
                Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB, s(Blocks.DEEPSLATE_TILES), false);

        int fl = fy + 1;
        // dark oak lining inside the walls, open at the door
        for (int x = KX0 + 1; x < KX1; x++) {
            for (int z = KZ0 + 1; z < KZ1; z++) {
                boolean rim = x == KX0 + 1 || x == KX1 - 1 || z == KZ0 + 1 || z == KZ1 - 1;
                // The lining is one block thick inside the walls. It skips the two cells behind
                // the door so the doorway stays clear.
                if (!rim || (x == KX0 + 1 && (z == 9 || z == 10))) continue;
                for (int y = fl; y <= fl + 3; y++) {
                    set(level, box, x, y, z,
                            y == fl + 3 ? s(Blocks.STRIPPED_DARK_OAK_LOG) : s(Blocks.DARK_OAK_PLANKS));
                }
            }
        }
        // weapons on the walls, each with a talisman above it
        for (int z = 7; z <= 12; z++) {
            // At x = 35 the frames hang on the east lining, which fills x = KX1 - 1 = 36.
            frame(level, box, 35, fl + 1, z, LEFT,
                    new ItemStack(z % 3 == 0 ? Items.IRON_SPEAR : (z % 3 == 1 ? Items.IRON_SWORD : Items.DIAMOND_SWORD)), false);
            talisman(level, box, 35, fl + 2, z, LEFT);
        }
        // These frames line the north side at z = 7, in front of the lining at z = KZ0 + 1 = 6.
        for (int x = 32; x <= 35; x++) {
            frame(level, box, x, fl + 1, 7, FWD,
                    new ItemStack(x % 3 == 0 ? Items.CROSSBOW : (x % 3 == 1 ? Items.IRON_AXE : Items.IRON_SPEAR)), false);
            talisman(level, box, x, fl + 2, 7, FWD);
        }
        // the armory chest between barrels, with an armour stand in field kit beside it
        chest(level, box, 33, fl, 12, BACK, ARMORY);
        set(level, box, 32, fl, 12, s(Blocks.BARREL));
        set(level, box, 34, fl, 12, s(Blocks.BARREL));
        set(level, box, 32, fl + 1, 12, candles(Blocks.DYED_CANDLE.black(), 3, true));
        set(level, box, 34, fl + 1, 12, candles(Blocks.DYED_CANDLE.black(), 2, true));
        // The stand sits at x = 31, beside the barrel at x = 32.
        stand(level, box, 31, fl, 12, BACK, new ItemStack(Items.IRON_HELMET),
                new ItemStack(Items.CHAINMAIL_CHESTPLATE), new ItemStack(Items.CHAINMAIL_LEGGINGS), new ItemStack(Items.IRON_SPEAR));
        // the showpieces: a sword and a paper on a blackstone plinth, talismans either side
        set(level, box, 33, fl, 9, s(Blocks.CHISELED_POLISHED_BLACKSTONE));
        set(level, box, 33, fl, 10, s(Blocks.POLISHED_BLACKSTONE_BRICKS));
        frame(level, box, 33, fl + 1, 9, Direction.UP, new ItemStack(Items.NETHERITE_SWORD), true);
        frame(level, box, 33, fl + 1, 10, Direction.UP, new ItemStack(Items.PAPER), true);
        talisman(level, box, 32, fl, 9, LEFT);
        talisman(level, box, 34, fl, 9, RIGHT);
        // dim soul lanterns on chains
        set(level, box, 33, fl + 4, 9, s(Blocks.IRON_CHAIN));
        set(level, box, 33, fl + 3, 9, hanging(Blocks.SOUL_LANTERN));
        for (int[] c : new int[][]{{31, 8}, {35, 11}}) {
            set(level, box, c[0], fy + 7, c[1], s(Blocks.IRON_CHAIN));
            set(level, box, c[0], fy + 6, c[1], hanging(Blocks.SOUL_LANTERN));
        }
    }

    /** the pond: stone-edged water with lily pads, a humped bridge, a red maple, a stone
     * lantern at the shore and a few fish */
    private void pond(WorldGenLevel level, BoundingBox box) {
        // The pond sits in the west part of the yard, between the wall and the residence.
        double cx = 6.5, cz = 26.5;
        for (int x = WX0 + 1; x <= RX0 - 1; x++) {
            for (int z = RZ0 - 4; z <= RZ1; z++) {
                // This is the normalised ellipse distance around (6.5, 26.5) with half-axes 3.6 in
                // x and 5.4 in z. A value below 1 is water, and 1 to 1.45 is the stone shore.
                double d = Math.pow((x - cx) / 3.6, 2) + Math.pow((z - cz) / 5.4, 2);
                // Cells with d < 0.45 get water two deep. The rest of the pond is one deep over
                // clay.
                if (d < 1.0) {
                    set(level, box, x, -1, z, d < 0.45 ? s(Blocks.WATER) : s(Blocks.CLAY));
                    set(level, box, x, -2, z, s(Blocks.CLAY));
                    set(level, box, x, 0, z, s(Blocks.WATER));
                    set(level, box, x, 1, z, hash(x, 1, z) % 7 == 0 ? s(Blocks.LILY_PAD) : AIR);
                } else if (d < 1.45) {
                    int h = hash(x, 3, z) % 100;
                    set(level, box, x, 0, z, h < 40 ? s(Blocks.MOSSY_COBBLESTONE)
                            : h < 70 ? s(Blocks.ANDESITE) : s(Blocks.STONE));
                    // About 7% of shore cells get a raised andesite stone and another 7% a moss
                    // carpet.
                    if (h < 14) set(level, box, x, 1, z, h < 7 ? s(Blocks.ANDESITE) : s(Blocks.MOSS_CARPET));
                }
            }
        }
        // a humped bridge across the pond, raised in the middle
        for (int x = 2; x <= 10; x++) {
            for (int z = 25; z <= 27; z++) {
                // The stairs at x = 3 and x = 9 lead up to the raised span from x = 4 to x = 8,
                // which sits one block higher.
                BlockState st = x == 3 ? step(Blocks.DARK_OAK_STAIRS, RIGHT)
                        : x == 9 ? step(Blocks.DARK_OAK_STAIRS, LEFT) : bottom(Blocks.DARK_OAK_SLAB);
                boolean mid = x >= 4 && x <= 8;
                set(level, box, x, mid ? 2 : 1, z, st);
                // Clearing y = 1 under the raised span leaves an opening so water shows beneath
                // the bridge.
                if (mid) set(level, box, x, 1, z, AIR);     // arch opening under the middle span
            }
        }
        for (int x : new int[]{4, 8}) {
            set(level, box, x, 3, 25, s(Blocks.DARK_OAK_FENCE));
            set(level, box, x, 3, 27, s(Blocks.DARK_OAK_FENCE));
        }
        maple(level, box, 3, 34);
        stoneLantern(level, box, 10, 0, 21, true, Blocks.LANTERN);
        // a few tropical fish where the pond has source water
        RandomSource r = RandomSource.create(seed ^ 0xC01L);
        for (int i = 0; i < 3; i++) {
            // The three fish go at (5,23), (6,26) and (7,29), all along the pond's long axis.
            BlockPos p = worldPos(5 + i, 0, 23 + i * 3);
            // postProcess runs once per chunk with a different box. Spawning only when the spot
            // lies inside the current box means each fish is added in exactly one pass, and only
            // onto water the pond has already placed.
            if (box.isInside(p) && level.getFluidState(p).isSource()) {
                TropicalFish fish = EntityTypes.TROPICAL_FISH.create(level.getLevel(), EntitySpawnReason.STRUCTURE);
                if (fish != null) {
                    fish.snapTo(p.getX() + 0.5, p.getY() + 0.2, p.getZ() + 0.5, r.nextFloat() * 360, 0);
                    fish.setPersistenceRequired();
                    level.addFreshEntity(fish);
                }
            }
        }
    }

    /** a red-and-orange leaved maple with a short leaning trunk */
    private void maple(WorldGenLevel level, BoundingBox box, int x, int z) {
        // The trunk rises to y = 4, and the leaning log leads toward the crown's centre at +0.5 in
        // x and -0.5 in z.
        for (int y = 1; y <= 4; y++) set(level, box, x, y, z, log(Blocks.CHERRY_LOG, Direction.Axis.Y));
        set(level, box, x + 1, 4, z - 1, log(Blocks.CHERRY_LOG, Direction.Axis.X));
        BlockState red = Blocks.RED_POPLAR_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
        BlockState orange = Blocks.ORANGE_POPLAR_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
        for (int dx = -2; dx <= 3; dx++) {
            for (int dz = -3; dz <= 2; dz++) {
                for (int y = 4; y <= 6; y++) {
                    // The vertical term is weighted by 2.2, so the crown is wide and flat rather
                    // than round.
                    double d = Math.sqrt((dx - 0.5) * (dx - 0.5) + (dz + 0.5) * (dz + 0.5) + (y - 5) * (y - 5) * 2.2);
                    // About one cell in five is left out by hash, and leaves never replace
                    // existing blocks.
                    if (d > 2.9 || hash(x + dx, y, z + dz) % 5 == 0 || !get(level, box, x + dx, y, z + dz).isAir()) continue;
                    set(level, box, x + dx, y, z + dz, hash(dx, y, dz) % 4 == 0 ? orange : red);
                }
            }
        }
    }

    /** the back garden: a roofed well, a bamboo grove and gravel paths */
    private void backGarden(WorldGenLevel level, BoundingBox box) {
        // the well: water inside a low stone curb
        int wx = 35, wz = 22;
        // The well's centre column is water at y = 0 and y = -1. The ring around it is a stone
        // curb with a wall on top.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                boolean mid = dx == 0 && dz == 0;
                set(level, box, wx + dx, 0, wz + dz, mid ? s(Blocks.WATER) : s(Blocks.STONE_BRICKS));
                set(level, box, wx + dx, 1, wz + dz, mid ? AIR : s(Blocks.STONE_BRICK_WALL));
                if (mid) set(level, box, wx, -1, wz, s(Blocks.WATER));
            }
        }
        for (int sign = -1; sign <= 1; sign += 2) {      // posts holding up the well roof
            set(level, box, wx + sign, 2, wz, s(Blocks.DARK_OAK_FENCE));
            set(level, box, wx + sign, 3, wz, s(Blocks.DARK_OAK_FENCE));
        }
        for (int dx = -2; dx <= 2; dx++) {
            set(level, box, wx + dx, 4, wz - 1, step(Blocks.DARK_OAK_STAIRS, FWD));   // the little well roof
            set(level, box, wx + dx, 4, wz + 1, step(Blocks.DARK_OAK_STAIRS, BACK));
            set(level, box, wx + dx, 4, wz, s(Blocks.DARK_OAK_PLANKS));
        }
        set(level, box, wx, 3, wz, s(Blocks.IRON_CHAIN));               // chain with a bucket barrel
        set(level, box, wx, 2, wz, s(Blocks.BARREL));
        // bamboo grove
        for (int x = 33; x <= 38; x++) {
            for (int z = 29; z <= 37; z++) {
            // Bamboo takes about one cell in three, chosen by hash, on podzol.
            if (hash(x, 4, z) % 3 != 0) continue;
            set(level, box, x, 0, z, s(Blocks.PODZOL));
            // Heights run 5 to 9. The top two blocks carry large leaves, the third from the top
            // small leaves, and lower stems are set to age 1.
            int h = 5 + (hash(x, 5, z) % 5);
            for (int y = 1; y <= h; y++) {
                    set(level, box, x, y, z, s(Blocks.BAMBOO)
                        .setValue(BlockStateProperties.BAMBOO_LEAVES, y >= h - 1 ? BambooLeaves.LARGE
                            : (y == h - 2 ? BambooLeaves.SMALL : BambooLeaves.NONE))
                        .setValue(BlockStateProperties.STAGE, 1).setValue(BlockStateProperties.AGE_1, y < h - 3 ? 1 : 0));
                }
            }
        }
        // These two gravel paths join the well, quarters and pit area to the grove.
        for (int z = 22; z <= 36; z++) set(level, box, 32, 0, z, s(Blocks.GRAVEL));
        for (int x = 30; x <= 37; x++) set(level, box, x, 0, 18, s(Blocks.GRAVEL));
    }

    /** places the roster: Naoya at the residence's front door, the others at fixed
     * spots around the grounds while spots remain */
    private void people(WorldGenLevel level, BoundingBox box) {
        // The roster is rebuilt from the piece seed on every call. Each chunk pass therefore sees
        // the same list, and placement never depends on which chunk runs first.
        List<NpcKind> who = roster(seed);
        // This stream is separate from the roster's, so drawing here does not shift the roster.
        RandomSource r = RandomSource.create(seed ^ 0x7A11L);
        // Only four spots exist, but the roster can hold up to five non-Naoya entries (four
        // retainers plus Naobito). Entries past the fourth are dropped, so a Ranta in last place
        // can be the one left out.
        int[][] hei = {{18, 1, 6}, {22, 1, 6}, {7, 2, 11}, {27, 1, 12}};
        int h = 0;
        for (NpcKind k : who) {
            if (k == NpcKind.NAOYA) {
                // Naoya stands on the front veranda row (z = RZ0 - 1 = 23) at the top of the
                // steps, one block above the floor, and takes no spot from the list.
                npcAt(level, box, CX, FY + 1, RZ0 - 1, k, r, null, null);
                continue;
            }
            // Spots are handed out in roster order, so Naobito, when present, always gets the
            // first spot.
            if (h >= hei.length) break;
            int[] spot = hei[h++];
            npcAt(level, box, spot[0], spot[1], spot[2], k, r, null, null);
        }
    }

    /** a black clan banner hung on a wall */
    private void clanBanner(WorldGenLevel level, BoundingBox box, int x, int y, int z, Direction out) {
        banner(level, box, x, y, z, Blocks.WALL_BANNER.black().defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, out),
                BannerPatterns.STRIPE_CENTER, DyeColor.WHITE,
                BannerPatterns.STRIPE_SMALL, DyeColor.BLACK,
                BannerPatterns.BORDER, DyeColor.GRAY);
    }

    /** the retainers' quarters: a small timber house with bedding and a weapon rack */
    private void heiQuarters(WorldGenLevel level, BoundingBox box) {
        // The quarters sit between the storehouse and the well, on a floor at y = 1.
        int x0 = 31, x1 = 37, z0 = 16, z1 = 20, fy = 1;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                set(level, box, x, 0, z, Blocks.STONE_BRICKS);
                set(level, box, x, fy, z, ((x + z) % 4 == 0)
                        ? s(Blocks.STRIPPED_SPRUCE_WOOD) : s(Blocks.SPRUCE_PLANKS));
                for (int y = fy + 1; y <= fy + 4; y++) set(level, box, x, y, z, AIR);
            }
        }
        timberWalls(level, box, x0, z0, x1, z1, fy + 1, fy + 4, 3, WHITE, POST);
        // ceiling
        for (int x = x0 + 1; x < x1; x++) {
            for (int z = z0 + 1; z < z1; z++) {
                set(level, box, x, fy + 4, z, s(Blocks.DARK_OAK_PLANKS));
            }
        }
        hipRoof(level, box, x0 - 1, z0 - 1, x1 + 1, z1 + 1, fy + 5,
                Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB, s(Blocks.DEEPSLATE_TILES), false);
        // doorway with a step and a clan banner above it
        for (int y = fy + 1; y <= fy + 2; y++) set(level, box, x0, y, z1 - 2, AIR);
        set(level, box, x0 - 1, 1, z1 - 2, step(Blocks.STONE_BRICK_STAIRS, RIGHT));
        // The banner hangs outside the doorway on the west face (x0 - 1), above the step.
        clanBanner(level, box, x0 - 1, fy + 3, z1 - 2, LEFT);
        // fence windows in the far wall
        set(level, box, x1, fy + 3, z0 + 1, s(Blocks.BAMBOO_FENCE));
        set(level, box, x1, fy + 3, z1 - 1, s(Blocks.BAMBOO_FENCE));

        int fl = fy + 1;
        // bedding along the far wall
        for (int z = z0 + 1; z < z1; z++) {
            set(level, box, x1 - 2, fl, z, Blocks.CARPET.gray());
            set(level, box, x1 - 1, fl, z, Blocks.CARPET.white());
        }
        // weapons racked along one wall
        for (int x = x0 + 2; x < x1; x++) {
            frame(level, box, x, fl + 1, z0 + 1, FWD, new ItemStack(x % 2 == 0 ? Items.IRON_SPEAR : Items.IRON_SWORD), false);
        }
        set(level, box, x0 + 2, fl, z1 - 1, trapdoor(Blocks.DARK_OAK_TRAPDOOR, BACK, false, Half.TOP));
        set(level, box, x0 + 2, fl + 1, z1 - 1, candles(Blocks.DYED_CANDLE.white(), 1, true));
        set(level, box, x0 + 3, fl + 2, z1 - 2, hanging(Blocks.LANTERN));
    }

    /** the curse pit: a stone-lined pit entered by ladder, with bones and soul soil on its
     * floor, a small tiled roof on posts, ward talismans, and two curses kept inside */
    private void cursePit(WorldGenLevel level, BoundingBox box) {
        // The pit floor is at y = -5. pitCenter is one block above it, on the floor people and
        // curses stand on.
        int x0 = 33, x1 = 38, z0 = 24, z1 = 30, floor = -5;
        // pit floor and walls, the space above cleared, a low wall around the rim
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                boolean wall = x == x0 || x == x1 || z == z0 || z == z1;
                set(level, box, x, floor, z, pick(x, floor, z,
                        s(Blocks.MOSSY_COBBLESTONE), s(Blocks.COBBLESTONE), s(Blocks.COBBLED_DEEPSLATE)));
                // The walls run from the floor up to ground level. The inside is cleared up to y =
                // 4 so the roof has open space beneath it.
                for (int y = floor + 1; y <= 0; y++)
                    set(level, box, x, y, z, wall ? pick(x, y, z,
                            s(Blocks.STONE_BRICKS), s(Blocks.CRACKED_STONE_BRICKS), s(Blocks.MOSSY_STONE_BRICKS)) : AIR);
                for (int y = 1; y <= 4; y++) set(level, box, x, y, z, AIR);
                // The rim is a low wall at y = 1 around the pit. One cell is cleared below for the
                // ladder.
                if (wall) set(level, box, x, 1, z, s(Blocks.STONE_BRICK_WALL));
            }
        }
        set(level, box, x0, 1, 27, AIR);                                                  // gap in the rim for the ladder
        // The ladder runs at x0 + 1 against the west wall, from two blocks above the floor up to y
        // = 0, under the rim gap.
        for (int y = floor + 2; y <= 0; y++) set(level, box, x0 + 1, y, 27,
                Blocks.LADDER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT));
        // bones and soul soil on the floor
        for (int[] bone : new int[][]{{35, 25}, {37, 29}, {34, 29}}) {
            set(level, box, bone[0], floor + 1, bone[1], s(Blocks.BONE_BLOCK).setValue(BlockStateProperties.AXIS, Direction.Axis.X));
        }
        set(level, box, 36, floor, 26, s(Blocks.SOUL_SOIL));
        set(level, box, 34, floor, 26, s(Blocks.SOUL_SOIL));
        // cobwebs in the corners just under the rim
        for (int[] cw : new int[][]{{x0 + 1, z0 + 1}, {x1 - 1, z1 - 1}, {x1 - 1, z0 + 1}}) {
            set(level, box, cw[0], -1, cw[1], s(Blocks.COBWEB));
        }
        // dark-oak posts carrying beams and a little tiled roof
        for (int[] post : new int[][]{{x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}}) {
            for (int y = 1; y <= 4; y++) set(level, box, post[0], y, post[1], POST);
        }
        for (int x = x0; x <= x1; x++) {
            for (int z : new int[]{z0, z1}) set(level, box, x, 5, z, log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.X));
        }
        for (int z = z0; z <= z1; z++) {
            for (int x : new int[]{x0, x1}) set(level, box, x, 5, z, log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.Z));
        }
        // The roof starts at y = 6, just above the beams at y = 5, and reaches one block past the
        // posts on three sides.
        hipRoof(level, box, x0 - 1, z0 - 1, x1, z1 + 1, floor + 11,
                Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB, s(Blocks.DEEPSLATE_TILES), false);
        // iron chains hanging into the pit, a soul lantern on the end of one
        for (int[] h : new int[][]{{35, 26}, {36, 28}}) {
            // The chains hang from y = 4 down to y = -1. The soul lantern hangs below the first
            // chain at y = -2.
            for (int y = -1; y <= 4; y++) set(level, box, h[0], y, h[1], s(Blocks.IRON_CHAIN));
        }
        set(level, box, 35, -2, 26, hanging(Blocks.SOUL_LANTERN));
        // ward talismans
        talisman(level, box, x0 - 1, 2, z0, LEFT);
        talisman(level, box, x0 - 1, 2, z1, LEFT);
        talisman(level, box, x0 + 1, 3, z0 + 1, FWD);
        // the curses held in the pit
        RandomSource r = RandomSource.create(seed ^ 0x9177L);
        // Each curse draws from its own stream, separate from the roster, so the same seed always
        // places the same curses.
        curseAt(level, box, 35, floor + 1, 28, fitting(r, 1.4f, 3.2f, true, Grade.GRADE_4, Grade.GRADE_3), r, null);
        curseAt(level, box, 37, floor + 1, 25, fitting(r, 1.4f, 3.2f, true, Grade.GRADE_4), r, null);
    }

    /** finishing touches: banners, finials, rain chains, furnishings, plants and a water basin */
    private void details(WorldGenLevel level, BoundingBox box) {
        // clan banners beside the gate and on the training hall
        clanBanner(level, box, CX - 4, 4, 0, BACK);
        // The banners hang on the outer wall face beside the gatehouse, facing out of the
        // compound.
        clanBanner(level, box, CX + 4, 4, 0, BACK);
        // These two hang on the training hall's east face, either side of the doorway.
        clanBanner(level, box, DX1 + 1, 4, 7, RIGHT);
        clanBanner(level, box, DX1 + 1, 4, 14, RIGHT);
        // finials on the gatehouse roof
        set(level, box, CX - 3, FY + 9, 2, s(Blocks.DEEPSLATE_TILE_WALL));
        set(level, box, CX + 3, FY + 9, 2, s(Blocks.DEEPSLATE_TILE_WALL));
        // rain chains at the front corners of the residence roof
        for (int[] g : new int[][]{{9, 21}, {33, 21}}) {
            // The chains run from the ground up to just under the residence eaves. Each lands on a
            // mossy stone.
            for (int y = 1; y <= 8; y++) set(level, box, g[0], y, g[1], s(Blocks.IRON_CHAIN));
            set(level, box, g[0], 0, g[1], s(Blocks.MOSSY_COBBLESTONE));
        }
        // striped wool screens in the residence's back room
        int fl = FY + 1;
        for (int x = 14; x <= 26; x++) {
            // The middle seven columns are skipped so the screens leave the alcove and its seat
            // uncovered.
            if (Math.abs(x - CX) < 4) continue;
            set(level, box, x, fl, 32, (x & 1) == 0 ? s(Blocks.WOOL.yellow())
                    : s(Blocks.WOOL.white()));
            set(level, box, x, fl + 1, 32, (x & 1) == 0 ? s(Blocks.WOOL.white())
                    : s(Blocks.WOOL.yellow()));
        }
        // a pot with candles and a low table with a flower pot
        set(level, box, 22, fl, 30, s(Blocks.DECORATED_POT));
        set(level, box, 22, fl + 1, 30, candles(Blocks.DYED_CANDLE.red(), 3, true));
        set(level, box, 18, fl, 30, trapdoor(Blocks.DARK_OAK_TRAPDOOR, BACK, false, Half.TOP));
        // A frame facing up on a trapdoor table makes the pot look set on the table.
        frame(level, box, 18, fl + 1, 30, Direction.UP, new ItemStack(Items.FLOWER_POT), true);
        // cushions inside the front door
        for (int x = 17; x <= 23; x += 2) set(level, box, x, fl, 25, Blocks.CARPET.black());
        // azaleas in spare corners of the grounds
    for (int[] a : new int[][]{{3, 18}, {12, 3}, {28, 3}, {2, 37}, {12, 36}, {29, 36}, {11, 19}}) {
            // Plants go only where the spot is still air, so a building placed earlier is never
            // overwritten.
            if (get(level, box, a[0], 1, a[1]).isAir()) {
            set(level, box, a[0], 1, a[1], hash(a[0], 1, a[1]) % 2 == 0
                    ? Blocks.FLOWERING_AZALEA : Blocks.AZALEA);
        }
        }
        // ferns on the grass along the inside of the wall
        for (int x = 2; x <= 38; x++) {
            for (int z : new int[]{2, 37}) {
                // Ferns need grass from grounds here, so they skip cells that a path or structure
                // already took.
                if (hash(x, 6, z) % 5 == 0 && get(level, box, x, 1, z).isAir() && get(level, box, x, 0, z).is(Blocks.GRASS_BLOCK)) {
                    set(level, box, x, 1, z, Blocks.FERN);
            }
        }
        }
        // a covered water basin beside the residence
        set(level, box, RX0 - 1, 0, 31, Blocks.MOSSY_COBBLESTONE);
        set(level, box, RX0 - 1, 1, 31, Blocks.WATER_CAULDRON.defaultBlockState().setValue(BlockStateProperties.LEVEL_CAULDRON, 3));
        set(level, box, RX0, 1, 31, s(Blocks.BAMBOO_FENCE));
        set(level, box, RX0, 2, 31, s(Blocks.BAMBOO_FENCE));
        set(level, box, RX0 - 1, 2, 31, Blocks.BAMBOO_TRAPDOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT).setValue(BlockStateProperties.HALF, Half.TOP));
        // a short bamboo fence where the ground is still open
        for (int z = 17; z <= 20; z++) {
            // The fence fills only open cells at x = 12, the residence's west edge, so it stops
            // where a wall or post already stands.
            if (get(level, box, 12, 1, z).isAir()) {
                set(level, box, 12, 1, z, s(Blocks.BAMBOO_FENCE));
            }
        }
    }
}
