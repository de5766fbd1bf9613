/*
 * Builds a ruined three-storey building on an overgrown lot, as a hospital or an office depending
 * on the seed's low bit. postProcess lays the lot first. For each storey it then builds the slab,
 * the outer walls, the corridor partitions, the cross walls and the rooms that rooms furnishes.
 * After that come the roof, stairs, front door, ivy, the variant's frontage, an optional domain
 * door and finally curses. Later passes overwrite earlier ones, so their order matters, and the
 * random passed in is never used.
 */
package com.melberel.jjk.world;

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
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

public class HauntedPiece extends SitePiece {
    /**
     * The loot table for chests placed in rooms.
     */
    static final ResourceKey<LootTable> LOOT = loot("chests/haunted_building");

    // Building outline, storey height and number of storeys
    private static final int X0 = 2;
    private static final int X1 = 25;
    private static final int Z0 = 4;
    private static final int Z1 = 17;
    /**
     * These coordinates are local to the piece, and the outline spans x 2 to 25 and z 4 to 17.
     * Three storeys of 4 put the roof at y 12 and the parapet at y 13.
     */
    private static final int STOREY = 4;
    private static final int FLOORS = 3;
    /**
     * Used for bands, pillars and office railing posts in either variant.
     */
    private static final BlockState GRAY_BAND = Blocks.CONCRETE.lightGray().defaultBlockState();

    public HauntedPiece(int x, int y, int z, Direction facing, long seed) {
        super(WorldSetup.HAUNTED_PIECE.get(), x, y, z, facing, SiteKind.HAUNTED, seed);
    }

    public HauntedPiece(CompoundTag tag) {
        super(WorldSetup.HAUNTED_PIECE.get(), tag);
    }

    private boolean hospital() {
        // Even seeds give the hospital, odd seeds the office.
        return (seed & 1) == 0;
    }

    /**
     * Whether this building holds a domain door (about a third of seeds).
     */
    public boolean hasDomainDoor() {
        // floorMod keeps the value in 0 to 99 even for negative seeds, and the shift skips the low
        // bit that picks the variant. Seed 80 gives 10 and has a door; seed 400 gives 50 and has
        // none.
        return Math.floorMod(seed >> 3, 100) < 35;
    }

    public BlockPos lobby() {
        // On the ground storey in the central corridor, at the same local spot where rooms places
        // the ground-storey redstone torch.
        return worldPos(13, 1, 10);
    }

    public BlockPos domainDoor() {
        // Must stay equal to where postProcess places the door: local (X0 + 22, 9, Z0 + 6), on the
        // top storey.
        return worldPos(24, 9, 10);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource unused, BoundingBox bb, ChunkPos chunkPos, BlockPos pivot) {
        // Colours the wall infill, partitions and parapet: white for the hospital, light gray for
        // the office.
        BlockState wall = hospital() ? Blocks.CONCRETE.white().defaultBlockState() : Blocks.CONCRETE.lightGray().defaultBlockState();

        // Overgrown lot: concrete, gravel, coarse dirt and grass, weeds outside the walls, air cleared above
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                // h below 50 gives GRAY, then come gravel, coarse dirt and grass-block bands. The
                // weed test below reuses h, so weeds grow only on grass-block tiles.
                int h = hash(x, 0, z) % 100;
                set(level, bb, x, 0, z, h < 50 ? GRAY
                        : h < 70 ? s(Blocks.GRAVEL) : h < 85 ? s(Blocks.COARSE_DIRT) : s(Blocks.GRASS_BLOCK));
                set(level, bb, x, -1, z, Blocks.STONE);
                for (int y = 1; y <= 14; y++) {
                    set(level, bb, x, y, z, AIR);
                }
                // Weeds grow only outside the outline, where the building does not cover them.
                if (h > 88 && (x < X0 || x > X1 || z < Z0 || z > Z1)) {
                    set(level, bb, x, 1, z, h > 95 ? Blocks.TALL_GRASS : Blocks.SHORT_GRASS);
                }
            }
        }

        for (int f = 0; f < FLOORS; f++) {
            // fy is the slab height of storey f: 0, 4 and 8.
            int fy = f * STOREY;
            // Floor slab, with holes above the ground storey
            for (int x = X0; x <= X1; x++) {
                for (int z = Z0; z <= Z1; z++) {
                    boolean edge = x == X0 || x == X1 || z == Z0 || z == Z1;
                    // Holes, where h is below 8, appear only in upper slabs, so the ground
                    // storey's slab is always whole.
                    int h = hash(x, fy, z) % 100;
                    set(level, bb, x, fy, z, h < 8 && f > 0 ? AIR
                            : h < 25 ? s(Blocks.CRACKED_STONE_BRICKS) : s(Blocks.SMOOTH_STONE));
                    // Outer walls: windows in the bays, gray bands at the pillars and under the next slab
                    for (int y = fy + 1; y < fy + STOREY; y++) {
                        // Interior cells are written as air here, which clears each storey before
                        // the partitions and rooms are added.
                        BlockState st = AIR;
                        if (edge) {
                            boolean corner = (x == X0 || x == X1) && (z == Z0 || z == Z1);
                            // u is the distance along the wall from its corner, and every third
                            // cell, where u is divisible by 3, is a pillar.
                            int u = z == Z0 || z == Z1 ? x - X0 : z - Z0;
                            // Windows take the lower two rows of each bay. The ground-floor front
                            // from x 11 to 15 is left out, and the door opening is cut into it
                            // later.
                            boolean window = !corner && u % 3 != 0 && (y == fy + 1 || y == fy + 2)
                                    && !(z == Z0 && x >= 11 && x <= 15 && f == 0);
                            int hw = hash(x, y, z) % 100;
                            if (window) {
                                st = hw < 30 ? s(Blocks.GLASS_PANE)
                                        : hw < 38 ? s(Blocks.IRON_BARS) : AIR;
                            } else if (y != fy + STOREY - 1 && !corner && u % 3 != 0) {
                                // Only the front-door span reaches this branch, since every other
                                // non-pillar cell in the lower two rows is a window.
                                st = hw < 14 ? s(Blocks.CRACKED_STONE_BRICKS)
                                        : hw < 22 ? s(Blocks.DYED_TERRACOTTA.lightGray())
                                        : hw < 27 ? s(Blocks.MOSSY_STONE_BRICKS) : wall;
                            } else {
                                // Corners, pillars and the top row of each storey form the gray
                                // bands, with some cracked bricks mixed in.
                                st = hw < 12 ? s(Blocks.CRACKED_STONE_BRICKS) : GRAY_BAND;
                            }
                        }
                        set(level, bb, x, y, z, st);
                    }
                }
            }
            // Interior partitions with doorway gaps, a corridor down the middle
            for (int x = X0 + 1; x < X1; x++) {
                for (int y = fy + 1; y < fy + STOREY; y++) {
                    // Doorways are two blocks tall, at x 5, 11, 17 and 23. The partitions at z 9
                    // and 12 enclose a corridor at z 10 and 11, and blocks whose hash is divisible
                    // by 9 are knocked out.
                    boolean doorway = (x - X0) % 6 == 3 && y < fy + STOREY - 1;
                    if (!doorway) {
                        set(level, bb, x, y, Z0 + 5, hash(x, y, Z0 + 5) % 9 == 0 ? AIR : wall);
                        set(level, bb, x, y, Z0 + 8, hash(x, y, Z0 + 8) % 9 == 0 ? AIR : wall);
                    }
                }
            }
            // Cross walls at x 8, 14 and 20 split each side of the corridor into the rooms that
            // rooms furnishes.
            for (int x = X0 + 6; x < X1; x += 6) {
                for (int y = fy + 1; y < fy + STOREY; y++) {
                    for (int z = Z0 + 1; z < Z0 + 5; z++) {
                        set(level, bb, x, y, z, wall);
                    }
                    for (int z = Z0 + 9; z < Z1; z++) {
                        set(level, bb, x, y, z, wall);
                    }
                }
            }
            rooms(level, bb, f, fy);
        }

        // Roof with gravel patches and a parapet
        for (int x = X0; x <= X1; x++) {
            for (int z = Z0; z <= Z1; z++) {
                boolean edge = x == X0 || x == X1 || z == Z0 || z == Z1;
                set(level, bb, x, FLOORS * STOREY, z, hash(x, 99, z) % 10 == 0
                        ? s(Blocks.GRAVEL) : s(Blocks.SMOOTH_STONE));
                if (edge) {
                    set(level, bb, x, FLOORS * STOREY + 1, z, wall);
                }
            }
        }
        // A weathered copper box on the roof, spanning x 20 to 22, y 13 to 15 and z 13 to 15.
        fill(level, bb, X0 + 18, FLOORS * STOREY + 1, Z0 + 9, X1 - 3, FLOORS * STOREY + 3, Z1 - 2,
                s(Blocks.COPPER_BLOCK.waxed().weathered()));

        // Stairs up through every storey, with headroom cleared above each step
        for (int f = 0; f < FLOORS; f++) {
            for (int i = 0; i < STOREY; i++) {
                // Each flight climbs one block per step along z 13 to 16 at x 3 and 4, and its
                // fourth step lands at the next slab height.
                int z = Z0 + 9 + i;
                int y = f * STOREY + 1 + i;
                set(level, bb, X0 + 1, y, z, step(Blocks.STONE_BRICK_STAIRS, BACK));
                set(level, bb, X0 + 2, y, z, step(Blocks.STONE_BRICK_STAIRS, BACK));
                // Clearing three blocks over each step cuts the stairwell through the slab above.
                // This runs after all storeys and the roof, so it overrides them, and the top
                // flight opens onto the roof.
                for (int c = 1; c <= 3; c++) {
                    set(level, bb, X0 + 1, y + c, z, AIR);
                    set(level, bb, X0 + 2, y + c, z, AIR);
                }
            }
        }

        // Front door opening
        for (int y = 1; y <= 2; y++) {
            // Opens x 12 to 14 in the front wall, two blocks high, inside the span the window rule
            // left solid.
            for (int x = X0 + 10; x <= X0 + 12; x++) {
                set(level, bb, x, y, Z0, AIR);
            }
        }
        set(level, bb, X0 + 10, 1, Z0 - 1, s(Blocks.IRON_TRAPDOOR).setValue(BlockStateProperties.HALF, Half.BOTTOM));

        // Ivy creeping up the outer walls
        for (int x = X0; x <= X1; x += 4) {
            // On every fourth column in front of the Z0 wall, vines start at y 2, 3 or 4 and run
            // to y 11, placed only into air.
            for (int y = 2 + hash(x, 0, 0) % 3; y < FLOORS * STOREY; y++) {
                if (get(level, bb, x, y, Z0 - 1).isAir()) {
                    set(level, bb, x, y, Z0 - 1, Blocks.VINE.defaultBlockState().setValue(BlockStateProperties.SOUTH, true));
                }
            }
        }

        // Office variant: slab ledges with a railing along the front of the upper storeys
        if (!hospital()) {
            // Ledges at y 4 and 8 run the full front. Setting air above the inner row removes any
            // ivy there, and railing posts at x divisible by 4 use GRAY_BAND.
            for (int f = 1; f < FLOORS; f++) {
                int y = f * STOREY;
                for (int x = X0; x <= X1; x++) {
                    set(level, bb, x, y, Z0 - 1, top(Blocks.SMOOTH_STONE_SLAB));
                    set(level, bb, x, y + 1, Z0 - 1, AIR);
                    set(level, bb, x, y, Z0 - 2, top(Blocks.SMOOTH_STONE_SLAB));
                    set(level, bb, x, y + 1, Z0 - 2, x % 4 == 0 ? GRAY_BAND
                            : s(Blocks.ANDESITE_WALL));
                }
            }
        } else {
            // Hospital variant: a canopy over the entrance
            for (int x = X0 + 9; x <= X0 + 13; x++) {
                set(level, bb, x, STOREY, Z0 - 1, s(Blocks.SMOOTH_QUARTZ));
            }
            set(level, bb, X0 + 11, STOREY, Z0 - 2, Blocks.CONCRETE.green().defaultBlockState());
            set(level, bb, X0 + 10, STOREY, Z0 - 2, bottom(Blocks.CONCRETE_SLAB.green()));
            set(level, bb, X0 + 12, STOREY, Z0 - 2, bottom(Blocks.CONCRETE_SLAB.green()));
        }

        if (hasDomainDoor()) {
            // Domain door on the top storey, with the wall above it closed
            BlockPos d = worldPos(X0 + 22, 9, Z0 + 6);
            // placeDoor receives the level and position directly, so the door is placed only in a
            // call whose bb holds both the door block and the one above it.
            if (bb.isInside(d) && bb.isInside(d.above())) {
                set(level, bb, X0 + 22, 11, Z0 + 6, wall);
                InnateDomain.placeDoor(level, d, world(LEFT));
            }
        }

        curses(level, bb);
    }

    private void rooms(WorldGenLevel level, BoundingBox bb, int f, int fy) {
        // rx takes the values 3, 9, 15 and 21, the first interior x of each room. Side 0 is the
        // row of rooms at z 5 to 8, side 1 the row at z 13 to 16.
        for (int rx = X0 + 1; rx < X1 - 2; rx += 6) {
            for (int side = 0; side < 2; side++) {
                int z0 = side == 0 ? Z0 + 1 : Z0 + 9;
                int z1 = side == 0 ? Z0 + 4 : Z0 + 12;
                // The room at rx 3 on side 1 holds the stairwell, so it is left unfurnished.
                if (rx <= X0 + 2 && side == 1) {
                    continue;
                }
                // k picks the variant: at 0, rails on ward beds; at 1, a trapdoor on the office
                // cabinet; at 2, a bookshelf.
                int k = hash(rx, fy, side) % 4;
                if (hospital()) {
                    // One hospital room, on the middle storey at rx 9 on side 0, becomes an
                    // operating theatre. The continue also skips its rubble, cobweb and chest.
                    if (f == 1 && rx == X0 + 7 && side == 0) {
                        // Operating theatre
                        set(level, bb, rx + 2, fy + 1, z0 + 3, s(Blocks.SMOOTH_STONE));
                        set(level, bb, rx + 2, fy + 2, z0 + 3, Blocks.CARPET.white().defaultBlockState());
                        set(level, bb, rx + 2, fy + 3, z0 + 3, s(Blocks.SEA_LANTERN));
                        set(level, bb, rx + 4, fy + 1, z0 + 1, s(Blocks.CAULDRON));
                        set(level, bb, rx + 1, fy + 1, z0 + 1, s(Blocks.IRON_BARS));
                        continue;
                    }
                    // Ward: beds in rows, some with rails
                    for (int dz = 0; dz < 2; dz++) {
                        int bz = z0 + 1 + dz * 3;
                        // A bed row is placed only if it still falls inside the room.
                        if (bz <= z1) {
                            set(level, bb, rx + 1, fy + 1, bz, top(Blocks.SMOOTH_STONE_SLAB));
                            set(level, bb, rx + 2, fy + 1, bz, top(Blocks.SMOOTH_STONE_SLAB));
                            set(level, bb, rx + 1, fy + 2, bz, Blocks.CARPET.white().defaultBlockState());
                            if (k == 0) {
                                set(level, bb, rx + 3, fy + 1, bz, s(Blocks.IRON_BARS));
                            }
                        }
                    }
                    set(level, bb, rx + 4, fy + 2, z0, Blocks.WOOL.lightBlue().defaultBlockState());
                } else {
                    // Office: desk, filing cabinet, sometimes a bookshelf
                    set(level, bb, rx + 2, fy + 1, z0 + 2, top(Blocks.SPRUCE_SLAB));
                    set(level, bb, rx + 2, fy + 1, z0 + 3, Blocks.CARPET.orange().defaultBlockState());
                    set(level, bb, rx + 1, fy + 1, z1, Blocks.CARPET.white().defaultBlockState());
                    set(level, bb, rx + 4, fy + 1, z1, s(Blocks.IRON_BLOCK));
                    set(level, bb, rx + 4, fy + 2, z1, k == 1 ? s(Blocks.IRON_TRAPDOOR)
                            : s(Blocks.IRON_BLOCK));
                    if (k == 2) {
                        set(level, bb, rx + 1, fy + 1, z0, s(Blocks.BOOKSHELF));
                    }
                }
                // Scattered rubble
                for (int i = 0; i < 3; i++) {
                    int x = rx + 1 + hash(rx, fy + i, side) % 4;
                    // z ranges from z0 to z1 - 1, and Math.max keeps the modulus from being zero.
                    // Rubble goes only on air, so it never replaces furniture.
                    int z = z0 + hash(rx, fy, side + i) % Math.max(1, z1 - z0);
                    if (get(level, bb, x, fy + 1, z).isAir()) {
                        set(level, bb, x, fy + 1, z, i == 0 ? bottom(Blocks.COBBLESTONE_SLAB)
                                : s(Blocks.GRAVEL));
                    }
                }
                // The cobweb hangs in the storey's top row, at the room's middle z.
                if (hash(rx, fy, side + 7) % 4 == 0) {
                    set(level, bb, rx + 3, fy + STOREY - 1, (z0 + z1) / 2, s(Blocks.COBWEB));
                }
                if (hash(rx, fy, side + 9) % 5 == 0) {
                    chest(level, bb, rx + 4, fy + 1, z0, BACK, LOOT);
                }
            }
        }
        // Redstone torch in the corridor
        set(level, bb, X0 + 11, fy + 1, Z0 + 6, Blocks.REDSTONE_TORCH.defaultBlockState());
    }

    private void curses(WorldGenLevel level, BoundingBox bb) {
        // Seeding from seed alone makes the draws the same on every call, so every chunk the
        // building spans picks the same curse positions and grades.
        RandomSource r = RandomSource.create(seed ^ 0xC0FFEEL);
        // 10 to 14 curses, each at floor level on some storey, within x 4 to 23. Each is either in
        // the corridor at z 10 or 11, or anywhere from z 6 to 15.
        int n = 10 + r.nextInt(5);
        for (int i = 0; i < n; i++) {
            int f = r.nextInt(FLOORS);
            int x = X0 + 2 + r.nextInt(20);
            int z = r.nextBoolean() ? Z0 + 6 + r.nextInt(2) : Z0 + 2 + r.nextInt(10);
            // One in five is grade 2; the rest are split evenly between grades 3 and 4.
            Grade g = r.nextInt(5) == 0 ? Grade.GRADE_2 : (r.nextBoolean() ? Grade.GRADE_3 : Grade.GRADE_4);
            curseAt(level, bb, x, f * STOREY + 1, z, fitting(r, 1.2f, 2.6f, false, g), r, null);
        }
        // A grade 1 curse on the top storey
        curseAt(level, bb, X0 + 16, (FLOORS - 1) * STOREY + 1, Z0 + 6, fitting(r, 1.4f, 2.8f, false, Grade.GRADE_1), r, null);
    }
}
