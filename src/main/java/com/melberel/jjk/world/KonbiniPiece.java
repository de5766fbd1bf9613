/*
 * Builds one convenience-store site from fixed local coordinates: postProcess runs a series of
 * builder steps that lay out the parking lot, the sidewalk with its trees, the store box, its
 * glass front, the shelves, the back cold cases, the register, two back rooms and two poles, and
 * then may place a curse. Every placement goes through set, worldPos and similar SitePiece helpers
 * with local x, y, z, where y = 0 is the ground layer and the area box comes from postProcess. The
 * steps share the X0..X1, Z0..Z1, CEIL and SIDE constants and must run in the order given, because
 * later steps overwrite blocks placed by earlier ones. Variation comes from hash on local
 * coordinates and from the piece seed, not from the RandomSource argument.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.sorcerer.Grade;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * コンビニの拠点。手前に駐車場、脇に歩道と銀杏・電柱、店内に棚の列・冷蔵ケース・レジ、奥に小部屋二つ。
 * 工程：lot（駐車場）→ street（歩道＋銀杏）→ shell → front → aisles → backWall → counter → rooms → signPole → powerPole → 呪い。
 */
public class KonbiniPiece extends SitePiece {

    /**
     * SHELF fills the barrels at each aisle head and in the wall case; STOCK fills the stockroom
     * chest in the right back room.
     */
    static final ResourceKey<LootTable> SHELF = loot("chests/konbini_shelf");
    static final ResourceKey<LootTable> STOCK = loot("chests/konbini_stockroom");

    /**
     * X0..X1 and Z0..Z1 are inclusive bounds of the building, whose walls sit on these lines: x
     * 1..18 and z 9..22. The lot in front covers z 0..8.
     */
    private static final int X0 = 1;
    private static final int X1 = 18;
    private static final int Z0 = 9;
    private static final int Z1 = 22;
    /**
     * Ceiling layer height: the interior air runs from y 1 to 4, with a gravel roof fill at 6 and
     * a parapet at 7.
     */
    private static final int CEIL = 5;
    /**
     * Columns x 0..18 belong to the lot and the building, and x 19 up to width - 1 belong to the
     * sidewalk. X1 = 18 keeps the building off the sidewalk.
     */
    private static final int SIDE = 19;
    private static final BlockState BRICK = Blocks.BRICKS.defaultBlockState();
    private static final BlockState STEEL = LGRAY;
    private static final BlockState LIGHT = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15);
    /**
     * Waxed oxidized copper is used, so this green accent keeps its color instead of weathering.
     */
    private static final BlockState GREEN = Blocks.COPPER_BLOCK.waxed().oxidized().defaultBlockState();

    /**
     * Constructor for a newly generated piece; the seed also drives the curse choice in
     * postProcess.
     */
    public KonbiniPiece(int x, int y, int z, Direction facing, long seed) {
        super(WorldSetup.KONBINI_PIECE.get(), x, y, z, facing, SiteKind.KONBINI, seed);
    }

    /**
     * Rebuilds the piece from saved data when the structure is loaded.
     */
    public KonbiniPiece(CompoundTag tag) {
        super(WorldSetup.KONBINI_PIECE.get(), tag);
    }

    /** 店内中央のワールド座標。 */
    public BlockPos shopCenter() {
        // Local (9, 1, 15) is about the middle of the x 1..18, z 9..22 footprint, one block above
        // the floor.
        return worldPos(9, 1, 15);
    }

    /**
     * The random argument is never read. Step order matters: front cuts the door into the shell
     * wall, the back-room walls go up inside the finished shell, and the poles come last over the
     * lot and sidewalk.
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource ignored,
                            BoundingBox area, ChunkPos chunkPos, BlockPos referencePos) {
        lot(level, area);
        street(level, area);
        shell(level, area);
        front(level, area);
        aisles(level, area);
        backWall(level, area);
        counter(level, area);
        rooms(level, area);
        // The sign pole stands at the lot's front corner; the power pole stands on the sidewalk at
        // the front edge, z = 0.
        signPole(level, area, 1, 1);
        powerPole(level, area, 20, 0);
        if (hash(3, 3, 3) % 100 < 40) {          // 40%の確率で奥の小部屋に呪いを置く
            // The generator is derived only from the piece seed, so a given piece picks the same
            // curse every time; fitting and curseAt both draw from r.
            var r = RandomSource.create(seed ^ 0x7E11L);
            // Local (3, 1, 21) lies inside the left back room (x 2..4, z 20..21), between its
            // cauldron and its stairs.
            curseAt(level, area, 3, 1, 21, fitting(r, 0.9f, 1.9f, true, Grade.GRADE_4), r, null);
        }
    }

    /** 駐車場：アスファルトに白線。 */
    private void lot(WorldGenLevel level, BoundingBox area) {
        // The lot spans x 0..18 and z 0..8, directly in front of the store's front wall at z 9.
        for (int x = 0; x < SIDE; x++) {
            for (int z = 0; z <= Z0 - 1; z++) {
                // On roughly one cell in 23, chosen by a coordinate hash, powder replaces the gray
                // surface as a patch.
                BlockState surface = hash(x, 0, z) % 23 == 0 ? s(Blocks.CONCRETE_POWDER.gray()) : GRAY;
                // Parking stripes run over z 2..6 on columns 2, 5, 8, 11 and then 12, 14, 16.
                if (z >= 2 && z <= 6 && (x == 2 || x == 5 || x == 8 || x == 11)) {
                    surface = WHITE;
                }
                if (z >= 2 && z <= 6 && (x == 12 || x == 14 || x == 16)) {
                    surface = WHITE;
                }
                if (z == 0) {
                    surface = s(Blocks.SMOOTH_STONE);
                }
                // Rows 7 and 8 form a checkered apron at the store front. It is checked last, so
                // it overrides stripes and powder there.
                if (z >= Z0 - 2) {
                    surface = (x + z) % 2 == 0 ? s(Blocks.SMOOTH_STONE) : s(Blocks.POLISHED_DIORITE);
                }
                set(level, area, x, 0, z, surface);
                set(level, area, x, -1, z, Blocks.STONE);
                // Clears 12 blocks of air above every lot cell, so terrain cannot bury the lot.
                for (int y = 1; y <= 12; y++) {
                    set(level, area, x, y, z, AIR);
                }
            }
        }
        // Wheel stops are two-block slabs at x 3–4, 6–7 and 9–10 on row 6.
        for (int x : new int[]{3, 6, 9}) { // 車止め
            for (int dx = 0; dx < 2; dx++) {
                set(level, area, x + dx, 1, Z0 - 3, bottom(Blocks.CONCRETE_SLAB.lightGray()));
            }
        }
        // Each bike rack has posts at x0 and x0 + 2 on row 7 and a rail on top, giving racks over
        // x 2..4 and 6..8.
        for (int x0 : new int[]{2, 6}) { // 駐輪場
            set(level, area, x0, 1, Z0 - 2, s(Blocks.IRON_BARS));
            set(level, area, x0 + 2, 1, Z0 - 2, s(Blocks.IRON_BARS));
            for (int x = x0; x <= x0 + 2; x++) {
                set(level, area, x, 2, Z0 - 2, s(Blocks.IRON_BARS));
            }
        }
        // ゴミ捨て場
        for (int x = X0 + 15; x <= X0 + 16; x++) {
            set(level, area, x, 1, Z0 - 1, STEEL);
            set(level, area, x, 2, Z0 - 1, bottom(Blocks.SMOOTH_STONE_SLAB));
        }
        // The two banners stand side by side at x 12 and x 11, against the store front on row 8.
        banner(level, area, X0 + 11, 1, Z0 - 1, Blocks.BANNER.red().defaultBlockState(),
                BannerPatterns.STRIPE_LEFT, DyeColor.WHITE, BannerPatterns.STRIPE_TOP, DyeColor.WHITE);
        banner(level, area, X0 + 10, 1, Z0 - 1, Blocks.BANNER.blue().defaultBlockState(),
                BannerPatterns.STRIPE_LEFT, DyeColor.WHITE, BannerPatterns.CIRCLE_MIDDLE, DyeColor.WHITE);
        // Lamps sit at x 2, 5, 8, 11, 14 and 17, at ceiling height on the row just before the
        // store front.
        for (int x = X0 + 1; x <= X1 - 1; x += 3) { // 駐車場灯
            set(level, area, x, CEIL, Z0 - 1, LIGHT);
        }
        // Row 23 lies one block behind the back wall at z 22.
        for (int x = 0; x < SIDE; x++) { // 裏手の砂利
            set(level, area, x, 0, Z1 + 1, s(Blocks.GRAVEL));
        }
        for (int x : new int[]{4, 6}) {
            set(level, area, x, 1, Z1 + 1, s(Blocks.POLISHED_DIORITE));
            set(level, area, x, 2, Z1 + 1, trapdoor(Blocks.IRON_TRAPDOOR, BACK, true, Half.BOTTOM));
        }
    }

    /** 歩道：縁石、アスファルトに戻る。 */
    private void street(WorldGenLevel level, BoundingBox area) {
        // The sidewalk covers every column from SIDE to the piece width over the full piece
        // length. Its curb is the first column and the front row.
        for (int x = SIDE; x < width; x++) {
            for (int z = 0; z < length; z++) {
                set(level, area, x, -1, z, Blocks.STONE);
                set(level, area, x, 0, z, x == SIDE || z == 0 ? s(Blocks.SMOOTH_STONE)
                        : (x + z) % 2 == 0 ? LGRAY : s(Blocks.POLISHED_ANDESITE));
                for (int y = 1; y <= 12; y++) {
                    set(level, area, x, y, z, AIR);
                }
            }
        }
        // Trees stand at z 6, 14 and 21, each centered two blocks into the sidewalk at x 21, so
        // each dirt patch covers x 20..22.
        for (int z : new int[]{Z0 - 3, 14, Z1 - 1}) { // 歩道の銀杏＋根元の植え込み
            ginkgo(level, area, SIDE + 2, z);
        }
    }

    /** 銀杏（土のブロブ＋持久葉）＋街路樹の根元だけの植え込み。 */
    private void ginkgo(WorldGenLevel level, BoundingBox area, int cx, int cz) {
        // Persistent leaves do not decay, even though they sit away from natural logs.
        BlockState leaf = GinkgoWood.LEAVES.get().defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) { // 正方の土のブロブ
                set(level, area, cx + dx, 0, cz + dz, dx == 0 && dz == 0
                        ? s(Blocks.COARSE_DIRT) : s(Blocks.PODZOL));
            }
        }
        // The trunk fills y 1..6, so leaf layers at 3..6 have to skip the center column.
        for (int y = 1; y <= 6; y++) {
            set(level, area, cx, y, cz, GinkgoWood.LOG.get().defaultBlockState());
        }
        // Each entry is {y, reach}. Reach 0 places only the center, reach 1 places a plus shape,
        // and reach 2 places the full 3×3 with ragged corners. For example, y 4 gets eight leaves
        // around the trunk, minus any corners that roll removes.
        int[][] cone = {{3, 1}, {4, 2}, {5, 2}, {6, 2}, {7, 1}, {8, 1}, {9, 0}}; // 下が広く上に細る円錐
        for (int[] c : cone) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    boolean corner = dx != 0 && dz != 0;
                    if (c[1] == 0 && !(dx == 0 && dz == 0)) {
                        continue;
                    }
                    if (c[1] == 1 && corner) {
                        continue;
                    }
                    // Only corners of reach-2 layers get this far; roll on their world position
                    // removes some, so the canopy edges vary per tree.
                    if (corner && roll(cx + dx, c[0], cz + dz, 35)) {
                        continue;
                    }
                    // Keeps the leaves from replacing the trunk log up to its top at y 6.
                    if (dx == 0 && dz == 0 && c[0] <= 6) {
                        continue;
                    }
                    set(level, area, cx + dx, c[0], cz + dz, leaf);
                }
            }
        }
    }

    /** 白い外壁＋赤い看板リボン＋天井＋蛍光灯。前面は大きなガラス。 */
    private void shell(WorldGenLevel level, BoundingBox area) {
        // For each footprint column this lays the floor, the wall or air up to CEIL - 1, the
        // ceiling, the gravel roof fill, and a light-gray parapet on the wall line.
        for (int x = X0; x <= X1; x++) {
            for (int z = Z0; z <= Z1; z++) {
                boolean wall = x == X0 || x == X1 || z == Z0 || z == Z1;
                set(level, area, x, -1, z, Blocks.STONE);
                set(level, area, x, 0, z, wall ? s(Blocks.SMOOTH_QUARTZ)
                        : (x + z) % 2 == 0 ? s(Blocks.SMOOTH_QUARTZ) : s(Blocks.POLISHED_DIORITE)); // 石床
                for (int y = 1; y < CEIL; y++) {
                    set(level, area, x, y, z, wall ? WHITE : AIR);
                }
                set(level, area, x, CEIL, z, wall ? WHITE : s(Blocks.SMOOTH_QUARTZ));
                set(level, area, x, CEIL + 1, z, wall ? WHITE : s(Blocks.GRAVEL));
                set(level, area, x, CEIL + 2, z, wall ? LGRAY : AIR);
                // Panel lights sit on x 2, 6, 10, 14 and on even z from 10 to 18, so they light
                // only the front part of the shop.
                if (!wall && x % 4 == 2 && (z % 2 == 0) && z < Z0 + 10) { // 蛍光灯
                    set(level, area, x, CEIL, z, s(Blocks.SEA_LANTERN));
                }
            }
        }
        // Overwrites the white wall on every wall column at y 4, 5 and 6 with a red, green and
        // orange band, in that order bottom to top.
        BlockState[] band = {s(Blocks.CONCRETE.red()), GREEN, s(Blocks.CONCRETE.orange())};
        for (int x = X0; x <= X1; x++) {
            for (int z = Z0; z <= Z1; z++) {
                if (x == X0 || x == X1 || z == Z0 || z == Z1) {
                    for (int i = 0; i < 3; i++) {
                        set(level, area, x, CEIL - 1 + i, z, band[i]);
                    }
                }
            }
        }
        // The front sign covers x 8..11 over the same three layers and replaces the band there.
        // Its two colored blocks at x 9 and 10 follow.
        for (int x = X0 + 7; x <= X1 - 7; x++) { // 白板のファサード看板（横長）
            for (int y = CEIL - 1; y <= CEIL + 1; y++) {
                set(level, area, x, y, Z0, WHITE);
            }
        }
        set(level, area, X0 + 8, CEIL, Z0, s(Blocks.CONCRETE.orange())); // 看板の色
        set(level, area, X0 + 9, CEIL, Z0, GREEN);
        // Brick corner posts stand at y 1..3: two blocks deep at x 1, one at x 18. The glass step
        // in front keeps to x 2..17, so these survive.
        for (int y = 1; y <= 3; y++) {
            for (int z = Z0; z <= Z0 + 1; z++) {
                set(level, area, X0, y, z, BRICK); // レンガの隅柱
                if (z == Z0) {
                    set(level, area, X1, y, z, BRICK);
                }
            }
        }
    }

    /** 前面ガラス＋自動ドア＋窓際の台。 */
    private void front(WorldGenLevel level, BoundingBox area) {
        // Glazes the front wall at x 2..17, y 1..3, with steel mullions at x 5, 10, 13 and 16.
        int z = Z0;
        for (int x = X0 + 1; x < X1; x++) {
            boolean mullion = x == 5 || x == 10 || x == 13 || x == 16;
            for (int y = 1; y <= 3; y++) {
                set(level, area, x, y, z, mullion ? STEEL : s(Blocks.GLASS_PANE));
            }
        }
        // The doorway at x 14..15 sits between the mullions at 13 and 16. It opens y 1..2 and
        // keeps glass at y 3. The floor inside and outside is paved, overriding the checkered
        // apron.
        for (int x = X0 + 13; x <= X0 + 14; x++) { // 自動ドア
            set(level, area, x, 1, z, AIR);
            set(level, area, x, 2, z, AIR);
            set(level, area, x, 0, z, s(Blocks.POLISHED_ANDESITE));
            set(level, area, x, 0, z - 1, s(Blocks.POLISHED_ANDESITE));
        }
        // Each entry is {x, y, index into cols}; for example {8, 2, 2} puts light blue glass at x
        // 8, y 2.
        int[][] posters = {{3, 2, 0}, {7, 2, 1}, {8, 2, 2}, {12, 2, 3}, {17, 2, 0}};
        Block[] cols = {Blocks.STAINED_GLASS_PANE.yellow(), Blocks.STAINED_GLASS_PANE.red(),
                Blocks.STAINED_GLASS_PANE.lightBlue(), Blocks.STAINED_GLASS_PANE.orange()};
        for (int[] p : posters) { // ガラスの商品ポスターの色帯
            set(level, area, p[0], p[1], z, s(cols[p[2]]));
        }
        // The top glass row at y 3 gets blue at x 6..9, white at x 11 and red at x 12.
        for (int x = X0 + 5; x <= X0 + 8; x++) { // 窓上部の青い帯
            set(level, area, x, CEIL - 2, z, s(Blocks.STAINED_GLASS_PANE.blue()));
        }
        set(level, area, X0 + 10, CEIL - 2, z, s(Blocks.STAINED_GLASS_PANE.white()));
        set(level, area, X0 + 11, CEIL - 2, z, s(Blocks.STAINED_GLASS_PANE.red()));
        // Glazes the side wall at x 18 for z 10..11, so the front glass wraps the corner next to
        // the single brick post.
        for (int zz = Z0 + 1; zz <= Z0 + 2; zz++) { // 隅ガラス
            for (int y = 1; y <= 3; y++) {
                set(level, area, X1, y, zz, s(Blocks.GLASS_PANE));
            }
        }
        // The window ledge runs along z 10 at x 2..9, with a hash-chosen carpet color on each
        // slab. Two fixed blocks at x 10 and 11 end it.
        for (int x = X0 + 1; x <= X0 + 8; x++) {
            set(level, area, x, 1, Z0 + 1, top(Blocks.SMOOTH_QUARTZ_SLAB));
            set(level, area, x, 2, Z0 + 1, Blocks.CARPET.pick(DyeShade.of(hash(x, 1, Z0)).color).defaultBlockState());
        }
        set(level, area, X0 + 9, 1, Z0 + 1, s(Blocks.IRON_BLOCK));
        set(level, area, X0 + 9, 2, Z0 + 1, s(Blocks.STAINED_GLASS.blue()));
        set(level, area, X0 + 10, 1, Z0 + 1, s(Blocks.SMOOTH_QUARTZ));
        set(level, area, X0 + 10, 2, Z0 + 1, bottom(Blocks.SMOOTH_STONE_SLAB));
    }

    /** 棚の列3つ＋冷蔵ケース。 */
    private void aisles(WorldGenLevel level, BoundingBox area) {
        // Shelves stand at x 5, 8 and 11 over z 13..16; the end blocks are quartz and the middle
        // blocks white, each topped with a product.
        for (int x : new int[]{X0 + 4, X0 + 7, X0 + 10}) {
            for (int z = Z0 + 4; z <= Z1 - 6; z++) {
                set(level, area, x, 1, z, z == Z0 + 4 || z == Z1 - 6 ? s(Blocks.SMOOTH_QUARTZ) : WHITE);
                set(level, area, x, 2, z, product(x, z));
            }
            // A loot barrel at z 14 replaces the shelf's base block on each shelf.
            container(level, area, x, 1, Z0 + 5, s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP), SHELF);
        }
        set(level, area, X0 + 7, 1, Z1 - 6, s(Blocks.PACKED_ICE)); // 冷凍ケース
        set(level, area, X0 + 7, 2, Z1 - 6, trapdoor(Blocks.IRON_TRAPDOOR, FWD, false, Half.BOTTOM));
        // The wall case runs along x 2 over z 12..17, with its base, a product and a top light.
        // The product hash uses x 1 as input.
        for (int z = Z0 + 3; z <= Z1 - 5; z++) { // 壁際の冷蔵ケース
            set(level, area, X0 + 1, 1, z, s(Blocks.SMOOTH_QUARTZ));
            set(level, area, X0 + 1, 2, z, product(X0, z));
            set(level, area, X0 + 1, 3, z, s(Blocks.SEA_LANTERN));
        }
        container(level, area, X0 + 1, 1, Z0 + 5, s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP), SHELF);
    }

    /**
     * hash at the fixed height 7 modulo 6 picks a display block. Cases 0–4 are listed, and default
     * covers 5 and any other remainder.
     */
    private BlockState product(int x, int z) {
        return switch (hash(x, 7, z) % 6) {
            case 0 -> candles(Blocks.DYED_CANDLE.red(), 3, false);
            case 1 -> candles(Blocks.DYED_CANDLE.yellow(), 4, false);
            case 2 -> candles(Blocks.DYED_CANDLE.lime(), 2, false);
            case 3 -> candles(Blocks.DYED_CANDLE.white(), 4, false);
            // Waterlogged is set false so the pickles sit dry on the shelves.
            case 4 -> s(Blocks.SEA_PICKLE).setValue(BlockStateProperties.PICKLES, 3).setValue(BlockStateProperties.WATERLOGGED, false);
            default -> candles(Blocks.DYED_CANDLE.orange(), 3, false);
        };
    }

    /** 奥の冷蔵ケースと裏の壁。 */
    private void backWall(WorldGenLevel level, BoundingBox area) {
        // The back cases occupy z 19..21 between the room partitions at x 5 and x 14; the glass
        // front of each case runs over x 6..13.
        int z = Z1 - 3;
        for (int x = X0 + 5; x <= X1 - 5; x++) { // 冷蔵ケースの段
            // Iron frames stand at x 6, 9 and 12, and glass fills the columns between them.
            boolean frame = x % 3 == 0;
            for (int y = 1; y <= 3; y++) {
                set(level, area, x, y, z, frame ? s(Blocks.IRON_BLOCK) : s(Blocks.GLASS_PANE));
            }
            set(level, area, x, CEIL - 1, z, LGRAY); // ケース上の縁
            set(level, area, x, 1, z + 1, s(Blocks.IRON_BLOCK));
            set(level, area, x, 2, z + 1, product(x, 99));
            set(level, area, x, 3, z + 1, product(x, 98));
            set(level, area, x, CEIL - 1, z + 1, s(Blocks.SEA_LANTERN));
            for (int y = 1; y <= CEIL - 1; y++) {
                set(level, area, x, y, z + 2, WHITE); // 裏の壁
            }
        }
    }

    /** レジ台とカウンター。 */
    private void counter(WorldGenLevel level, BoundingBox area) {
        // レジ
        set(level, area, 15, 1, 11, WHITE);
        set(level, area, 15, 2, 11, s(Blocks.STAINED_GLASS.orange()));
        set(level, area, 15, 3, 11, s(Blocks.SHROOMLIGHT));
        set(level, area, 16, 1, 11, s(Blocks.POLISHED_DEEPSLATE));
        set(level, area, 16, 2, 11, s(Blocks.IRON_BLOCK));
        set(level, area, 16, 3, 11, candles(Blocks.DYED_CANDLE.brown(), 2, false));
        // The register base sits at z 11. Counters at x 14 and x 17 run over z 12..16, leaving a
        // clerk lane at x 15..16. Passing z + 50 to product moves the hash input away from the
        // shelf coordinates.
        for (int z = 12; z <= 16; z++) {
            set(level, area, 14, 1, z, WHITE);
            set(level, area, 14, 2, z, top(Blocks.SMOOTH_QUARTZ_SLAB));      // 内側カウンター
            set(level, area, 17, 1, z, WHITE);
            set(level, area, 17, 2, z, top(Blocks.SMOOTH_QUARTZ_SLAB));      // 外側カウンター
            set(level, area, 17, 3, z, product(17, z + 50));                  // 雑誌・小物
        }
        // カウンター上に床向きに置くボタン
        for (int z : new int[]{13, 15}) {
            set(level, area, 14, 3, z, s(Blocks.POLISHED_BLACKSTONE_BUTTON).setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR));
        }
    }

    /** 奥の小部屋二つ（木の扉と鉄扉）。 */
    private void rooms(WorldGenLevel level, BoundingBox area) {
        // Both rooms share the z 19 front line with the back cases and fill z 19..21 against the
        // outer wall.
        int z = Z1 - 3;
        for (int zz = z; zz < z + 3; zz++) { // 部屋の仕切り壁
            for (int y = 1; y < CEIL; y++) {
                set(level, area, X0 + 4, y, zz, WHITE);
                set(level, area, X1 - 4, y, zz, WHITE);
            }
        }
        // The left room's front wall covers x 2..4 and leaves x 3 open for its door.
        for (int x = X0 + 1; x <= X0 + 3; x++) {
            if (x == X0 + 2) {
                continue;
            }
            for (int y = 1; y < CEIL; y++) {
                set(level, area, x, y, z, WHITE);
            }
        }
        set(level, area, X0 + 2, CEIL - 2, z, WHITE); // 扉の上の壁
        set(level, area, X0 + 2, CEIL - 1, z, WHITE);
        // The door is placed after the walls and fills y 1..2 at x 3. The two wall blocks just
        // above close the opening up to the ceiling.
        door(level, area, X0 + 2, 1, z, Blocks.BIRCH_DOOR, FWD, false);
        set(level, area, X0 + 1, 1, z + 2, s(Blocks.CAULDRON));
        set(level, area, X0 + 3, 1, z + 2, step(Blocks.QUARTZ_STAIRS, BACK));
        set(level, area, X0 + 2, CEIL, z + 2, s(Blocks.SEA_LANTERN));
        // The right room mirrors the left one over x 15..17, with its doorway at x 16.
        for (int x = X1 - 3; x <= X1 - 1; x++) {
            if (x == X1 - 2) {
                continue;
            }
            for (int y = 1; y < CEIL; y++) {
                set(level, area, x, y, z, WHITE);
            }
        }
        set(level, area, X1 - 2, CEIL - 2, z, WHITE);
        set(level, area, X1 - 2, CEIL - 1, z, WHITE);
        door(level, area, X1 - 2, 1, z, Blocks.IRON_DOOR, FWD, false);
        // The stockroom chest is the only container here that gets a loot table; the two barrels
        // beside it have none.
        chest(level, area, X1 - 3, 1, z + 2, BACK, STOCK);
        set(level, area, X1 - 1, 1, z + 2, s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP));
        set(level, area, X1 - 1, 2, z + 2, s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP));
        set(level, area, X1 - 1, 1, z + 1, s(Blocks.WATER_CAULDRON).setValue(BlockStateProperties.LEVEL_CAULDRON, 1));
        set(level, area, X1 - 2, CEIL, z + 2, s(Blocks.SEA_LANTERN));
    }

    /** 鋼管の看板柱。 */
    private void signPole(WorldGenLevel level, BoundingBox area, int x, int z) {
        // The pole rises from y 1 to 6. A tile row at y 7 and a white panel over y 8..12 form the
        // sign, three blocks wide and centered on the pole.
        for (int y = 1; y <= CEIL + 1; y++) {
            set(level, area, x, y, z, STEEL);
        }
        BlockState[] tiles = {s(Blocks.CONCRETE.red()), GREEN, s(Blocks.CONCRETE.red())};
        for (int i = 0; i < 3; i++) {
            set(level, area, x - 1 + i, CEIL + 2, z, tiles[i]);
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int y = CEIL + 3; y <= CEIL + 7; y++) {
                set(level, area, x + dx, y, z, WHITE);
            }
        }
        set(level, area, x, CEIL + 6, z, s(Blocks.CONCRETE.orange()));
        set(level, area, x, CEIL + 5, z, GREEN);
        set(level, area, x, CEIL + 4, z, s(Blocks.CONCRETE.red()));
        // Invisible light blocks one block in front of the sign, at y 7 and y 10, light its face.
        for (int y : new int[]{CEIL + 2, CEIL + 5}) { // 看板の照明
            set(level, area, x, y, z - 1, LIGHT);
        }
    }

    /** 電柱と電線。 */
    private void powerPole(WorldGenLevel level, BoundingBox area, int x, int z) {
        // The pole rises from y 1 to 12, with iron-bar crossarms at y 10 and a cauldron with bars
        // below it on the street side.
        for (int y = 1; y <= CEIL + 7; y++) {
            set(level, area, x, y, z, s(Blocks.ANDESITE_WALL));
        }
        set(level, area, x - 1, CEIL + 5, z, s(Blocks.IRON_BARS));
        set(level, area, x + 1, CEIL + 5, z, s(Blocks.IRON_BARS));
        set(level, area, x, CEIL + 3, z + 1, s(Blocks.CAULDRON));
        set(level, area, x, CEIL + 2, z + 1, s(Blocks.IRON_BARS));
        BlockState wire = s(Blocks.IRON_CHAIN).setValue(BlockStateProperties.AXIS, Direction.Axis.X);
        // Wires run along row z across the whole piece width. The lower wire at y 10 skips the
        // pole and its two crossarms; the upper wire at y 12 skips only the pole top.
        for (int xx = 0; xx < width; xx++) {
            if (Math.abs(xx - x) > 1) {
                set(level, area, xx, CEIL + 5, z, wire);
            }
            if (xx != x) {
                set(level, area, xx, CEIL + 7, z, wire);
            }
        }
    }

    /**
     * Wraps a dye color for the window carpets. For example, of(7) takes index 7 % 5 = 2, which is
     * LIGHT_BLUE.
     */
    private record DyeShade(net.minecraft.world.item.DyeColor color) {
        static DyeShade of(int h) {
            var c = new net.minecraft.world.item.DyeColor[]{net.minecraft.world.item.DyeColor.RED,
                    net.minecraft.world.item.DyeColor.YELLOW, net.minecraft.world.item.DyeColor.LIGHT_BLUE,
                    net.minecraft.world.item.DyeColor.PINK, net.minecraft.world.item.DyeColor.WHITE};
            return new DyeShade(c[h % c.length]);
        }
    }
}
