package com.melberel.jjk.world;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.registry.ModAttachments;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Q's hideout: a walled yard with a lookout tower, a tent camp and a flagpole above an
 * underground bunker, guarded by 3-5 curse users and their leader "Kokun".
 */
public class QHideoutPiece extends SitePiece {

    static final ResourceKey<LootTable> LOOT = loot("chests/q_hideout");

    /** Bunker footprint, floor level and room height. */
    private static final int BX0 = 3, BX1 = 20, BZ0 = 13, BZ1 = 21;
    /**
     * BF = -1 puts the bunker floor one below yard level, so room air at y 0..BR-1 and the ceiling
     * at BR sit under a mound rising above the yard.
     */
    private static final int BF = -1;
    /**
     * Interior air runs from y 0 to 2; the ceiling is at y 3 and the sandbag or moss cap at y 4.
     */
    private static final int BR = 3;

    /** Name of the faction leader. */
    public static final String LEADER = "Kokun";

    public QHideoutPiece(int x, int y, int z, Direction facing, long seed) {
        super(WorldSetup.Q_PIECE.get(), x, y, z, facing, SiteKind.Q_HIDEOUT, seed);
    }

    public QHideoutPiece(CompoundTag tag) {
        super(WorldSetup.Q_PIECE.get(), tag);
    }

    /** Member count, stable for a given seed. */
    public static int members(long seed) {
        // Gives 3, 4 or 5 members. The seed is XORed with its own salt so this stream differs from
        // the one people() uses for rotations, yet the same seed always gives the same count.
        return 3 + RandomSource.create(seed ^ 0x51L).nextInt(3);
    }

    /** World position of the bunker's centre. */
    public BlockPos bunkerCenter() {
        return worldPos(11, 0, 17);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource unused, BoundingBox bb, ChunkPos chunkPos, BlockPos pivot) {
        // Order matters: the yard clears y 1-3 first, later steps carve into it, and people()
        // comes last so NPCs land on finished floors.
        yard(level, bb);
        wall(level, bb);
        tower(level, bb, 18, 2);
        // Runs after the yard so its moss and grass roof at y 4 and the stairwell air are not
        // overwritten. It must come before camp, which does not touch the bunker area.
        bunker(level, bb);
        camp(level, bb);
        flag(level, bb, 3, 3);
        people(level, bb);
    }

    // ---- banner (the Q faction standard) ----

    private void qBanner(WorldGenLevel level, BoundingBox bb, int x, int y, int z, Direction face) {
        banner(level, bb, x, y, z,
                Blocks.WALL_BANNER.black().defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, face),
                BannerPatterns.STRIPE_DOWNRIGHT, DyeColor.WHITE,
                BannerPatterns.HALF_HORIZONTAL, DyeColor.BLACK,
                BannerPatterns.RHOMBUS_MIDDLE, DyeColor.WHITE,
                BannerPatterns.CIRCLE_MIDDLE, DyeColor.BLACK,
                BannerPatterns.BORDER, DyeColor.BLACK);
    }

    // ---- look rules ----

    private BlockState stone(int x, int y, int z) {
        // hash is treated as non-negative here; a negative value would fall below 35 and always
        // pick cobblestone.
        int h = hash(x, y, z) % 100;
        return h < 35 ? s(Blocks.COBBLESTONE)
                : h < 60 ? s(Blocks.STONE_BRICKS)
                : h < 75 ? s(Blocks.ANDESITE)
                : h < 88 ? s(Blocks.MOSSY_COBBLESTONE)
                : s(Blocks.CRACKED_STONE_BRICKS);
    }

    private BlockState sandbag(int x, int z) {
        // Uses y 90 only as a salt so the sandbag pattern differs from other hash uses at the same
        // x and z.
        return (hash(x, 90, z) % 3 == 0) ? bottom(Blocks.MUD_BRICK_SLAB) : s(Blocks.PACKED_MUD);
    }

    /** Compound floor: mixed gravel yard, cleared above, with a dirt path from the gate. */
    private void yard(WorldGenLevel level, BoundingBox bb) {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                int h = hash(x, 0, z) % 100;
                set(level, bb, x, 0, z, h < 40 ? s(Blocks.GRAVEL)
                        : h < 60 ? s(Blocks.COARSE_DIRT)
                        : h < 75 ? s(Blocks.STONE)
                        : h < 85 ? s(Blocks.ANDESITE)
                        : s(Blocks.GRASS_BLOCK));
                for (int y = 1; y <= 3; y++) {
                    set(level, bb, x, y, z, AIR);
                }
            }
        }
        // dirt path from the gate to the bunker stairwell
        for (int z = 0; z < 13; z++) {
            for (int x = 10; x <= 13; x++) {
                // About two thirds of the cells become path and the rest keep their yard block, so
                // the path looks worn and not solid.
                if (hash(x, 1, z) % 3 != 0) {
                    set(level, bb, x, 0, z, s(Blocks.DIRT_PATH));
                }
            }
        }
    }

    /** Compound walls: mixed stone, sandbag top, bar/chain crest, gate posts and a sandbag nest. */
    private void wall(WorldGenLevel level, BoundingBox bb) {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                boolean edge = x == 0 || x == width - 1 || z == 0 || z == length - 1;
                if (!edge) {
                    continue;
                }
                // Leaves x 10..13 open in the front wall, the same width as the dirt path; the
                // gate posts at 9 and 14 frame it.
                if (z == 0 && x >= 10 && x <= 13) {
                    continue; // gate opening
                }
                for (int y = 1; y <= 2; y++) {
                    set(level, bb, x, y, z, stone(x, y, z));
                }
                set(level, bb, x, 3, z, sandbag(x, z));
                // iron-bar posts with chains strung between them
                boolean post = (x + z) % 3 == 0;
                if (post) {
                    set(level, bb, x, 4, z, s(Blocks.IRON_BARS));
                } else if (hash(x, 5, z) % 4 != 0) {
                    set(level, bb, x, 4, z, s(Blocks.IRON_CHAIN)
                            .setValue(BlockStateProperties.AXIS,
                                    z == 0 || z == length - 1 ? Direction.Axis.X : Direction.Axis.Z));
                }
            }
        }
        // gate posts either side of the opening
        for (int x : new int[]{9, 14}) {
            for (int y = 1; y <= 4; y++) {
                set(level, bb, x, y, 0, s(Blocks.STONE_BRICKS));
            }
            set(level, bb, x, 5, 0, sandbag(x, 0));
        }
        // iron-bar screen just inside the front wall
        for (int x = 15; x <= 17; x++) {
            for (int y = 1; y <= 2; y++) {
                set(level, bb, x, y, 1, s(Blocks.IRON_BARS));
            }
        }
        // sandbag nest near the gate, dispenser watching the gate
        for (int x = 5; x <= 8; x++) {
            set(level, bb, x, 1, 3, sandbag(x, 3));
            set(level, bb, x, 2, 3, x == 6
                    ? s(Blocks.DISPENSER).setValue(BlockStateProperties.FACING, Direction.NORTH)
                    : bottom(Blocks.MUD_BRICK_SLAB));
        }
        set(level, bb, 5, 1, 4, sandbag(5, 4));
        set(level, bb, 8, 1, 4, sandbag(8, 4));
    }

    /** Lookout tower: spruce frame with a ladder, a railed platform at height 10 under an
     *  overhanging slab roof, a barrel and a Q banner. */
    private void tower(WorldGenLevel level, BoundingBox bb, int x0, int z0) {
        int x1 = x0 + 3, z1 = z0 + 3;
        int deck = 10;
        // Corner logs stop below the deck; the deck planks at y 10 cap them.
        for (int[] l : new int[][]{{x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}}) {
            set(level, bb, l[0], 0, l[1], s(Blocks.STONE_BRICKS));
            for (int y = 1; y < deck; y++) {
                set(level, bb, l[0], y, l[1], log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
            }
        }
        for (int y : new int[]{4, 7}) {
            for (int x = x0 + 1; x < x1; x++) {
                set(level, bb, x, y, z0, s(Blocks.SPRUCE_FENCE));
                set(level, bb, x, y, z1, s(Blocks.SPRUCE_FENCE));
            }
            for (int z = z0 + 1; z < z1; z++) {
                set(level, bb, x0, y, z, s(Blocks.SPRUCE_FENCE));
                set(level, bb, x1, y, z, s(Blocks.SPRUCE_FENCE));
            }
        }
        // platform deck with a fence rail
        for (int x = x0 - 1; x <= x1 + 1; x++) {
            for (int z = z0 - 1; z <= z1 + 1; z++) {
                boolean rim = x == x0 - 1 || x == x1 + 1 || z == z0 - 1 || z == z1 + 1;
                set(level, bb, x, deck, z, s(Blocks.SPRUCE_PLANKS));
                if (rim) {
                    set(level, bb, x, deck + 1, z, s(Blocks.SPRUCE_FENCE));
                }
            }
        }
        // overhanging roof: raised posts + single slabs, vine eaves
        for (int[] l : new int[][]{{x0 - 1, z0 - 1}, {x1 + 1, z0 - 1}, {x0 - 1, z1 + 1}, {x1 + 1, z1 + 1}}) {
            for (int y = deck + 1; y <= deck + 3; y++) {
                set(level, bb, l[0], y, l[1], log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
            }
        }
        for (int x = x0 - 2; x <= x1 + 2; x++) {
            for (int z = z0 - 2; z <= z1 + 2; z++) {
                boolean rim = x == x0 - 2 || x == x1 + 2 || z == z0 - 2 || z == z1 + 2;
                set(level, bb, x, deck + 4, z,
                        rim ? bottom(Blocks.SPRUCE_SLAB) : top(Blocks.SPRUCE_SLAB));
                // Vines hang under the outer bottom slab ring, one level below the roof, on about
                // a third of the rim cells.
                if (rim && hash(x, 9, z) % 3 == 0) {
                    set(level, bb, x, deck + 3, z, s(Blocks.VINE)
                            .setValue(BlockStateProperties.UP, true));
                }
            }
        }
        // ladder up to the deck
        for (int y = 1; y <= deck; y++) {
            set(level, bb, x0 + 1, y, z0, s(Blocks.LADDER).setValue(LadderBlock.FACING, RIGHT));
        }
        // sea lantern under an iron trapdoor, barrel, Q banner
        set(level, bb, x1, deck + 1, z0, s(Blocks.SEA_LANTERN));
        set(level, bb, x1, deck + 2, z0, trapdoor(Blocks.IRON_TRAPDOOR, BACK, false, Half.BOTTOM));
        set(level, bb, x0, deck + 1, z1,
                s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP));
        // Hangs on the outside of the east corner post, two below the deck.
        qBanner(level, bb, x1 + 1, deck - 2, z1, RIGHT);
    }

    /** The underground bunker: a stair mouth in its north wall, stacked bunks and a map table
     *  to the west, a music corner in the middle, and an armoury with the loot chest to the east. */
    private void bunker(WorldGenLevel level, BoundingBox bb) {
        for (int x = BX0; x <= BX1; x++) {
            for (int z = BZ0; z <= BZ1; z++) {
                boolean wall = x == BX0 || x == BX1 || z == BZ0 || z == BZ1;
                set(level, bb, x, BF - 1, z, s(Blocks.STONE)); // foundation
                set(level, bb, x, BF, z, wall ? LGRAY
                        : ((x + z) % 2 == 0 ? s(Blocks.SMOOTH_STONE) : s(Blocks.POLISHED_ANDESITE)));
                for (int y = 0; y < BR; y++) {
                    BlockState st;
                    if (!wall) {
                        st = AIR;
                    } else if (y == 1 && z == BZ0 && x % 3 == 2) {
                        st = s(Blocks.IRON_BARS); // vent bars in the north wall
                    } else {
                        // y <= 0 gives stone brick only in the bottom row of the wall; the rows
                        // above are light gray unless cracked.
                        st = hash(x, y, z) % 7 == 0 ? s(Blocks.CRACKED_STONE_BRICKS)
                                : y <= 0 ? s(Blocks.STONE_BRICKS) : LGRAY;
                    }
                    set(level, bb, x, y, z, st);
                }
                set(level, bb, x, BR, z, LGRAY); // ceiling
                // sandbag rim on the walls, moss and grass on top of the roof
                int h = hash(x, 31, z) % 100;
                set(level, bb, x, BR + 1, z, wall ? sandbag(x, z)
                        : (h < 50 ? s(Blocks.MOSS_CARPET)
                        : h < 70 ? s(Blocks.SHORT_GRASS) : AIR));
            }
        }
        // stepped stairwell mouth in the north wall
        for (int x = 11; x <= 12; x++) {
            for (int y = 0; y <= 1; y++) {
                set(level, bb, x, y, BZ0, AIR);
            }
            set(level, bb, x, BF + 1, BZ0, step(Blocks.STONE_BRICK_STAIRS, BACK));
            set(level, bb, x, BF, BZ0, LGRAY);
        }
        // deepslate frame around the stairwell with two Q banners above it
        for (int y = 0; y <= 2; y++) {
            set(level, bb, 10, y, BZ0 - 1, s(Blocks.POLISHED_DEEPSLATE));
            set(level, bb, 13, y, BZ0 - 1, s(Blocks.POLISHED_DEEPSLATE));
        }
        for (int x = 10; x <= 13; x++) {
            set(level, bb, x, BR, BZ0 - 1, s(Blocks.POLISHED_DEEPSLATE));
        }
        qBanner(level, bb, 11, BR, BZ0 - 2, BACK);
        qBanner(level, bb, 12, BR, BZ0 - 2, BACK);

        // two inner walls with doorways split the bunker into three rooms
        for (int z = BZ1 - 7; z < BZ1; z++) {
            for (int y = 0; y < BR; y++) {
                // The doorway spans z BZ1-5 to BZ1-4 (16..17), two blocks high. The walls run from
                // BZ1-7 to BZ1-1 and meet the outer wall at BZ0 only through its row at z 13.
                boolean door = z >= BZ1 - 5 && z <= BZ1 - 4 && y <= 1;
                set(level, bb, BX0 + 6, y, z, door ? AIR : LGRAY);
                set(level, bb, BX1 - 6, y, z, door ? AIR : LGRAY);
            }
        }

        // bunks: three stacked pairs of black beds along the back wall + a barrel at each foot
        for (int x : new int[]{4, 6, 8}) {
            // The beds at y 0 and y 1 stack as bunks; each head and foot pair shares an x along
            // the back wall.
            for (int y = 0; y <= 1; y++) {
                set(level, bb, x, y, BZ1 - 1,
                        Blocks.BED.black().defaultBlockState()
                                .setValue(BlockStateProperties.HORIZONTAL_FACING, FWD)
                                .setValue(BlockStateProperties.BED_PART, BedPart.HEAD));
                set(level, bb, x, y, BZ1 - 2,
                        Blocks.BED.black().defaultBlockState()
                                .setValue(BlockStateProperties.HORIZONTAL_FACING, FWD)
                                .setValue(BlockStateProperties.BED_PART, BedPart.FOOT));
            }
            set(level, bb, x, BF + 1, BZ1 - 3,
                    s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP));
        }
        // fence posts between the bunks, a lantern and a table
        for (int x : new int[]{5, 7}) {
            set(level, bb, x, BF + 2, BZ1 - 1, s(Blocks.SPRUCE_FENCE));
        }
        set(level, bb, 6, BF + BR, BZ1 - 5, hanging(Blocks.LANTERN));
        set(level, bb, 6, BF + 1, BZ1 - 7, top(Blocks.SPRUCE_SLAB));
        set(level, bb, 7, BF + 1, BZ1 - 7, top(Blocks.SPRUCE_SLAB));
        // map and paper laid out on the table, a stair seat beside it
        frame(level, bb, 6, BF + 2, BZ1 - 7, Direction.UP, new ItemStack(Items.MAP), true);
        frame(level, bb, 7, BF + 2, BZ1 - 7, Direction.UP, new ItemStack(Items.PAPER), true);
        set(level, bb, BX0 + 2, BF + 1, BZ1 - 7, step(Blocks.SPRUCE_STAIRS, RIGHT));
        // middle room: note block, jukebox and a lantern
        set(level, bb, BX0 + 8, BF + 1, BZ1 - 1, s(Blocks.NOTE_BLOCK));
        set(level, bb, BX0 + 9, BF + 1, BZ1 - 1, s(Blocks.JUKEBOX));
        set(level, bb, BX0 + 8, BF + BR, BZ1 - 4, hanging(Blocks.LANTERN));

        // armoury to the east: weapon frames on the walls and an armour stand
        for (int z = BZ1 - 7; z < BZ1; z++) {
            // Cycles through crossbow, sword and spear by z, so the layout is fixed regardless of
            // the seed.
            ItemStack weapon = new ItemStack(z % 3 == 0 ? Items.CROSSBOW
                    : (z % 3 == 1 ? Items.IRON_SWORD : Items.IRON_SPEAR));
            frame(level, bb, BX1 - 1, BF + 2, z, LEFT, weapon, false);
        }
        for (int x = BX0 + 12; x <= BX1 - 1; x++) {
            frame(level, bb, x, BF + 2, BZ1 - 1, BACK,
                    new ItemStack(x % 2 == 0 ? Items.BOW : Items.IRON_AXE), false);
        }
        stand(level, bb, BX0 + 12, BF + 1, BZ1 - 6, RIGHT,
                new ItemStack(Items.IRON_HELMET), new ItemStack(Items.IRON_CHESTPLATE),
                new ItemStack(Items.CHAINMAIL_LEGGINGS), new ItemStack(Items.CROSSBOW));
        // two TNT blocks, a barrel and the loot chest
        set(level, bb, BX1 - 1, BF + 1, BZ1 - 7, s(Blocks.TNT));
        set(level, bb, BX1 - 1, BF + 1, BZ1 - 6, s(Blocks.TNT));
        set(level, bb, BX1 - 2, BF + 1, BZ1 - 7, s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP));
        // The loot chest sits in the armoury's back corner, the same room the leader spawns in.
        chest(level, bb, BX1 - 1, BF + 1, BZ1 - 1, LEFT, LOOT);
        // anvil with a lantern above
        set(level, bb, BX1 - 3, BF + 1, BZ1 - 4, s(Blocks.ANVIL).setValue(BlockStateProperties.HORIZONTAL_FACING, FWD));
        set(level, bb, BX1 - 3, BF + 3, BZ1 - 4, hanging(Blocks.LANTERN));
    }

    /** Yard camp: a wool tent with a green carpet, a campfire with log stools, a forge corner
     *  and stacked crates. */
    private void camp(WorldGenLevel level, BoundingBox bb) {
        // pitched wool tent, closed at the back
        for (int z = 6; z <= 10; z++) {
            set(level, bb, 3, 1, z, s(Blocks.WOOL_STAIRS.white())
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT));
            set(level, bb, 4, 2, z, s(Blocks.WOOL_STAIRS.white())
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT));
            set(level, bb, 5, 3, z, s(Blocks.WOOL.white()));
            set(level, bb, 6, 2, z, s(Blocks.WOOL_STAIRS.white())
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT));
            set(level, bb, 7, 1, z, s(Blocks.WOOL_STAIRS.white())
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT));
            if (z == 10) { // back wall of the tent
                for (int x = 4; x <= 6; x++) {
                    for (int y = 1; y <= 2; y++) {
                        // Fills only the empty back-wall cells, so the stair slopes placed earlier
                        // in this z iteration are kept.
                        if (get(level, bb, x, y, z).isAir()) {
                            set(level, bb, x, y, z, s(Blocks.WOOL.white()));
                        }
                    }
                }
            }
        }
        for (int z = 7; z <= 9; z++) {
            set(level, bb, 5, 1, z, Blocks.CARPET.green());
        }
        // campfire ringed with cobblestone, log stools either side
        set(level, bb, 11, 1, 8, s(Blocks.CAMPFIRE));
        for (int[] c : new int[][]{{10, 7}, {12, 7}, {10, 9}, {12, 9}}) {
            set(level, bb, c[0], 0, c[1], s(Blocks.COBBLESTONE));
        }
        set(level, bb, 9, 1, 8, log(Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.Z));
        set(level, bb, 13, 1, 8, log(Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.Z));
        // forge corner
        set(level, bb, 16, 1, 9, s(Blocks.BLAST_FURNACE).setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT));
        set(level, bb, 17, 1, 9, s(Blocks.IRON_BLOCK));
        set(level, bb, 17, 2, 9, s(Blocks.LIGHTNING_ROD.waxed().exposed()));
        // supply crates
        for (int z = 10; z <= 11; z++) {
            set(level, bb, 17, 1, z, Blocks.CONCRETE.red().defaultBlockState());
        }
        for (int[] c : new int[][]{{20, 8, 2}, {21, 8, 1}, {20, 9, 1}}) {
            for (int y = 1; y <= c[2]; y++) {
                set(level, bb, c[0], y, c[1], s(Blocks.STRIPPED_SPRUCE_WOOD));
            }
        }
    }

    /** Two Q banners on a tall chain flagpole. */
    private void flag(WorldGenLevel level, BoundingBox bb, int x, int z) {
        set(level, bb, x, 0, z, s(Blocks.STONE_BRICKS));
        set(level, bb, x, 1, z, s(Blocks.STONE_BRICK_WALL));
        // The chain runs from 2 to 11 and the blackstone cap sits at 12, where the banners hang on
        // either side.
        for (int y = 2; y <= 11; y++) {
            set(level, bb, x, y, z, s(Blocks.IRON_CHAIN));
        }
        set(level, bb, x, 12, z, s(Blocks.POLISHED_BLACKSTONE));
        set(level, bb, x, 13, z, s(Blocks.LIGHTNING_ROD.waxed().unaffected()));
        qBanner(level, bb, x + 1, 12, z, RIGHT);
        qBanner(level, bb, x - 1, 12, z, LEFT);
    }

    /** 3-5 curse users spread over the compound, plus the leader Kokun in the bunker armoury
     *  with a raised level, extra health and a leader tag. */
    private void people(WorldGenLevel level, BoundingBox bb) {
        // Salted differently from members(), so rotations are drawn from a stream separate from
        // the one that picked the count.
        RandomSource rot = RandomSource.create(seed ^ 0x52L);
        int n = members(seed);
        int[][] spots = {{6, 1, 5}, {11, 1, 10},
                {19, 11, 4}, {6, 0, 17}, {16, 1, 6}};
        // n is at most 5, matching the five entries in spots; adding members without adding spots
        // would index past the array.
        for (int i = 0; i < n; i++) {
            npcAt(level, bb, spots[i][0], spots[i][1], spots[i][2], NpcKind.CURSE_USER, rot, null, null);
        }
        // Spawned at floor level in the east room, the armoury. Its fixed id keeps the leader's
        // identity stable across regeneration.
        npcAt(level, bb, 16, 0, 17, NpcKind.CURSE_USER, rot, fixedId("kokun"), npc -> {
            // Falls back to LEADER when the client has no translation for the key, so the name
            // shows even without a language entry.
            npc.setCustomName(Component.translatableWithFallback("jjk.npc.kokun", LEADER));
            npc.getData(ModAttachments.SORCERER).setLevel(NpcKind.GRADE_1.level + 2);
            AttributeInstance hp = npc.getAttribute(Attributes.MAX_HEALTH);
            if (hp != null) {
                // addOrReplace keyed by a fixed id, so running the setup again replaces the bonus
                // instead of stacking it.
                hp.addOrReplacePermanentModifier(new AttributeModifier(JJK.id("q_leader_hp"),
                        NpcKind.GRADE_1.health - NpcKind.CURSE_USER.health + 30.0,
                        AttributeModifier.Operation.ADD_VALUE));
                // Raising max health leaves current health unchanged, so the leader would
                // otherwise spawn wounded.
                npc.setHealth(npc.getMaxHealth());
            }
            // Flag on the entity's persistent data, kept when the entity is saved, marking this
            // npc as the leader.
            npc.getPersistentData().putBoolean("jjk_q_leader", true);
        });
    }
}
