/*
 * Builds a walled temple compound as a world-generation structure piece and fills it with NPCs and
 * curses. postProcess runs the part builders in a fixed order: grounds, wall, gate, approach,
 * hall, pagoda, pen, treasury, graves and finally people. Each builder writes through inherited
 * helpers that take the bounding box it is given, so a later part overwrites an earlier one where
 * they overlap; for example, the hall and pagoda rewrite ground cells. Block choices come from a
 * position hash, and the residents come from cast(seed), not from the random source postProcess
 * receives.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.sorcerer.Grade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Geto's temple compound: walled grounds, a gate, a flagstone approach with a fire altar, the main hall,
 * a pagoda, a curse pen, a treasury and a small graveyard. Everything is derived from {@link #seed};
 * {@link #cast} decides which people and curses are placed.
 */
public class GetoTemplePiece extends SitePiece {

    /**
     * Loot table for six containers: the two chests at the hall entrance, the two dais barrels on
     * row t, and the treasury barrels at z 23 and 28.
     */
    static final ResourceKey<LootTable> OFFERINGS = loot("chests/geto_offerings");

    // ---- ground plan (x across, z inward from the gate)
    private static final int CX = 16;                  // central axis of gate, road and hall
    /**
     * Hall walls run from x 9 to 23. The raised floor and the ceiling extend one block further on
     * each side, to x 8 and 24.
     */
    private static final int HX0 = 9, HX1 = 23;        // hall wall bounds
    /**
     * HZ0 is the front wall, facing the gate, where the doorway and lattice go. HZ1 is the back
     * wall behind the dais.
     */
    private static final int HZ0 = 21, HZ1 = 31;
    /**
     * The hall floor is at y 2, with stone footing at y 0 and cobble at y 1 beneath it. The
     * pagoda's first storey and its shrine also start at this height.
     */
    private static final int FY = 2;                   // hall floor level
    private static final int PX0 = 2, PX1 = 9;         // curse pen bounds
    private static final int PZ0 = 6, PZ1 = 15;
    /**
     * Shared red used for the gate pillars, the hall's front and inner columns, the timber-wall
     * posts and the pagoda corners.
     */
    private static final BlockState RED = Blocks.CONCRETE.red().defaultBlockState();
    /**
     * Vertical dark oak log, used for every fourth perimeter-wall column and as the post block of
     * the treasury frame.
     */
    private static final BlockState POST = log(Blocks.DARK_OAK_LOG, Direction.Axis.Y);

    /**
     * Constructor for a new placement. The anchor, facing and kind go to SitePiece, and the seed
     * given here drives cast() and people().
     */
    public GetoTemplePiece(int cx, int y, int cz, Direction facing, long seed) {
        super(WorldSetup.GETO_TEMPLE_PIECE.get(), cx, y, cz, facing, SiteKind.GETO_TEMPLE, seed);
    }

    /**
     * Reload constructor; SitePiece restores the piece's state from the saved tag.
     */
    public GetoTemplePiece(CompoundTag tag) {
        super(WorldSetup.GETO_TEMPLE_PIECE.get(), tag);
    }

    /** What this temple holds, derived from the seed. */
    public record Cast(List<NpcKind> people, List<SpiritKind> stock) {
        /**
         * True when Geto is among the people. cast() adds GETO at most once, so there is never
         * more than one.
         */
        public boolean geto() { return people.contains(NpcKind.GETO); }
    }

    /**
     * Compared as r.nextInt(100) < 30, so rolls 0 to 29 of the hundred possible values add Geto.
     */
    public static final int GETO_CHANCE = 30;
    /**
     * Same test as Geto's: rolls 0 to 24 out of 100 add Haruta.
     */
    public static final int HARUTA_CHANCE = 25;

    /**
     * Draws from r in a fixed order: follower count, Geto roll, Haruta roll, stock count, then
     * each spirit. Inserting or reordering a draw changes the result for every existing seed.
     * Example: followers = 4, Geto missed, Haruta hit gives people = [CURSE_USER x4, HARUTA].
     */
    public static Cast cast(long seed) {
        // The XOR constant differs from the one people() uses for rot, so the cast stream and the
        // rotation stream are seeded differently.
        RandomSource r = RandomSource.create(seed ^ 0x6E70L);
        List<NpcKind> people = new ArrayList<>();
        // nextInt(3) yields 0 to 2, giving 3 to 5 followers. This always fits the five follower
        // spots in people().
        int followers = 3 + r.nextInt(3);
        for (int i = 0; i < followers; i++) people.add(NpcKind.CURSE_USER);
        if (r.nextInt(100) < GETO_CHANCE) people.add(NpcKind.GETO);
        if (r.nextInt(100) < HARUTA_CHANCE) people.add(NpcKind.HARUTA);
        List<SpiritKind> stock = new ArrayList<>();
        // Two or three spirits, which never exceeds the three pen spots in people().
        int n = 2 + r.nextInt(2);
        for (int i = 0; i < n; i++) {
            // The spirit draws share r with the rolls above and come after them, so however many
            // values fitting consumes, the people rolls are unaffected.
            stock.add(fitting(r, 1.6F, 2.0F, true, Grade.GRADE_4, Grade.GRADE_3));
        }
        return new Cast(people, stock);
    }

    /**
     * The id people() hands to the Geto NPC and to each penned curse when Geto is in the cast.
     */
    public UUID getoId() { return fixedId("geto"); }

    /** The hall's centre. */
    public BlockPos hallCenter() { return worldPos(CX, 3, 26); }

    /** The curse pen's centre. */
    public BlockPos penCenter() { return worldPos(5, 1, 10); }

    /**
     * Only the block-writing builders and the box are used. Order matters: grounds clears the
     * interior before the buildings go up, and people runs last so NPCs stand on finished blocks.
     */
    @Override
    public void postProcess(final WorldGenLevel level, final StructureManager sm, final ChunkGenerator gen,
                            final RandomSource rg, final BoundingBox bb, final ChunkPos chunk, final BlockPos origin) {
        // Covers the interior only. The outer ring is left for wall() to fill.
        grounds(level, bb);
        wall(level, bb);
        // Runs after wall() because it rebuilds the front gap that wall() skips at z 0, x 13 to
        // 19.
        gate(level, bb);
        approach(level, bb);
        hall(level, bb);
        pagoda(level, bb, 28, 10);
        pen(level, bb);
        treasury(level, bb);
        graves(level, bb);
        // Spawns use the seed again, so they match what cast(seed) reports to other callers.
        people(level, bb);
    }

    // ---- shared detail

    private void starBanner(WorldGenLevel level, BoundingBox bb, int x, int y, int z, Direction face) {
        // purple field, yellow crosses and centre ring, purple border, black base stripe
        banner(level, bb, x, y, z, Blocks.WALL_BANNER.purple().defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, face),
                BannerPatterns.STRAIGHT_CROSS, DyeColor.YELLOW,
                BannerPatterns.CROSS, DyeColor.YELLOW,
                BannerPatterns.CIRCLE_MIDDLE, DyeColor.YELLOW,
                BannerPatterns.BORDER, DyeColor.PURPLE,
                BannerPatterns.STRIPE_BOTTOM, DyeColor.BLACK);
    }

    // ---- parts

    private void grounds(WorldGenLevel level, BoundingBox bb) {
        // Starts at 1 and stops before width-1 and length-1, so the perimeter cells belong to
        // wall().
        for (int x = 1; x < width - 1; x++) {
            for (int z = 1; z < length - 1; z++) {
                // The bands are h < 18 moss, 18 to 29 podzol, 30 to 37 coarse dirt, otherwise
                // grass. Example: h = 25 gives podzol.
                int h = hash(x, 0, z) % 100;
                set(level, bb, x, 0, z, h < 18 ? s(Blocks.MOSS_BLOCK)
                        : h < 30 ? s(Blocks.PODZOL)
                        : h < 38 ? s(Blocks.COARSE_DIRT) : s(Blocks.GRASS_BLOCK));
                // Clears three layers above the ground so leftover terrain does not poke through
                // the courtyard.
                for (int y = 1; y <= 3; y++) set(level, bb, x, y, z, AIR);
                // h > 93 is always in the grass band, so ferns and moss carpet sit only on grass.
                // Even h gives a fern, odd h gives carpet.
                if (h > 93) set(level, bb, x, 1, z, h % 2 == 0 ? s(Blocks.FERN) : s(Blocks.MOSS_CARPET));
            }
        }
    }

    /**
     * Walks the whole footprint but builds only on the edge ring. Each wall cell is a four-high
     * stack: brick footing, possibly mossy brick, post or plaster, then a tile cap.
     */
    private void wall(WorldGenLevel level, BoundingBox bb) {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                boolean edge = x == 0 || x == width - 1 || z == 0 || z == length - 1;
                // The skipped front cells, x 13 to 19 at z 0, are filled by gate().
                if (!edge || (z == 0 && x >= 13 && x <= 19)) continue;          // gate gap on the front
                // u counts along the wall's own run: x on the front and back rows, z on the side
                // rows. Posts therefore fall every fourth block along each side. Example: (8, 0)
                // is a post; (0, 5) is plaster.
                int u = (z == 0 || z == length - 1) ? x : z;
                boolean post = u % 4 == 0;
                set(level, bb, x, 0, z, Blocks.STONE_BRICKS);
                set(level, bb, x, 1, z, hash(x, 1, z) % 3 == 0 ? Blocks.MOSSY_STONE_BRICKS : Blocks.STONE_BRICKS);
                set(level, bb, x, 2, z, post ? POST : WHITE);
                set(level, bb, x, 3, z, post ? s(Blocks.DEEPSLATE_TILES) : bottom(Blocks.DEEPSLATE_TILE_SLAB));
            }
        }
    }

    /**
     * Lays a checker floor across x 13 to 19, z 0 to 3 and clears six layers above it. Then it
     * raises the corner pillars, post cores, beam ring, roof, lantern and banners.
     */
    private void gate(WorldGenLevel level, BoundingBox bb) {
        // gate: two red-cornered posts with a hipped cap over the 13..19 opening at z 0..3.
        for (int x = 13; x <= 19; x++) {
            // The gate is four blocks deep, reaching z 3 inside the wall line.
            for (int z = 0; z <= 3; z++) {
                set(level, bb, x, 0, z, (x + z) % 2 == 0 ? s(Blocks.POLISHED_ANDESITE) : s(Blocks.STONE_BRICKS));
                // Clearing first removes any wall blocks or terrain from the opening before the
                // posts go in.
                for (int y = 1; y <= 6; y++) set(level, bb, x, y, z, AIR);
            }
        }
        // Four pillars, one at each corner of the two posts, five blocks tall in red on a
        // blackstone base.
        for (int x : new int[]{13, 19}) for (int z : new int[]{0, 3}) {
            set(level, bb, x, 0, z, s(Blocks.POLISHED_BLACKSTONE));
            for (int y = 1; y <= 5; y++) set(level, bb, x, y, z, RED);
        }
        // Fills z 1 and 2 between each post's corner pillars: brick at y 1, plaster above.
        for (int x : new int[]{13, 19}) for (int z : new int[]{1, 2}) {     // post cores between the corners
            for (int y = 1; y <= 5; y++) set(level, bb, x, y, z, y == 1 ? s(Blocks.STONE_BRICKS) : WHITE);
        }
        // Beams along both posts at y 6; the loop below then puts red lips on the front and back
        // rows.
        for (int x : new int[]{13, 19}) for (int z = 0; z <= 3; z++) set(level, bb, x, 6, z, s(Blocks.DARK_OAK_PLANKS));
        for (int x = 13; x <= 19; x++) {
            set(level, bb, x, 6, 0, RED);
            set(level, bb, x, 6, 3, RED);
            for (int z = 1; z <= 2; z++) set(level, bb, x, 6, z, s(Blocks.DARK_OAK_PLANKS));     // floor between the lips
        }
        hipRoof(level, bb, 11, 0, 21, 4, 7, Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB,
                s(Blocks.DEEPSLATE_TILES), true);
        set(level, bb, 16, 5, 1, hanging(Blocks.LANTERN));
        // The two banners hang in the opening beside the post cores at z 1, each facing inward.
        starBanner(level, bb, 14, 5, 1, RIGHT);
        starBanner(level, bb, 18, 5, 1, LEFT);
    }

    /**
     * Paves the road, sets the lantern pairs, builds the fire altar at the road's end and plants
     * two maples.
     */
    private void approach(WorldGenLevel level, BoundingBox bb) {
        // flagstone road from the gate to the fire altar
        for (int z = 4; z <= 18; z++) {
            // Five blocks wide around CX. Only the two outer columns (x 14 and 18) are gravel. The
            // rest alternate with cracked brick wherever (x + z) is divisible by 3.
            for (int x = 14; x <= 18; x++) {
                boolean edge = Math.abs(x - CX) == 2;
                set(level, bb, x, 0, z, edge ? s(Blocks.GRAVEL)
                        : (x + z) % 3 == 0 ? s(Blocks.CRACKED_STONE_BRICKS) : s(Blocks.STONE_BRICKS));
            }
        }
        // light pairs flanking the road
        for (int z = 6; z <= 14; z += 4) {
            // Lantern posts stand at z 6, 10 and 14. The boolean is true on the west side only at
            // z 10 and on the east side everywhere but z 10, so it alternates across the road.
            stoneLantern(level, bb, 12, 0, z, z == 10, Blocks.SOUL_LANTERN);
            stoneLantern(level, bb, 20, 0, z, z != 10, Blocks.SOUL_LANTERN);
        }
        // fire altar: a blackstone plinth with a lit campfire at the end of the road
        int iz = 18;
        // The 3x3 plinth is centred on (16, 18), so it takes over the last road row and the two
        // rows around it.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            set(level, bb, CX + dx, 0, iz + dz, s(Blocks.POLISHED_BLACKSTONE_BRICKS));
        set(level, bb, CX, 1, iz, s(Blocks.CHISELED_POLISHED_BLACKSTONE));
        set(level, bb, CX, 2, iz, s(Blocks.CAMPFIRE).setValue(CampfireBlock.LIT, true).setValue(CampfireBlock.SIGNAL_FIRE, false));
        for (int[] d : new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}) set(level, bb, CX + d[0], 1, iz + d[1], s(Blocks.POLISHED_BLACKSTONE_WALL));
        // The centre of the front row (z 17) and the back row (z 19) become stairs, and the two
        // side stairs follow. The campfire block is therefore ringed by steps on four sides with
        // walls on the diagonals.
        for (int dx = -1; dx <= 1; dx++) {                                   // open front, stepped approach
            set(level, bb, CX + dx, 1, iz - 1, dx == 0 ? step(Blocks.POLISHED_BLACKSTONE_STAIRS, FWD) : s(Blocks.POLISHED_BLACKSTONE_WALL));
            set(level, bb, CX + dx, 1, iz + 1, dx == 0 ? step(Blocks.POLISHED_BLACKSTONE_STAIRS, BACK) : s(Blocks.POLISHED_BLACKSTONE_WALL));
        }
        set(level, bb, CX - 1, 1, iz, step(Blocks.POLISHED_BLACKSTONE_STAIRS, RIGHT));
        set(level, bb, CX + 1, 1, iz, step(Blocks.POLISHED_BLACKSTONE_STAIRS, LEFT));
        // two maples in the grounds
        maple(level, bb, 22, 5);
        // The second maple stands west of the road at (11, 17), near the altar.
        maple(level, bb, 11, 17);
    }

    /**
     * Four-block trunk with leaves from y 3 to 6 inside a squashed sphere. Leaf cells come from
     * the distance test, a hash gap and an air check.
     */
    private void maple(WorldGenLevel level, BoundingBox bb, int x, int z) {
        for (int y = 1; y <= 4; y++) set(level, bb, x, y, z, log(Blocks.DARK_OAK_LOG, Direction.Axis.Y));
        BlockState red = Blocks.RED_POPLAR_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
        BlockState orange = Blocks.ORANGE_POPLAR_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int y = 3; y <= 6; y++) {
            // The vertical offset from y 4.6 is weighted double. At dx = dz = 0, y = 6 gives d ≈
            // 1.98 (leaf). At dx = 2, dz = 0, y = 6 gives d ≈ 2.81, beyond 2.6 (no leaf).
            double d = Math.sqrt(dx * dx + dz * dz + (y - 4.6) * (y - 4.6) * 2);
            // The isAir check keeps the trunk and any earlier blocks. hash % 6 == 0 punches random
            // gaps in the crown.
            if (d > 2.6 || hash(x + dx, y, z + dz) % 6 == 0 || !get(level, bb, x + dx, y, z + dz).isAir()) continue;
            set(level, bb, x + dx, y, z + dz, hash(dx, y, dz) % 3 == 0 ? orange : red);
        }
    }

    /**
     * Builds floor, steps, walls, front lattice, columns, ceiling, roof, chests, bell and banners,
     * then the interior of mats, dais, altar, candles, barrels and lanterns. Interior coordinates
     * are literals chosen to fit inside HX0 to HX1 and HZ0 to HZ1.
     */
    private void hall(WorldGenLevel level, BoundingBox bb) {
        // raised floor: stone footing, plank rim, bamboo inlay
        for (int x = HX0 - 1; x <= HX1 + 1; x++) {
            // The floor spans one block past each wall bound so a plank rim shows outside the
            // walls.
            for (int z = HZ0 - 1; z <= HZ1 + 1; z++) {
                boolean edge = x == HX0 - 1 || x == HX1 + 1 || z == HZ0 - 1 || z == HZ1 + 1;
                set(level, bb, x, FY - 2, z, Blocks.STONE_BRICKS);
                set(level, bb, x, FY - 1, z, edge ? s(Blocks.STONE_BRICKS) : s(Blocks.COBBLESTONE));
                set(level, bb, x, FY, z, edge ? s(Blocks.DARK_OAK_PLANKS)
                        : (x + z) % 2 == 0 ? s(Blocks.BAMBOO_PLANKS) : s(Blocks.BAMBOO_MOSAIC));
            }
        }
        // step up from the stone approach to the threshold at z = HZ0
        for (int x = CX - 2; x <= CX + 2; x++) {
            set(level, bb, x, 1, HZ0 - 2, step(Blocks.STONE_BRICK_STAIRS, FWD));
            set(level, bb, x, 2, HZ0 - 1, step(Blocks.DARK_OAK_STAIRS, FWD));
        }
        // walls: plaster and red posts, trapdoor lattice across the front with an open doorway, fence rails along the sides
        timberWalls(level, bb, HX0, HZ0, HX1, HZ1, FY + 1, FY + 5, 4, WHITE, RED);
        // Example: x = 13 has (13 - 9) % 4 == 0 and |13 - 16| = 3, so it is skipped and its post
        // kept. x = 17 also hits the spacing, but |1| ≤ 2, so it is cleared for the doorway
        // spanning x 14 to 18.
        for (int x = HX0 + 1; x < HX1; x += 1) {
            // Columns at multiples of 4 from HX0 line up with the spacing of 4 passed to
            // timberWalls, so the posts there are left standing outside the doorway.
            if ((x - HX0) % 4 == 0 && Math.abs(x - CX) > 2) continue;
            // In each lattice column the bottom row is planks and rows FY+2 to FY+4 are open
            // trapdoors. Inside the doorway all four rows are air.
            for (int y = FY + 1; y <= FY + 4; y++)
                set(level, bb, x, y, HZ0, Math.abs(x - CX) <= 2 ? AIR
                        : y == FY + 1 ? s(Blocks.DARK_OAK_PLANKS) : trapdoor(Blocks.DARK_OAK_TRAPDOOR, BACK, true, Half.BOTTOM));
        }
        // Side fence rails run at FY+3 and skip z 25 and 29, the spacing-4 post positions from
        // HZ0.
        for (int z = HZ0 + 1; z < HZ1; z++) {
            if ((z - HZ0) % 4 == 0) continue;
            set(level, bb, HX0, FY + 3, z, s(Blocks.DARK_OAK_FENCE));
            set(level, bb, HX1, FY + 3, z, s(Blocks.DARK_OAK_FENCE));
        }
        // red columns along the front edge, leaving the entrance clear
        for (int x = HX0 - 1; x <= HX1 + 1; x += 4) {
            // Front columns at z 20 land on x 8, 12, 16, 20 and 24. Only 16 falls inside the
            // doorway band, so four columns stand.
            if (Math.abs(x - CX) <= 2) continue;
            for (int y = FY + 1; y <= FY + 5; y++) set(level, bb, x, y, HZ0 - 1, RED);
        }
        for (int x = HX0 - 1; x <= HX1 + 1; x++) {          // ceiling boards under the hipped roof
            for (int z = HZ0 - 1; z <= HZ1 + 1; z++) {
                // The ring test covers both the rim and the wall row (x ≤ HX0, and so on), giving
                // a solid two-wide plank band. Inside it are top slabs.
                boolean ring = x <= HX0 || x >= HX1 || z <= HZ0 || z >= HZ1;
                set(level, bb, x, FY + 6, z, ring ? s(Blocks.DARK_OAK_PLANKS) : top(Blocks.DARK_OAK_SLAB));
            }
        }
        // x steps 9, 11, ..., 23. x % 4 == 1 picks 9, 13, 17 and 21 for lanterns; the other steps
        // are set to air under the eave.
        for (int x = HX0; x <= HX1; x += 2) set(level, bb, x, FY + 5, HZ0 - 1, x % 4 == 1 ? hanging(Blocks.LANTERN) : AIR);
        // hipRoof returns a height used as the ridge. The ridge iron and lightning rod sit above
        // it at z 26.
        int ridge = hipRoof(level, bb, HX0 - 2, HZ0 - 2, HX1 + 2, HZ1 + 2, FY + 7,
                Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB, s(Blocks.DEEPSLATE_TILES), true);
        set(level, bb, CX, ridge + 1, HZ0 + 5, s(Blocks.POLISHED_BLACKSTONE_WALL));     // ridge iron
        set(level, bb, CX, ridge + 2, HZ0 + 5, s(Blocks.LIGHTNING_ROD.waxed().unaffected()));
        // offering chests by the entrance
        for (int x : new int[]{CX - 1, CX + 1})
            container(level, bb, x, FY + 1, HZ0 - 1, s(Blocks.CHEST).setValue(BlockStateProperties.HORIZONTAL_FACING, BACK), OFFERINGS);
        // bell under the eaves above the entrance
        set(level, bb, CX, FY + 5, HZ0 - 1, s(Blocks.BELL).setValue(BlockStateProperties.BELL_ATTACHMENT, BellAttachType.CEILING)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, FWD));
        // The banner hangs at z 19 over the stepped approach, facing back toward the gate.
        starBanner(level, bb, CX, FY + 5, HZ0 - 2, BACK);
        // fl is the first layer above the floor (y 3). Mats, dais slabs and stairs all sit on it.
        int fl = FY + 1;
        // Mats cover x 11 to 21 except the aisle x 15 to 17, and only where (x + z) is even,
        // giving a checker pattern.
        for (int x = 11; x <= 21; x++) for (int z = 23; z <= 26; z++)           // mats beside the central aisle
            if (Math.abs(x - CX) > 1 && (x + z) % 2 != 1) set(level, bb, x, fl, z, Blocks.CARPET.lightGray());
        // raised dais at the back with steps up the middle
        for (int x = 10; x <= 22; x++) for (int z = 28; z <= 30; z++)
            set(level, bb, x, fl, z, top(Blocks.DARK_OAK_SLAB));
        // Stairs at z 27 lead up to the dais slabs on rows 28 to 30.
        for (int x = CX - 1; x <= CX + 1; x++) set(level, bb, x, fl, 27, step(Blocks.DARK_OAK_STAIRS, FWD));
        // t is the carpet row in front of the altar. The altar stack and its side pieces stand on
        // row t+1, the back row of the dais.
        int t = 29;
        set(level, bb, CX, fl + 1, t, Blocks.CARPET.purple());
        set(level, bb, CX - 1, fl + 1, t, Blocks.CARPET.purple());
        set(level, bb, CX + 1, fl + 1, t, Blocks.CARPET.purple());
        set(level, bb, CX, fl + 1, t + 1, s(Blocks.GOLD_BLOCK));
        set(level, bb, CX, fl + 2, t + 1, s(Blocks.GILDED_BLACKSTONE));
        set(level, bb, CX, fl + 3, t + 1, s(Blocks.GOLD_BLOCK));
        // Skips CX, where the gold stack stands. x 15 and 17, next to it, get purple candles; 14
        // and 18 get white.
        for (int x : new int[]{14, 15, 17, 18}) {
            set(level, bb, x, fl + 1, t + 1, s(Blocks.DARK_OAK_PLANKS));
            set(level, bb, x, fl + 2, t + 1,
                    candles(Math.abs(x - CX) == 1 ? Blocks.DYED_CANDLE.purple() : Blocks.DYED_CANDLE.white(), 3, true));
        }
        // The two banners hang above the altar row at y 7, one block under the ceiling at FY+6.
        starBanner(level, bb, 13, fl + 4, t + 1, BACK);
        starBanner(level, bb, 19, fl + 4, t + 1, BACK);
        // At each dais end the back barrel is plain and the one in front of it, on row t, holds
        // the offerings loot.
        for (final int px : new int[]{10, 22}) {
            set(level, bb, px, fl + 1, t + 1, s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP));
            container(level, bb, px, fl + 1, t, s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP), OFFERINGS);
        }
        // Lanterns hang at z 23, 26 and 29 along x 13 and 19.
        for (int z = 23; z <= 29; z += 3) {
            set(level, bb, 13, fl + 3, z, hanging(Blocks.LANTERN));
            set(level, bb, 19, fl + 3, z, hanging(Blocks.LANTERN));
        }
        // inner red columns
        for (int x : new int[]{12, 20}) for (int z : new int[]{24, 28})
            for (int y = fl; y <= 7; y++) set(level, bb, x, y, z, RED);
    }

    /**
     * Called with centre (28, 10). Lays a gravel yard and a stone plinth, stacks three tapering
     * storeys, then adds a ground-floor shrine, a west doorway and a lightning-rod spire.
     */
    private void pagoda(WorldGenLevel level, BoundingBox bb, int cx, int cz) {
        // gravel ground around a stone plinth
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            // m is the ring index (the larger of |dx| and |dz|). Rings 0 to 2 become the plinth;
            // rings 3 and 4 become gravel.
            int m = Math.max(Math.abs(dx), Math.abs(dz));
            set(level, bb, cx + dx, 0, cz + dz, m >= 3 ? s(Blocks.GRAVEL) : s(Blocks.STONE_BRICKS));
            // The plinth's y 1 layer is brick on its outer ring and andesite inside, so storey
            // walls starting at y 2 sit on it.
            if (m < 3) set(level, bb, cx + dx, 1, cz + dz, m == 2 ? s(Blocks.STONE_BRICKS) : s(Blocks.POLISHED_ANDESITE));
        }
        int[][] storeys = {{2, 4}, {2, 3}, {1, 3}};        // {half-width, wall rows} tapering up
        // Starts at y 2, on top of the plinth layer.
        int y = FY;
        for (int n = 0; n < storeys.length; n++) {
            int r = storeys[n][0];
            int h = storeys[n][1];
            // The top storey gets a full cap roof and no floor above it.
            boolean last = n == storeys.length - 1;
            // For the top storey nextR is 0.
            int nextR = last ? 0 : storeys[n + 1][0];
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                // Only the outer square (|dx| or |dz| equal to r) gets wall blocks; cells inside
                // are set to air for every row of the storey.
                boolean wall = Math.abs(dx) == r || Math.abs(dz) == r;
                boolean corner = Math.abs(dx) == r && Math.abs(dz) == r;
                for (int yy = y; yy < y + h; yy++) {
                    // Corners are red. The top wall row is planks. The centre block of each face
                    // on the second row is a fence, forming a window. All other wall cells are
                    // plaster.
                    BlockState st = !wall ? AIR
                            : corner ? RED
                            : yy == y + h - 1 ? s(Blocks.DARK_OAK_PLANKS)
                            : (dx == 0 || dz == 0) && yy == y + 1 ? s(Blocks.DARK_OAK_FENCE) : WHITE;
                    set(level, bb, cx + dx, yy, cz + dz, st);
                }
            }
            // The deck fills rings up to r, and ring r+2 gets eave slabs, with top slabs on the
            // diagonals. Ring r+1 is not set here.
            int t = y + h;                       // deck with a slab eave ring
            for (int dx = -(r + 2); dx <= r + 2; dx++) for (int dz = -(r + 2); dz <= r + 2; dz++) {
                int m = Math.max(Math.abs(dx), Math.abs(dz));
                if (m == r + 2) set(level, bb, cx + dx, t, cz + dz,
                        Math.abs(dx) == Math.abs(dz) ? top(Blocks.DEEPSLATE_TILE_SLAB)
                                : bottom(Blocks.DEEPSLATE_TILE_SLAB));
                else if (m <= r) set(level, bb, cx + dx, t, cz + dz, s(Blocks.DARK_OAK_PLANKS));
            }
            // Only the top storey uses the roof's returned height; it places the spire one block
            // above.
            if (last) {
                int top = hipRoof(level, bb, cx - r - 1, cz - r - 1, cx + r + 1, cz + r + 1, t,
                        Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB, s(Blocks.DEEPSLATE_TILES), false);
                y = top + 1;
            } else {
                // The last argument is 2 when the next storey narrows and 1 when it keeps the same
                // width, matching the y step below.
                hipRoof(level, bb, cx - r - 1, cz - r - 1, cx + r + 1, cz + r + 1, t,
                        Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB, s(Blocks.DEEPSLATE_TILES), false,
                        nextR < r ? 2 : 1);          // planks over the cap form the next storey's floor
                // Planks at t+1 across the next storey's footprint form its floor.
                for (int dx = -nextR; dx <= nextR; dx++) for (int dz = -nextR; dz <= nextR; dz++)
                    set(level, bb, cx + dx, t + 1, cz + dz, s(Blocks.DARK_OAK_PLANKS));
                // Trace: storey 0 has walls y 2 to 5, deck 6, and y becomes 7 (same r). Storey 1
                // has walls 7 to 9, deck 10, and y becomes 12 (narrower). Storey 2 has walls 12 to
                // 14, deck 15, then the cap roof.
                y = t + (nextR < r ? 2 : 1);
            }
            set(level, bb, cx, t - 1, cz, hanging(Blocks.LANTERN));
        }
        set(level, bb, cx, FY, cz, s(Blocks.CHISELED_POLISHED_BLACKSTONE));        // gold on black
        set(level, bb, cx, FY + 1, cz, s(Blocks.GOLD_BLOCK));
        set(level, bb, cx, FY + 2, cz, s(Blocks.GILDED_BLACKSTONE));
        set(level, bb, cx, FY, cz + 1, candles(Blocks.DYED_CANDLE.purple(), 2, true));
        set(level, bb, cx, FY, cz - 1, candles(Blocks.DYED_CANDLE.white(), 3, true));
        set(level, bb, cx + 1, FY, cz, s(Blocks.POTTED_BAMBOO));
        set(level, bb, cx - 1, FY, cz, Blocks.CARPET.purple().defaultBlockState());
        // doorway through the west wall with a step up to it
        set(level, bb, cx - 2, FY, cz, AIR);
        set(level, bb, cx - 2, FY + 1, cz, AIR);
        set(level, bb, cx - 3, FY - 1, cz, step(Blocks.STONE_BRICK_STAIRS, RIGHT));
        // spire of lightning rods on the top roof
        set(level, bb, cx, y, cz, s(Blocks.CHISELED_POLISHED_BLACKSTONE));
        // Three weathered rods stack above the blackstone base, with an unaffected rod at y+4 on
        // top.
        for (int i = 1; i <= 3; i++) set(level, bb, cx, y + i, cz, s(Blocks.LIGHTNING_ROD.waxed().weathered()));
        set(level, bb, cx, y + 4, cz, s(Blocks.LIGHTNING_ROD.waxed().unaffected()));
    }

    /**
     * The pen is fenced on all four sides, with no gap in the bars, and roofed with iron bars at y
     * 4. Its floor is stone on the rim and hashed soul soil or coarse dirt inside.
     */
    private void pen(WorldGenLevel level, BoundingBox bb) {
        // These literals match the PX0/PX1 and PZ0/PZ1 bounds.
        for (int x = 2; x <= 9; x++) for (int z = 6; z <= 15; z++) {
            boolean wall = x == 2 || x == 9 || z == 6 || z == 15;
            boolean corner = (x == 2 || x == 9) && (z == 6 || z == 15);
            set(level, bb, x, 0, z, wall ? s(Blocks.STONE_BRICKS)
                    : hash(x, 0, z) % 3 == 0 ? s(Blocks.SOUL_SOIL) : s(Blocks.COARSE_DIRT));
            // Rows 1 to 4: corners get stripped logs and walls get mossy brick, then bars.
            // Interior cells are air up to the bar roof at y 4.
            for (int y = 1; y <= 4; y++) {
                BlockState st;
                // The rim values chosen here for y 4 are replaced afterwards by the plank loops
                // and the corner caps below.
                if (corner) st = y == 4 ? bottom(Blocks.POLISHED_BLACKSTONE_SLAB) : log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.Y);
                else if (wall) st = y == 4 ? s(Blocks.IRON_BARS)
                        : (y == 1 ? s(Blocks.MOSSY_STONE_BRICKS) : s(Blocks.IRON_BARS));
                else st = y == 4 ? s(Blocks.IRON_BARS) : AIR;
                set(level, bb, x, y, z, st);
            }
        }
        // Plank beams on the front and back rim at y 4, over the bars.
        for (int x = 2; x <= 9; x++) for (int z : new int[]{6, 15}) {
            set(level, bb, x, 4, z, s(Blocks.DARK_OAK_PLANKS));
        }
        // Plank beams on the two side rims; corners are set by both loops and then by the post
        // caps.
        for (int z = 6; z <= 15; z++) for (int x : new int[]{2, 9}) set(level, bb, x, 4, z, s(Blocks.DARK_OAK_PLANKS));
        // capped corner posts with talismans beside them
        for (int[] c : new int[][]{{2, 6}, {9, 6}, {2, 15}, {9, 15}}) {
            set(level, bb, c[0], 4, c[1], s(Blocks.STRIPPED_DARK_OAK_LOG));
            set(level, bb, c[0], 5, c[1], bottom(Blocks.POLISHED_BLACKSTONE_SLAB));
        }
        // Each entry is a corner plus outward x and z signs. Example: {2, 6, -1, -1} puts
        // talismans at (1, 2, 6) and (1, 3, 6) facing LEFT, and at (2, 2, 5) facing BACK.
        for (int[] c : new int[][]{{2, 6, -1, -1}, {9, 6, 1, -1}, {2, 15, -1, 1}, {9, 15, 1, 1}}) {
            talisman(level, bb, c[0] + c[2], 2, c[1], c[2] < 0 ? LEFT : RIGHT);
            talisman(level, bb, c[0], 2, c[1] + c[3], c[3] < 0 ? BACK : FWD);
            talisman(level, bb, c[0] + c[2], 3, c[1], c[2] < 0 ? LEFT : RIGHT);
        }
        set(level, bb, 3, 1, 7, s(Blocks.BONE_BLOCK));
        set(level, bb, 8, 1, 14, s(Blocks.CAULDRON));
        set(level, bb, 4, 1, 14, s(Blocks.SKELETON_SKULL));
    }

    /**
     * Hut footprint x 1 to 5, z 21 to 30, between the west wall and the hall. Floor at y 1, frame
     * walls y 2 to 5, ceiling at y 6, roof from y 7.
     */
    private void treasury(WorldGenLevel level, BoundingBox bb) {
        // a timber-frame hut: posts, plaster between, plank door
        int x0 = 1, x1 = 5, z0 = 21, z1 = 30;
        // Brick footing at y 0. At y 1, brick on the rim and spruce planks inside.
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            boolean wall = x == x0 || x == x1 || z == z0 || z == z1;
            set(level, bb, x, 0, z, Blocks.STONE_BRICKS);
            set(level, bb, x, 1, z, wall ? s(Blocks.STONE_BRICKS) : s(Blocks.SPRUCE_PLANKS));
        }
        // Posts here use spacing 3 and the log POST, not the hall's red.
        timberWalls(level, bb, x0, z0, x1, z1, 2, 5, 3, WHITE, POST);
        // Interior cells y 2 to 5 are emptied after the walls go up and before furnishing.
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++)
            if (x != x0 && x != x1 && z != z0 && z != z1) for (int y = 2; y <= 5; y++) set(level, bb, x, y, z, AIR);
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) set(level, bb, x, 6, z, s(Blocks.DARK_OAK_PLANKS));
        // The roof footprint is one block wider on each side than the hut.
        hipRoof(level, bb, x0 - 1, z0 - 1, x1 + 1, z1 + 1, 7, Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB,
                s(Blocks.DEEPSLATE_TILES), false);
        // The door is in the east wall (x 5) at z 25, with a stair outside at x 6 leading up to
        // it.
        door(level, bb, x1, 2, 25, Blocks.DARK_OAK_DOOR, RIGHT, false);
        set(level, bb, x1 + 1, 1, 25, step(Blocks.STONE_BRICK_STAIRS, LEFT));
        set(level, bb, x1, 4, 28, s(Blocks.DARK_OAK_FENCE));
        // inside: a low table with a framed nugget and book, a seat, and barrels along the west wall
        set(level, bb, 3, 2, 25, top(Blocks.SPRUCE_SLAB));
        set(level, bb, 3, 2, 26, top(Blocks.SPRUCE_SLAB));
        // FY + 1 is y 3, directly above the top-slab table at y 2, so the frames lie on the table.
        frame(level, bb, 3, FY + 1, 25, Direction.UP, new ItemStack(Items.GOLD_NUGGET), true);
        frame(level, bb, 3, FY + 1, 26, Direction.UP, new ItemStack(Items.WRITABLE_BOOK), true);
        set(level, bb, x1 - 1, FY, z0 + 5, step(Blocks.SPRUCE_STAIRS, LEFT));
        // Barrels run down x 2 at y 2 (FY equals the hut's standing layer). They skip z 25 and 26,
        // the table rows; z 23 and 28 get loot.
        for (int z = z0 + 1; z <= z1 - 1; z++) {
            if (z == 25 || z == 26) continue;
            if (z == 23 || z == 28) container(level, bb, x0 + 1, FY, z, s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP), OFFERINGS);
            else set(level, bb, x0 + 1, FY, z, s(Blocks.BARREL).setValue(BlockStateProperties.FACING, Direction.UP));
        }
        set(level, bb, x0 + 2, FY + 3, z0 + 5, hanging(Blocks.LANTERN));
    }

    /**
     * Plots sit at x 26, 28, 30 and z 22, 25, 28, 31: twelve positions south of the pagoda.
     */
    private void graves(WorldGenLevel level, BoundingBox bb) {
        for (int x = 26; x <= 30; x += 2) for (int z = 22; z <= 32; z += 3) {
            // hash % 5 == 0 leaves a plot empty. Each other plot gets a gravel base, a two-block
            // headstone and a slab cap.
            if (hash(x, 2, z) % 5 == 0) continue;                 // some plots stay empty
            set(level, bb, x, 0, z, s(Blocks.GRAVEL));
            set(level, bb, x, 1, z, hash(x, 3, z) % 3 == 0 ? s(Blocks.MOSSY_STONE_BRICK_WALL) : s(Blocks.STONE_BRICK_WALL));
            set(level, bb, x, 2, z, hash(x, 4, z) % 2 == 0 ? s(Blocks.CHISELED_STONE_BRICKS) : s(Blocks.STONE_BRICK_WALL));
            set(level, bb, x, 3, z, bottom(Blocks.STONE_BRICK_SLAB));
            // FY - 1 is y 1: the candle stands in front of the stone at z - 1 and the rose beside
            // it at x + 1, both at ground level.
            if (hash(x, 5, z) % 3 == 0) set(level, bb, x, FY - 1, z - 1, candles(Blocks.CANDLE, 1, false));
            if (hash(x, 6, z) % 4 == 0) set(level, bb, x + 1, FY - 1, z, s(Blocks.WITHER_ROSE));
        }
    }

    /**
     * Places each cast member and then each curse, using one rotation stream.
     */
    private void people(WorldGenLevel level, BoundingBox bb) {
        // Recomputed from the stored seed, so it matches the cast seen by any other caller with
        // this seed.
        Cast cast = cast(seed);
        // Separate stream for NPC placement, so placement draws cannot disturb the cast.
        RandomSource rot = RandomSource.create(seed ^ 0x7E5L);
        // Curses receive Geto's id only when he is present; otherwise null is passed.
        UUID geto = cast.geto() ? getoId() : null;
        // Two follower spots are on the hall mats at y 3, and three are along the approach at
        // ground level.
        int[][] followers = {{13, 3, 24}, {19, 3, 24}, {16, 1, 8}, {11, 1, 11}, {18, 1, 15}};
        int f = 0;
        for (NpcKind k : cast.people()) {
            // (16, 4, 28) is on the first dais row, standing on the top slab at y 3.
            if (k == NpcKind.GETO) npcAt(level, bb, CX, FY + 2, HZ1 - 3, k, rot, geto, null);   // on the dais
            else if (k == NpcKind.HARUTA) npcAt(level, bb, 7, 1, 25, k, rot, null, null);
            else npcAt(level, bb, followers[f++ % followers.length][0], followers[(f - 1) % followers.length][1],
                    followers[(f - 1) % followers.length][2], k, rot, null, null);
        }
        // Three pen spots, enough for the two or three spirits cast() creates.
        int[][] pen = {{4, 1, 9}, {7, 1, 12}, {5, 1, 13}};
        for (int i = 0; i < cast.stock().size(); i++) {
            int[] spot = pen[i % pen.length];
            // Each curse gets the same rot stream and the Geto id, which is null when he is
            // absent.
            curseAt(level, bb, spot[0], spot[1], spot[2], cast.stock().get(i), rot, geto);
        }
    }
}
