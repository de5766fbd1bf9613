package com.melberel.jjk.world;

import com.melberel.jjk.econ.EconRegistry;
import com.melberel.jjk.entity.npc.NpcKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Inumaki's house: a walled compound with a gate, a front garden with a pond,
 * the main house (study, kitchen, tatami room and a padded quiet room), a
 * storehouse and a back garden. Who lives here is decided by
 * {@link #roster(long)}.
 */
public class InumakiHousePiece extends SitePiece {

    static final ResourceKey<LootTable> LOOT = loot("chests/inumaki_house");

    private static final BlockState POST = log(Blocks.DARK_OAK_LOG, Direction.Axis.Y);

    // ---------- world-space geometry (box min = 0,0) ----------
    /** Outer walls. */
    private static final int WX0 = 1, WX1 = 29, WZ0 = 1, WZ1 = 34;
    /** Centre line of the gate. */
    private static final int CX = 15;
    /** The house footprint and its floor level. */
    private static final int HX0 = 4, HX1 = 26, HZ0 = 10, HZ1 = 24, FY = 1;
    /** Interior partitions: walls at x = PX0 and x = PX1, cross wall at z = PZ. */
    private static final int PX0 = 13, PX1 = 17, PZ = 17;
    /** The storehouse footprint. */
    private static final int KX0 = 19, KX1 = 26, KZ0 = 28, KZ1 = 33;

    public InumakiHousePiece(int x, int y, int z, Direction facing, long seed) {
        super(WorldSetup.INUMAKI_PIECE.get(), x, y, z, facing, SiteKind.INUMAKI, seed);
    }

    public InumakiHousePiece(CompoundTag tag) {
        super(WorldSetup.INUMAKI_PIECE.get(), tag);
    }

    /**
     * Who lives here, decided by the seed so every call agrees. Toge is home
     * in some worlds, with at most one retainer; otherwise there are one or
     * two retainers, mostly Grade 3, sometimes a Grade 2.
     */
    public static List<NpcKind> roster(long seed) {
        // Both the house layout and people() call roster() with the same seed, and the XOR gives
        // this stream a salt of its own, so the draws never line up with the stream people() uses
        // for rotations. Reordering the draws below changes who lives in every existing world.
        RandomSource r = RandomSource.create(seed ^ 0x1A0EL);
        List<NpcKind> out = new ArrayList<>();
        // nextInt(5) yields 0..4, and values 0 and 1 put Toge at home, which is 2 seeds in 5.
        boolean toge = r.nextInt(5) < 2; // 40% of seeds: Toge is home
        if (toge) out.add(NpcKind.INUMAKI);
        // With Toge home, nextInt(2) gives 0 or 1 retainers, so the list holds one or two entries.
        // Without him it gives 1 or 2, so the list is never empty.
        int retainers = toge ? r.nextInt(2) : 1 + r.nextInt(2); // 0..1 with him, 1..2 without
        for (int i = 0; i < retainers; i++) {
            // One draw in three (a 0 from nextInt(3)) gives a Grade 2, and the rest are Grade 3.
            out.add(r.nextInt(3) == 0 ? NpcKind.GRADE_2 : NpcKind.GRADE_3);
        }
        return out;
    }

    /** Inside the quiet room. */
    public BlockPos quietRoom() { return worldPos(21, 2, 20); }
    /** Inside the study. */
    public BlockPos study() { return worldPos(9, 2, 14); }
    /** Inside the kitchen. */
    public BlockPos kitchen() { return worldPos(21, 2, 14); }
    /** Inside the tatami room. */
    public BlockPos tatamiRoom() { return worldPos(9, 2, 20); }
    /** Inside the storehouse. */
    public BlockPos storehouse() { return worldPos(22, 2, 31); }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator gen,
                            RandomSource rnd, BoundingBox bb, ChunkPos chunk, BlockPos refPos) {
        // Order matters here. house() clears air inside the footprint, so the room methods must
        // run after it or their furniture would be wiped. wall() must follow grounds() so that
        // wall bases overwrite the ground cover, and gate() must follow wall() so it can reopen
        // the sill and posts.
        grounds(level, bb);
        wall(level, bb);
        gate(level, bb);
        frontGarden(level, bb);
        house(level, bb);
        study(level, bb);
        kitchen(level, bb);
        tatamiRoom(level, bb);
        quietRoom(level, bb);
        storehouse(level, bb);
        backGarden(level, bb);
        // People come last so they stand on finished floors and are not buried by later blocks.
        people(level, bb);
    }

    private void crest(WorldGenLevel level, BoundingBox bb, int x, int y, int z, Direction face, boolean wall) {
        // Crest banner: yellow circle, black centre stripe, white triangles top and bottom.
        BlockState st = wall
                ? ((Block) Blocks.WALL_BANNER.black()).defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, face)
                : ((Block) Blocks.BANNER.black()).defaultBlockState();
        banner(level, bb, x, y, z, st,
                BannerPatterns.CIRCLE_MIDDLE, DyeColor.YELLOW,
                BannerPatterns.STRIPE_CENTER, DyeColor.BLACK,
                BannerPatterns.TRIANGLES_TOP, DyeColor.WHITE,
                BannerPatterns.TRIANGLES_BOTTOM, DyeColor.WHITE);
    }

    // =====================================================================
    // Grounds
    // =====================================================================

    private void grounds(WorldGenLevel level, BoundingBox bb) {
        // Ground cover inside the wall.
        for (int x = WX0 + 1; x < WX1; x++) {
            for (int z = WZ0 + 1; z < WZ1; z++) {
                int h = hash(x, 0, z) % 100;
                set(level, bb, x, 0, z, h < 10 ? s(Blocks.MOSS_BLOCK)
                        : h < 16 ? s(Blocks.COARSE_DIRT) : s(Blocks.GRASS_BLOCK));
            }
        }
        // Gravel apron outside the gate.
        for (int x = CX - 3; x <= CX + 3; x++) {
            set(level, bb, x, 0, 0, hash(x, 9, 0) % 3 == 0
                    ? s(Blocks.COARSE_DIRT) : s(Blocks.GRAVEL));
        }
    }

    // =====================================================================
    // Wall
    // =====================================================================

    private void wall(WorldGenLevel level, BoundingBox bb) {
        for (int x = WX0; x <= WX1; x++) {
            for (int z = WZ0; z <= WZ1; z++) {
                boolean ex = z == WZ0 || z == WZ1;
                boolean ez = x == WX0 || x == WX1;
                if (!ex && !ez) continue;
                // This leaves a five-block gap (CX-2..CX+2) in the front wall, which gate() later
                // frames with posts at CX±3.
                if (z == WZ0 && x >= CX - 2 && x <= CX + 2) continue; // the gate
                // i is the position along the wall's own run: x on the front and back walls, z on
                // the side walls.
                int i = ex ? x : z;
                // A post stands at every corner and at every sixth block along a run. For example,
                // on the front wall, posts fall at x = 6, 12, 18 and 24.
                boolean post = (ex && ez) || i % 6 == 0;
                set(level, bb, x, 0, z, Blocks.COBBLESTONE);
                set(level, bb, x, 1, z, hash(x, 1, z) % 5 == 0
                        ? Blocks.MOSSY_COBBLESTONE : Blocks.STONE_BRICKS);
                for (int y = 2; y <= 3; y++) {
                    set(level, bb, x, y, z, post ? POST : s(Blocks.PACKED_MUD));
                }
                // Roof cap: stairs on both sides of the wall and a slab on top;
                // the corners rise one block higher.
                set(level, bb, x, 4, z, Blocks.DEEPSLATE_TILES);
                // A straight run gets caps on both faces, and a corner gets a two-block tower
                // instead. Along a z-run the stairs step across x, and along an x-run they step
                // across z.
                if (ex && !ez) {
                    set(level, bb, x, 4, z - 1, step(Blocks.DEEPSLATE_TILE_STAIRS, FWD));
                    set(level, bb, x, 4, z + 1, step(Blocks.DEEPSLATE_TILE_STAIRS, BACK));
                    set(level, bb, x, 5, z, bottom(Blocks.DEEPSLATE_TILE_SLAB));
                } else if (ez && !ex) {
                    set(level, bb, x - 1, 4, z, step(Blocks.DEEPSLATE_TILE_STAIRS, RIGHT));
                    set(level, bb, x + 1, 4, z, step(Blocks.DEEPSLATE_TILE_STAIRS, LEFT));
                    set(level, bb, x, 5, z, bottom(Blocks.DEEPSLATE_TILE_SLAB));
                } else {
                    set(level, bb, x, 5, z, Blocks.DEEPSLATE_TILES);
                    set(level, bb, x, 6, z, bottom(Blocks.DEEPSLATE_TILE_SLAB));
                }
            }
        }
    }

    // =====================================================================
    // Gate & courtyard
    // =====================================================================

    private void gate(WorldGenLevel level, BoundingBox bb) {
        // The gate frame spans CX-3..CX+3. That is one block wider on each side than the gap cut
        // in wall(), so the posts replace the wall's end blocks.
        int gx0 = CX - 3, gx1 = CX + 3, gz = WZ0;
        // Gate gap: air at 1-4, stone sill.
        for (int x = gx0 + 1; x < gx1; x++) {
            set(level, bb, x, 0, gz, Blocks.STONE_BRICKS);
            // This clears y 1-4 again, even though wall() left the gap empty, so the opening stays
            // clear whatever the terrain put there.
            for (int y = 1; y <= 4; y++) set(level, bb, x, y, gz, AIR);
        }
        // Posts to roof height.
        for (int x : new int[]{gx0, gx1}) {
            set(level, bb, x, 0, gz, Blocks.STONE_BRICKS);
            for (int y = 1; y <= 5; y++) set(level, bb, x, y, gz, POST);
        }
        // The lintel log runs along x at y=5, across the tops of both posts.
        for (int x = gx0; x <= gx1; x++) {
            set(level, bb, x, 5, gz, log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.X));
        }
        // A plank fascia at y=4 narrows the open height of the gateway to y 1-3.
        for (int x = gx0 + 1; x < gx1; x++) set(level, bb, x, 4, gz, s(Blocks.DARK_OAK_PLANKS));
        // Gate leaves standing open just inside the gap.
        for (int side = -1; side <= 1; side += 2) {
            // side takes only -1 and +1, so the leaves stand at CX-2 and CX+2, the edges of the
            // gap, one block inside it.
            int x = CX + 2 * side;
            for (int y = 1; y <= 3; y++) set(level, bb, x, y, gz + 1, s(Blocks.SPRUCE_PLANKS));
        }

        // Gate roof.
        hipRoof(level, bb, gx0 - 1, gz - 1, gx1 + 1, gz + 1, 6,
                Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB,
                s(Blocks.DEEPSLATE_TILES), true);
        // Crest banners flanking the gate.
        crest(level, bb, gx0 - 2, 3, gz - 1, BACK, true);
        // Both crests hang one block outside the gate posts on the street side, z = gz-1.
        crest(level, bb, gx1 + 2, 3, gz - 1, BACK, true);
        // The sign text is passed as given; the last argument is a translation key.
        sign(level, bb, gx1, 3, gz - 1, Blocks.SPRUCE_WALL_SIGN, BACK,
                false, "", "\u72d7\u5dfb", "jjk.world.sign.inumaki");
        set(level, bb, CX, 3, gz, hanging(Blocks.LANTERN));

        // Gravel path with stepping stones to the porch.
        for (int z = WZ0 + 1; z <= 9; z++) {
            for (int x = CX - 1; x <= CX + 1; x++) {
                // A stone sits on the centre line at every even z, with gravel in between.
                boolean stone = x == CX && z % 2 == 0;
                set(level, bb, x, 0, z, stone ? s(Blocks.POLISHED_ANDESITE) : s(Blocks.GRAVEL));
            }
        }
    }

    // =====================================================================
    // Front garden
    // =====================================================================

    private void frontGarden(WorldGenLevel level, BoundingBox bb) {
        // Koi pond: an ellipse of water over a clay bed, ringed by mossy stone.
        double cx = (WX0 + PX0) / 2.0, cz = (WZ0 + HZ0) / 2.0;
        // The pond is searched over the front yard west of the partition line and stops short of
        // the veranda at HZ0-1. Its centre is cx = 7.0, cz = 5.5.
        for (int x = WX0 + 1; x <= PX0 - 1; x++) {
            for (int z = WZ0 + 1; z <= HZ0 - 2; z++) {
                // This is the normalised ellipse equation, with semi-axes 3.8 along x and 2.4
                // along z. A value of d < 1 is water, and 1 ≤ d < 1.6 is the stone ring. For
                // example, at x=10, z=5, d = (3/3.8)² + (0.5/2.4)² ≈ 0.62 + 0.04 = 0.67, so that
                // block is water.
                double d = Math.pow((x - cx) / 3.8, 2) + Math.pow((z - cz) / 2.4, 2);
                // The deep centre, where d < 0.4, is two blocks of water, and the rest of the pond
                // is one block over clay.
                if (d < 1.0) {
                    set(level, bb, x, 0, z, s(Blocks.WATER));
                    set(level, bb, x, -1, z, d < 0.4 ? s(Blocks.WATER) : s(Blocks.CLAY));
                    set(level, bb, x, -2, z, s(Blocks.CLAY));
                    if (hash(x, 1, z) % 6 == 0) set(level, bb, x, 1, z, Blocks.LILY_PAD);
                } else if (d < 1.6) {
                    // The buckets split on one hash: h < 45 gives mossy stone, and below that h <
                    // 6 places an andesite rock, h < 12 a moss carpet, and h < 20 a fern.
                    int h = hash(x, 2, z) % 100;
                    set(level, bb, x, 0, z, h < 45 ? s(Blocks.MOSSY_COBBLESTONE) : s(Blocks.ANDESITE));
                    if (h < 12) set(level, bb, x, 1, z, h < 6 ? s(Blocks.ANDESITE) : s(Blocks.MOSS_CARPET));
                    else if (h < 20) set(level, bb, x, 1, z, Blocks.FERN);
                }
            }
        }
        // Stone lantern, a pine and a maple.
        stoneLantern(level, bb, CX - 4, 0, WZ0 + 6, true, Blocks.LANTERN);
        // The pine leans toward -z and +x, so it needs room toward the pond side.
        pine(level, bb, WX0 + 2, HZ0 - 2);
        maple(level, bb, WX1 - 5, HZ0 - 5);
        // A shishi-odoshi: stone base and a full water basin.
        set(level, bb, PX1 + 3, 0, HZ0 - 4, Blocks.MOSSY_COBBLESTONE);
        set(level, bb, PX1 + 3, 1, HZ0 - 4, Blocks.WATER_CAULDRON.defaultBlockState()
                .setValue(BlockStateProperties.LEVEL_CAULDRON, 3));
        // The bamboo post and the spout (a trapdoor) over the basin.
        set(level, bb, PX1 + 4, 1, HZ0 - 4, s(Blocks.BAMBOO_FENCE));
        set(level, bb, PX1 + 4, 2, HZ0 - 4, s(Blocks.BAMBOO_FENCE));
        set(level, bb, PX1 + 3, 2, HZ0 - 4, Blocks.BAMBOO_TRAPDOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT).setValue(BlockStateProperties.HALF, Half.TOP));
        // Moss patches around the basin.
        for (int[] p : new int[][]{{PX1 + 2, HZ0 - 3}, {PX1 + 4, HZ0 - 3}, {PX1 + 2, HZ0 - 5}, {PX1 + 1, HZ0 - 2}}) {
            set(level, bb, p[0], 0, p[1], Blocks.MOSS_BLOCK);
        }
        set(level, bb, PX1 + 2, 1, HZ0 - 5, Blocks.MOSS_CARPET);
        // Ferns along the veranda, clear of the basin.
        for (int x = PX1 + 1; x <= HX1 + 2; x++) {
            // x = PX1+3 and PX1+4 hold the shishi-odoshi basin and post, so they get no ferns.
            if (x == PX1 + 3 || x == PX1 + 4) continue;
            if (hash(x, 3, HZ0 - 2) % 4 == 0) set(level, bb, x, 1, HZ0 - 2, Blocks.FERN);
        }
        // Bamboo fence beside the path, open at the basin.
        for (int z = WZ0 + 2; z <= HZ0 - 2; z++) {
            // This fence gap lines up with the basin row.
            if (z == HZ0 - 4) continue;
            set(level, bb, PX1, 1, z, s(Blocks.BAMBOO_FENCE));
        }
        // Flowering azaleas.
        for (int[] t : new int[][]{{HX1 + 1, WZ0 + 2}, {HX1, HZ0 - 2}, {PX0, WZ0 + 2}}) {
            set(level, bb, t[0], 1, t[1], Blocks.FLOWERING_AZALEA);
        }
    }

    /** A small maple: cherry trunk under a red and orange crown. */
    private void maple(WorldGenLevel level, BoundingBox bb, int cx, int cz) {
        for (int y = 1; y <= 3; y++) set(level, bb, cx, y, cz, log(Blocks.CHERRY_LOG, Direction.Axis.Y));
        BlockState red = Blocks.RED_POPLAR_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
        BlockState orange = Blocks.ORANGE_POPLAR_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
        // y is stretched by 2.2 in the distance, so the crown is flatter than it is wide. The
        // centre layer at y=4 reaches a radius of 2.6, while the top and bottom layers only reach
        // about 1.9.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) for (int y = 3; y <= 5; y++) {
            double d = Math.sqrt(x * x + z * z + (y - 4) * (y - 4) * 2.2);
            // About one block in five inside the crown is skipped to break up the outline.
            if (d > 2.6 || hash(cx + x, y, cz + z) % 5 == 0) continue;
            // Leaves never replace a block that is already there, such as the trunk or wall caps.
            if (!get(level, bb, cx + x, y, cz + z).isAir()) continue;
            set(level, bb, cx + x, y, cz + z, hash(x, y, z) % 4 == 0 ? orange : red);
        }
    }

    /** A small pine: a bent trunk with three needle pads. */
    private void pine(WorldGenLevel level, BoundingBox bb, int x, int z) {
        for (int y = 1; y <= 2; y++) set(level, bb, x, y, z, log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
        set(level, bb, x + 1, 3, z - 1, log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
        set(level, bb, x + 1, 4, z - 1, log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
        BlockState leaves = Blocks.SPRUCE_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
        // Each pad is {x, y, z, size}. Size 1 is a 3x3 square, and size 0 is a plus shape.
        int[][] pads = {{x, 3, z, 1}, {x + 1, 5, z - 1, 1}, {x + 2, 4, z - 2, 0}};
        for (int[] p : pads) {
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                if (p[3] == 0 && Math.abs(dx) + Math.abs(dz) > 1) continue;          // corners off the small pad
                // On the large pads, each corner is dropped on about half the hashes.
                if (Math.abs(dx) + Math.abs(dz) == 2 && hash(p[0] + dx, p[1], p[2] + dz) % 2 == 0) continue;
                // Existing blocks are kept, so the trunk logs are not overwritten by leaves.
                if (get(level, bb, p[0] + dx, p[1], p[2] + dz).isAir()) {
                    set(level, bb, p[0] + dx, p[1], p[2] + dz, leaves);
                }
            }
        }
    }

    // =====================================================================
    // The hall (main house)
    // =====================================================================

    private void house(WorldGenLevel level, BoundingBox bb) {
        // Floor: a spruce veranda along two sides, bamboo floor inside with a dark-oak rim.
        for (int x = HX0 - 1; x <= HX1; x++) {
            for (int z = HZ0 - 1; z <= HZ1; z++) {
                // The veranda is the L-shaped strip just outside the west wall (x = HX0-1) and the
                // front wall (z = HZ0-1).
                boolean veranda = x == HX0 - 1 || z == HZ0 - 1;
                set(level, bb, x, 0, z, Blocks.COBBLESTONE);
                if (veranda) {
                    // Every third diagonal gets a stone-brick stilt under the veranda boards, and
                    // the rest is gravel.
                    boolean stilt = (x + z) % 3 == 0;
                    set(level, bb, x, 0, z, stilt ? s(Blocks.STONE_BRICKS) : s(Blocks.GRAVEL));
                    set(level, bb, x, FY, z, s(Blocks.SPRUCE_PLANKS));
                } else {
                    // The rim traces the ring just inside the walls. Walls sit on HX0/HX1/HZ0/HZ1,
                    // so this is the first floor ring inside them.
                    boolean rim = x == HX0 + 1 || x == HX1 - 1 || z == HZ0 + 1 || z == HZ1 - 1;
                    set(level, bb, x, FY, z, rim ? s(Blocks.DARK_OAK_PLANKS)
                            : ((x / 2 + z / 3) % 2 == 0 ? s(Blocks.BAMBOO_PLANKS) : s(Blocks.BAMBOO_MOSAIC)));
                }
                // This clears y 2..FY+5 across the whole footprint, including the veranda, so
                // terrain and trees do not poke through. Any furniture placed before this call
                // would be lost.
                for (int y = 2; y <= FY + 5; y++) {
                    set(level, bb, x, y, z, AIR);
                }
            }
        }

        // Walls: white panels between log posts.
        timberWalls(level, bb, HX0, HZ0, HX1, HZ1, 2, FY + 5, 3,
                WHITE, POST);

        // Ceiling inside the hall.
        for (int x = HX0 + 1; x < HX1; x++) {
            for (int z = HZ0 + 1; z < HZ1; z++) {
                set(level, bb, x, FY + 5, z, top(Blocks.DARK_OAK_SLAB));
            }
        }

        // Entrance: an open doorway with stone steps and a mud-brick genkan.
        for (int x = PX0 + 1; x < PX1; x++) {
            // The doorway spans x = PX0+1..PX1-1, which is the corridor width, and is three blocks
            // high.
            for (int y = 2; y <= 4; y++) set(level, bb, x, y, HZ0, AIR);
            set(level, bb, x, FY, HZ0, s(Blocks.POLISHED_ANDESITE));
            set(level, bb, x, FY, HZ0 + 1, s(Blocks.MUD_BRICKS));     // entryway
            set(level, bb, x, FY, HZ0 + 2, s(Blocks.MUD_BRICKS));     // shoe step
            set(level, bb, x, FY, HZ0 - 1, s(Blocks.POLISHED_ANDESITE)); // porch step
        }
        // A shelf by the door.
        set(level, bb, PX0 + 1, 2, HZ0 + 1, s(Blocks.SPRUCE_SHELF).setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT));

        // Lanterns and the crest over the entrance.
        set(level, bb, CX + 1, FY + 4, HZ0 - 1, hanging(Blocks.LANTERN));
        set(level, bb, PX0 + 1, FY + 4, HZ0 - 1, hanging(Blocks.LANTERN));
        // This is the midpoint of the corridor partitions, (13+17)/2 = 15, which matches CX.
        crest(level, bb, (PX0 + PX1) / 2, FY + 4, HZ0 - 1, BACK, true);
        // Shoji panes along the front wall, except around the entrance.
        BlockState shoji = ((Block) Blocks.STAINED_GLASS_PANE.white()).defaultBlockState();
        for (int x = HX0 + 1; x < HX1; x++) {
            // The panes skip every third column, where the timber wall places its posts (an
            // interval of 3 from HX0).
            if ((x - HX0) % 3 == 0) continue;
            // The entrance and its flanking partition posts keep their wall.
            if (x >= PX0 && x <= PX1) continue;
            for (int y = 3; y <= 4; y++) {
                set(level, bb, x, y, HZ0, shoji);
            }
        }

        // Interior partitions: walls at x = PX0 and x = PX1, and a cross wall at
        // z = PZ that leaves the central corridor open.
        for (int z = HZ0 + 1; z < HZ1; z++) {
            // The partition posts at z with (z-HZ0) % 3 == 0 line up with the outer wall's post
            // rhythm.
            for (int x : new int[]{PX0, PX1}) {
                for (int y = 2; y <= 5; y++) {
                    set(level, bb, x, y, z, (z - HZ0) % 3 == 0 ? POST
                            : (y == 2 ? s(Blocks.STRIPPED_BIRCH_WOOD) : WHITE));
                }
            }
        }
        for (int x = HX0 + 1; x < HX1; x++) {
            // The cross wall stops at the corridor, so x = PX0+1..PX1-1 stays open.
            if (x > PX0 && x < PX1) continue;
            for (int y = 2; y <= 5; y++) {
                set(level, bb, x, y, PZ, x % 3 == 0 ? POST
                        : (y == 2 ? s(Blocks.STRIPPED_BIRCH_WOOD) : WHITE));
            }
        }
        // Doorways from the corridor into the side rooms.
        for (int y = 2; y <= 3; y++) {
            set(level, bb, PX0, y, PZ - 3, AIR);
            set(level, bb, PX1, y, PZ - 3, AIR);
            set(level, bb, PX0, y, PZ + 3, AIR);
            set(level, bb, PX0, y, PZ + 4, AIR);
        }

        // Carpet runner down the corridor.
        for (int z = HZ0 + 3; z < HZ1; z++) {
            set(level, bb, CX, 2, z, (Block) Blocks.CARPET.brown());
        }
        // Altar at the end of the corridor.
        set(level, bb, CX - 1, 2, HZ1 - 1, s(Blocks.DARK_OAK_PLANKS));
        set(level, bb, CX, 2, HZ1 - 1, s(Blocks.DARK_OAK_PLANKS));
        set(level, bb, CX + 1, 2, HZ1 - 1, s(Blocks.DARK_OAK_PLANKS));
        set(level, bb, CX, 3, HZ1 - 1, s(Blocks.GOLD_BLOCK));
        set(level, bb, CX - 1, 3, HZ1 - 1, candles((Block) Blocks.DYED_CANDLE.white(), 2, true));
        set(level, bb, CX + 1, 3, HZ1 - 1, Blocks.POTTED_WHITE_TULIP);
        set(level, bb, CX, 4, HZ1 - 1, top(Blocks.DARK_OAK_SLAB));
        set(level, bb, CX, 5, 15, hanging(Blocks.LANTERN));
        set(level, bb, CX, 5, 20, hanging(Blocks.LANTERN));

        // Openings in the outer wall of the tatami room, and a bamboo rail at the study window.
        for (int z = 18; z <= 22; z++) {
            // The openings skip the post columns, so the wall keeps its posts.
            if ((z - HZ0) % 3 != 0) {
                for (int y = 2; y <= 4; y++) set(level, bb, HX0, y, z, AIR);
            }
        }
        for (int z = 12; z <= 15; z++) {
            if ((z - HZ0) % 3 != 0) set(level, bb, HX0, 4, z, s(Blocks.BAMBOO_FENCE));
        }

        // Veranda posts, eave beams and lanterns.
        for (int x = HX0 - 1; x <= HX1; x += 3) {
            // No veranda post stands within two blocks of the entrance centre, which keeps the
            // porch steps open.
            if (Math.abs(x - CX) > 2) {
                for (int y = 2; y <= 6; y++) set(level, bb, x, y, HZ0 - 1, POST);
            }
        }
        for (int z = HZ0 - 1; z <= HZ1; z += 3) {
            for (int y = 2; y <= 6; y++) set(level, bb, HX0 - 1, y, z, POST);
        }
        for (int x = HX0 - 1; x <= HX1; x++) set(level, bb, x, 6, HZ0 - 1, s(Blocks.DARK_OAK_PLANKS));
        for (int z = HZ0 - 1; z <= HZ1; z++) set(level, bb, HX0 - 1, 6, z, s(Blocks.DARK_OAK_PLANKS));
        for (int x = 6; x < HX1; x += 6) set(level, bb, x, 5, HZ0 - 1, hanging(Blocks.LANTERN));

        // The roof box overhangs the walls by two on the sides and front and by one at the back,
        // covering the veranda as well.
        hipRoof(level, bb, 2, 8, 27, 25, 7, Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB,
                s(Blocks.DEEPSLATE_TILES), true);
        // Rain chains at the front corners, each on a mossy stone.
        for (int x : new int[]{2, 27}) {
            for (int y = 1; y <= 6; y++) set(level, bb, x, y, 8, s(Blocks.IRON_CHAIN));
        }
        for (int x : new int[]{2, 27}) {
            set(level, bb, x, 0, 8, s(Blocks.MOSSY_COBBLESTONE));
        }
    }

    // =====================================================================
    // Study
    // =====================================================================

    private void study(WorldGenLevel level, BoundingBox bb) {
        // fl is the first block above the floor, where furniture stands.
        int fl = FY + 1;
        // Workbench of upside-down stairs along the front wall.
        for (int x = HX0 + 1; x <= HX0 + 5; x++) set(level, bb, x, fl, HZ0 + 1, upside(Blocks.SPRUCE_STAIRS, BACK));
        // Two brewing stands loaded with awkward potions; the second lacks its middle bottle.
        var stand = Blocks.BREWING_STAND.defaultBlockState()
                .setValue(BlockStateProperties.HAS_BOTTLE_0, true)
                .setValue(BlockStateProperties.HAS_BOTTLE_1, true)
                .setValue(BlockStateProperties.HAS_BOTTLE_2, true);
        var medicine = PotionContents.createItemStack(Items.POTION, Potions.AWKWARD);
        // The absolute x = 5 and 7 sit at HX0+1 and HX0+3, on the workbench.
        for (int x : new int[]{5, 7}) {
            set(level, bb, x, fl + 1, HZ0 + 1, stand);
            // The block entity exists only once the set has landed inside bb. Stands outside this
            // chunk's box are left empty.
            if (bb.isInside(worldPos(x, fl + 1, HZ0 + 1))
                    && level.getBlockEntity(worldPos(x, fl + 1, HZ0 + 1)) instanceof BrewingStandBlockEntity be) {
                for (int s = 0; s < 3; s++) {
                    // Every slot gets its own copy, so stands and frames do not share one stack.
                    if (x == 5 || s != 1) be.setItem(s, medicine.copy());
                }
            }
        }
        set(level, bb, HX0 + 5, fl + 1, HZ0 + 1, Blocks.POTTED_FERN);
        // Potions laid out between the stands.
        frame(level, bb, HX0 + 2, fl + 1, HZ0 + 1, Direction.UP, medicine.copy(), true);
        frame(level, bb, HX0 + 4, fl + 1, HZ0 + 1, Direction.UP, medicine.copy(), true);
        // A kettle cauldron over an unlit campfire.
        set(level, bb, PX0 - 2, fl, HZ0 + 1, Blocks.WATER_CAULDRON.defaultBlockState()
                .setValue(BlockStateProperties.LEVEL_CAULDRON, 2));
        set(level, bb, PX0 - 2, fl - 1, HZ0 + 1, s(Blocks.CAMPFIRE).setValue(BlockStateProperties.LIT, false));
        // A barrel with a honey bottle on top.
        set(level, bb, PX0 - 1, fl, HZ0 + 1, s(Blocks.BARREL));
        // An item frame facing up shows the item lying on the block below it.
        frame(level, bb, PX0 - 1, fl + 1, HZ0 + 1, Direction.UP, new ItemStack(Items.HONEY_BOTTLE), true);

        // Side wall: bookshelves and shelves.
        for (int z = HZ0 + 2; z <= HZ0 + 6; z++) {
            set(level, bb, HX0 + 1, fl, z, z == HZ0 + 3
                    ? s(Blocks.CHISELED_BOOKSHELF).setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT)
                    : s(Blocks.BOOKSHELF));
            set(level, bb, HX0 + 1, fl + 1, z, (z % 2 == 0 ? s(Blocks.BOOKSHELF)
                    : s(Blocks.SPRUCE_SHELF).setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT)));
        }
        // Framed bottles above the shelves.
        frame(level, bb, HX0 + 1, fl + 2, HZ0 + 3, RIGHT, medicine.copy(), false);
        frame(level, bb, HX0 + 1, fl + 2, HZ0 + 5, RIGHT, new ItemStack(Items.GLASS_BOTTLE), false);

        // A low writing desk of trapdoors with a book and a candle.
        for (int x = HX0 + 4; x <= HX0 + 6; x++) {
            set(level, bb, x, fl, HZ0 + 5, trapdoor(Blocks.SPRUCE_TRAPDOOR, BACK, false, Half.TOP));
        }
        set(level, bb, HX0 + 5, fl, HZ0 + 6, (Block) Blocks.CARPET.gray());
        frame(level, bb, HX0 + 5, fl + 1, HZ0 + 5, Direction.UP, new ItemStack(Items.WRITABLE_BOOK), true);
        set(level, bb, HX0 + 6, fl + 1, HZ0 + 5, candles(Blocks.CANDLE, 1, true));
        // Lectern and the loot chest.
        set(level, bb, PX0 - 1, fl, HZ0 + 6, Blocks.LECTERN.defaultBlockState()
                .setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING, LEFT));
        // The loot chest uses the same table as the storehouse chest.
        chest(level, bb, PX0 - 1, fl, HZ0 + 5, LEFT, LOOT);

        // Ceiling lantern.
        set(level, bb, HX0 + 5, FY + 4, HZ0 + 3, hanging(Blocks.LANTERN));
    }

    // =====================================================================
    // Kitchen
    // =====================================================================

    private void kitchen(WorldGenLevel level, BoundingBox bb) {
        // The kitchen fills the front-right room, x = PX1+1..HX1-1, up to the cross wall. kz1 is
        // exclusive in the floor loop.
        int kx0 = PX1 + 1, kx1 = HX1 - 1, kz0 = HZ0 + 1, kz1 = HZ0 + 7;
        // Mud-brick floor.
        for (int x = kx0; x <= kx1; x++) for (int z = kz0; z < kz1; z++) {
            set(level, bb, x, FY, z, (hash(x, 7, z) % 4 == 0) ? s(Blocks.PACKED_MUD) : s(Blocks.MUD_BRICKS));
        }
        // Hearth: two smokers with a pot and a cauldron on top, a water cauldron beside.
        set(level, bb, kx0 + 1, FY + 1, kz0, s(Blocks.SMOKER).setValue(BlockStateProperties.HORIZONTAL_FACING, FWD));
        set(level, bb, kx0 + 2, FY + 1, kz0, s(Blocks.SMOKER).setValue(BlockStateProperties.HORIZONTAL_FACING, FWD).setValue(net.minecraft.world.level.block.SmokerBlock.LIT, true));
        set(level, bb, kx0 + 1, FY + 2, kz0, Blocks.DECORATED_POT);
        set(level, bb, kx0 + 2, FY + 2, kz0, s(Blocks.CAULDRON));
        set(level, bb, kx0 + 3, FY + 1, kz0, Blocks.WATER_CAULDRON.defaultBlockState().setValue(BlockStateProperties.LEVEL_CAULDRON, 3));
        // Counter with a bowl.
        set(level, bb, kx0 + 4, FY + 1, kz0, upside(Blocks.SPRUCE_STAIRS, BACK));
        frame(level, bb, kx0 + 4, FY + 2, kz0, Direction.UP, new ItemStack(Items.BOWL), true);
        // Pots of onigiri fillings along the far wall.
        Item[] rice = {Items.COOKED_SALMON, Items.DRIED_KELP, Items.COOKED_COD, Items.EGG};
        for (int i = 0; i < rice.length; i++) {
            // The fillings run along the far wall at z = kz0+1..kz0+4, one per item.
            int z = kz0 + 1 + i;
            set(level, bb, kx1, FY + 1, z, upside(Blocks.SPRUCE_STAIRS, LEFT));
            set(level, bb, kx1, FY + 2, z, Blocks.DECORATED_POT);
            frame(level, bb, kx1, FY + 3, z, LEFT, new ItemStack(rice[i]), false);
        }
        // Wheat barrel at the end.
        set(level, bb, kx1, FY + 1, kz1 - 1, s(Blocks.BARREL));
        frame(level, bb, kx1, FY + 2, kz1 - 1, Direction.UP, new ItemStack(Items.WHEAT), true);
        // The low table, with a composter by it.
        set(level, bb, kx0 + 3, FY + 1, kz0 + 3, s(Blocks.SPRUCE_PLANKS));
        set(level, bb, kx0 + 4, FY + 1, kz0 + 3, top(Blocks.SPRUCE_SLAB));
        frame(level, bb, kx0 + 3, FY + 2, kz0 + 3, Direction.UP, new ItemStack(Items.BREAD), true);
        set(level, bb, kx0 + 4, FY + 2, kz0 + 3, Blocks.COMPOSTER);
        // Ceiling lantern over the table.
        set(level, bb, (kx0 + kx1) / 2, FY + 4, kz0 + 3, hanging(Blocks.LANTERN));
        // Storage corner.
        set(level, bb, kx0 + 1, FY + 1, kz1 - 2, s(Blocks.BARREL));
        set(level, bb, kx0 + 1, FY + 2, kz1 - 2, s(Blocks.FLOWER_POT));
    }

    // =====================================================================
    // Tatami room
    // =====================================================================

    private void tatamiRoom(WorldGenLevel level, BoundingBox bb) {
        int fl = FY + 1;
        // The tokonoma: a raised bench along the back wall with the crest above it.
        for (int x = HX0 + 2; x <= HX0 + 4; x++) set(level, bb, x, fl, HZ1 - 1, top(Blocks.DARK_OAK_SLAB));
        crest(level, bb, HX0 + 3, fl + 3, HZ1 - 1, BACK, true);
        set(level, bb, HX0 + 2, fl + 1, HZ1 - 1, Blocks.POTTED_AZALEA);
        set(level, bb, HX0 + 4, fl + 1, HZ1 - 1, s(Blocks.DECORATED_POT));
        // Low table of trapdoors with cushions (carpets) around it.
        set(level, bb, HX0 + 5, fl, PZ + 3, trapdoor(Blocks.DARK_OAK_TRAPDOOR, BACK, false, Half.TOP));
        set(level, bb, HX0 + 6, fl, PZ + 3, trapdoor(Blocks.DARK_OAK_TRAPDOOR, BACK, false, Half.TOP));
        frame(level, bb, HX0 + 5, fl + 1, PZ + 3, Direction.UP, new ItemStack(Items.FLOWER_POT), true);
        for (int[] c : new int[][]{{HX0 + 4, PZ + 3}, {HX0 + 7, PZ + 3}, {HX0 + 5, PZ + 2}, {HX0 + 6, PZ + 4}}) {
            set(level, bb, c[0], fl, c[1], (Block) Blocks.CARPET.blue());
        }
        // Stepped shelves beside the bench, with a book.
        set(level, bb, HX0 + 6, fl + 1, HZ1 - 1, top(Blocks.DARK_OAK_SLAB));
        set(level, bb, HX0 + 7, fl + 2, HZ1 - 1, top(Blocks.DARK_OAK_SLAB));
        frame(level, bb, HX0 + 6, fl + 2, HZ1 - 1, Direction.UP, new ItemStack(Items.BOOK), true);
        // A lantern by the doorway and a hanging lantern over the table.
        set(level, bb, PX0 - 1, fl, PZ + 1, s(Blocks.STRIPPED_BIRCH_WOOD));
        set(level, bb, PX0 - 1, fl + 1, PZ + 1, s(Blocks.LANTERN));
        set(level, bb, HX0 + 5, fl + 3, PZ + 3, hanging(Blocks.LANTERN));
    }

    // =====================================================================
    // The quiet room
    // =====================================================================

    private void quietRoom(WorldGenLevel level, BoundingBox bb) {
        int fl = FY + 1;
        // The quiet room's interior lies behind the cross wall, right of the corridor. Its edge
        // ring becomes the padding, so the usable space is one block smaller on every side.
        int x0 = PX1 + 1, x1 = HX1 - 1, z0 = PZ + 1, z1 = HZ1 - 1;
        // A wool-padded room: soft floor, walls and ceiling.
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
            set(level, bb, x, FY, z, s((Block) Blocks.WOOL.lightGray()));
            // The pad walls alternate white and light grey on a 3D checker.
            for (int y = fl; y <= fl + 3; y++) {
                set(level, bb, x, y, z, !edge ? AIR
                        : ((x + y + z) % 2 == 0 ? s((Block) Blocks.WOOL.white()) : s((Block) Blocks.WOOL.lightGray())));
            }
            set(level, bb, x, fl + 4, z, s((Block) Blocks.WOOL.gray()));
        }
        // Carpet covers only the interior, not the padded edge.
        for (int x = x0 + 1; x < x1; x++) for (int z = z0 + 1; z < z1; z++) {
            set(level, bb, x, fl, z, ((x + z) % 2 == 0) ? (Block) Blocks.CARPET.lightGray() : (Block) Blocks.CARPET.white());
        }
        // Door from the corridor.
        door(level, bb, CX + 2, fl, z0 + 3, Blocks.SPRUCE_DOOR, RIGHT, false);
        set(level, bb, x0, fl, z0 + 3, AIR);
        set(level, bb, x0, fl + 1, z0 + 3, AIR);

        // Talismans beside the door.
        talisman(level, bb, x0 - 2, fl + 2, z0 + 2, LEFT);
        // The talismans hang on the corridor face of the partition, either side of the door.
        talisman(level, bb, x0 - 2, fl + 2, z0 + 4, LEFT);
        // A white bed in the corner.
        set(level, bb, x1 - 1, fl, z0 + 1, ((Block) Blocks.BED.white())
                .defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, BACK)
                .setValue(BlockStateProperties.BED_PART, BedPart.HEAD));
        set(level, bb, x1 - 1, fl, z0 + 2, ((Block) Blocks.BED.white())
                .defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, BACK)
                .setValue(BlockStateProperties.BED_PART, BedPart.FOOT));
        // Low table with a book and a goat horn, and a lantern beside it.
        set(level, bb, x0 + 1, fl, z1 - 1, trapdoor(Blocks.SPRUCE_TRAPDOOR, BACK, false, Half.TOP));
        set(level, bb, x0 + 2, fl, z1 - 1, trapdoor(Blocks.SPRUCE_TRAPDOOR, BACK, false, Half.TOP));
        frame(level, bb, x0 + 1, fl + 1, z1 - 1, Direction.UP, new ItemStack(Items.WRITABLE_BOOK), true);
        frame(level, bb, x0 + 2, fl + 1, z1 - 1, Direction.UP, new ItemStack(Items.GOAT_HORN), true);
        set(level, bb, x0 + 3, fl, z1 - 1, s(Blocks.STRIPPED_BIRCH_WOOD));
        set(level, bb, x0 + 3, fl + 1, z1 - 1, s(Blocks.LANTERN));

        // Throat medicine laid out on the floor under a talisman.
        set(level, bb, x1 - 1, fl, z1 - 1, AIR);
        // The spot is cleared first, so the frame rests on the floor rather than on padding.
        frame(level, bb, x1 - 1, fl, z1 - 1, Direction.UP,
                new ItemStack((ItemLike) EconRegistry.THROAT_MEDICINE.get()), true);
        talisman(level, bb, x1 - 1, fl + 2, z1 - 1, BACK);

        // A talisman facing the room and a cushion below it.
        talisman(level, bb, x0 + 1, fl + 2, z0 + 1, FWD);
        set(level, bb, x0 + 2, fl, z0 + 1, (Block) Blocks.CARPET.blue());
    }

    // =====================================================================
    // Storehouse
    // =====================================================================

    private void storehouse(WorldGenLevel level, BoundingBox bb) {
        // The storehouse stands on FY, with a foundation one block below it.
        int sx0 = KX0, sx1 = KX1, sz0 = KZ0, sz1 = KZ1, fy = FY;
        for (int x = sx0; x <= sx1; x++) for (int z = sz0; z <= sz1; z++) {
            boolean ex = z == sz0 || z == sz1, ez = x == sx0 || x == sx1;
            set(level, bb, x, fy - 1, z, Blocks.STONE_BRICKS);                     // foundation
            set(level, bb, x, fy, z, (ex || ez) ? s(Blocks.STONE_BRICKS) : s(Blocks.SPRUCE_PLANKS));
            for (int y = fy + 1; y <= fy + 5; y++) {
                BlockState st;
                if (!ex && !ez) st = AIR;
                else if (ex && ez) st = WHITE;
                else st = y <= fy + 1 ? ((((ex ? x : z) + y) % 2 == 0) ? BLACK : WHITE) : WHITE;
                set(level, bb, x, y, z, st);
            }
            set(level, bb, x, fy + 6, z, (ex || ez) ? WHITE : s(Blocks.DARK_OAK_PLANKS));
        }
        // Double door at the front with stone steps outside.
        for (int x = sx0 + 3; x <= sx0 + 4; x++) door(level, bb, x, fy + 1, sz0, Blocks.DARK_OAK_DOOR, BACK, false);
        // The steps sit just outside the front wall and face the approach.
        for (int x = sx0 + 3; x <= sx0 + 4; x++) set(level, bb, x, fy, sz0 - 1, step(Blocks.STONE_BRICK_STAIRS, FWD));
        // An awning of stairs over the door.
        for (int x = sx0 + 2; x <= sx1 - 2; x++) set(level, bb, x, fy + 3, sz0 - 1, step(Blocks.DEEPSLATE_TILE_STAIRS, FWD));
        // Hip roof.
        hipRoof(level, bb, sx0 - 1, sz0 - 1, sx1 + 1, sz1 + 1, fy + 7,
                net.minecraft.world.level.block.Blocks.DEEPSLATE_TILE_STAIRS,
                net.minecraft.world.level.block.Blocks.DEEPSLATE_TILE_SLAB,
                s(net.minecraft.world.level.block.Blocks.DEEPSLATE_TILES), false);
        // Barred vents.
        set(level, bb, sx1, fy + 4, sz0 + 2, s(Blocks.IRON_BARS));
        set(level, bb, sx0, fy + 4, sz0 + 3, s(Blocks.IRON_BARS));
        // Inside: the loot chest, barrels, hay, a chiseled bookshelf and a lantern.
        int fl = fy + 1;
        // The chest sits in the back corner with the barrels stacked around it.
        chest(level, bb, sx1 - 1, fl, sz1 - 1, BACK, LOOT);
        set(level, bb, sx1 - 2, fl, sz1 - 1, s(Blocks.BARREL));
        set(level, bb, sx1 - 1, fl, sz1 - 2, s(Blocks.BARREL));
        set(level, bb, sx1 - 1, fl + 1, sz1 - 1, s(Blocks.BARREL));
        for (int x = sx0 + 1; x <= sx0 + 2; x++) set(level, bb, x, fl, sz1 - 1, s(Blocks.HAY_BLOCK));
        set(level, bb, sx0 + 1, fl + 1, sz1 - 1, s(Blocks.HAY_BLOCK));
        set(level, bb, sx0 + 1, fl, sz1 - 3, s(Blocks.CHISELED_BOOKSHELF).setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT));
        // A plank stand with a talisman on it.
        set(level, bb, sx0 + 3, fl, sz1 - 1, s(Blocks.DARK_OAK_PLANKS));
        talisman(level, bb, sx0 + 3, fl + 1, sz1 - 1, BACK);
        set(level, bb, sx1 - 3, fl + 3, sz1 - 3, hanging(Blocks.LANTERN));
    }

    // =====================================================================
    // Back garden
    // =====================================================================

    private void backGarden(WorldGenLevel level, BoundingBox bb) {
        // The back garden starts three blocks behind the house, covering x from the house's west
        // wall to the left partition.
        int gz0 = HZ1 + 3, gx0 = HX0, gx1 = PX0;
        // Kitchen garden: farmland rows with water furrows between, a bamboo
        // fence in front.
        for (int x = gx0; x <= gx1; x++) {
            for (int z = gz0; z <= gz0 + 5; z++) {
                // Even z rows are water furrows, and odd rows are moist farmland with crops.
                boolean furrow = z % 2 == 0;
                set(level, bb, x, 0, z, furrow ? s(Blocks.WATER)
                        : Blocks.FARMLAND.defaultBlockState().setValue(BlockStateProperties.MOISTURE, 7));
                if (furrow) {
                    set(level, bb, x, -1, z, s(Blocks.DIRT));
                } else {
                    // About one crop in three is a ripe carrot, and the rest are half-grown
                    // potatoes.
                    BlockState crop = (x + z) % 3 == 0
                            ? Blocks.CARROTS.defaultBlockState().setValue(BlockStateProperties.AGE_7, 7)
                            : Blocks.POTATOES.defaultBlockState().setValue(BlockStateProperties.AGE_7, 5);
                    set(level, bb, x, 1, z, crop);
                }
            }
        }
        for (int x = gx0 - 1; x <= gx1 + 1; x++) {
            // A gap at gx0+4 lets players into the garden.
            if (x == gx0 + 4) continue;
            set(level, bb, x, 1, gz0 - 1, s(Blocks.BAMBOO_FENCE));
        }
        // A small oak with a few orange leaves.
        int tx = gx1 + 4, tz = gz0 + 4;
        for (int y = 1; y <= 4; y++) set(level, bb, tx, y, tz, log(Blocks.DARK_OAK_LOG, Direction.Axis.Y));
        set(level, bb, tx - 1, 4, tz, log(Blocks.DARK_OAK_LOG, Direction.Axis.X));
        BlockState leaf = Blocks.OAK_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) for (int y = 4; y <= 6; y++) {
            // The crown is an ellipsoid squashed on y. Points with x²+z²+2(y-5)² > 6 fall outside,
            // and about a quarter of the rest are skipped.
            if (x * x + z * z + (y - 5) * (y - 5) * 2 > 6 || hash(tx + x, y, tz + z) % 4 == 0) continue;
            if (!get(level, bb, tx + x, y, tz + z).isAir()) continue;
            set(level, bb, tx + x, y, tz + z, leaf);
        }
        set(level, bb, tx + 1, 3, tz, Blocks.ORANGE_POPLAR_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true));
        set(level, bb, tx - 1, 3, tz + 1, Blocks.ORANGE_POPLAR_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true));
        // A stack of oak logs by the wall.
        for (int z = gz0 + 1; z <= gz0 + 5; z++) for (int y = 1; y <= 2; y++) set(level, bb, WX1 - 1, y, z, log(Blocks.OAK_LOG, Direction.Axis.X));
        // Gravel path to the storehouse and a stone lantern.
        for (int z = HZ1 + 1; z <= KZ0 - 1; z++) for (int x = KX0 + 2; x <= KX0 + 5; x++) set(level, bb, x, 0, z, s(Blocks.GRAVEL));
        // The path joins the corridor line CX to the storehouse path along the row behind the
        // house.
        for (int x = CX; x <= KX0 + 2; x++) set(level, bb, x, 0, HZ1 + 1, s(Blocks.GRAVEL));
        // The lantern stands at the bend of the storehouse path.
        stoneLantern(level, bb, 18, 0, 27, true, Blocks.LANTERN);
    }

    // =====================================================================
    // People
    // =====================================================================

    private void people(WorldGenLevel level, BoundingBox bb) {
        // This rebuilds the same list roster() hands to any other caller, because it uses the same
        // piece seed.
        List<NpcKind> who = roster(seed);
        // The rotation stream has its own salt, so facing draws cannot shift the roster draws.
        RandomSource rot = RandomSource.create(seed ^ 0x70E1L);
        // These are the piece-space spots for ordinary residents, taken in list order: by the gate
        // path, in the corridor, and in the tatami room. The roster holds at most two non-Inumaki
        // entries, so three spots are always enough, and the bound check below only guards against
        // a longer list.
        int[][] spots = {{CX, 1, WZ0 + 4}, {CX, 2, HZ0 + 5}, {HX0 + 5, 2, PZ + 2}};
        int i = 0;
        for (NpcKind k : who) {
            // Toge takes a fixed spot of his own and no slot from spots, so i counts only the
            // other residents.
            if (k == NpcKind.INUMAKI) {
                // Only one named Inumaki nearby; a duplicate spawns as a Grade 3.
                BlockPos at = worldPos(3, 2, PZ + 3);
                // This looks for named NPCs within radius 256 of his spot, so a second Inumaki is
                // not created near an existing one.
                Set<NpcKind> taken = DojoRoster.namedNear(level, at, 256.0);
                NpcKind use = taken.contains(NpcKind.INUMAKI) ? NpcKind.GRADE_3 : k;
                npcAt(level, bb, 3, 2, PZ + 3, use, rot, null, null);
                continue;
            }
            // Any resident beyond the number of spots is dropped silently and never spawns.
            if (i < spots.length) {
                int[] s = spots[i++];
                npcAt(level, bb, s[0], s[1], s[2], k, rot, null, null);
            }
        }
    }

}
