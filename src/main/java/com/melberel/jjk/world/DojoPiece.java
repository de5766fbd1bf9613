/*
 * Generates a walled temple compound as one structure piece. Layout derives every footprint,
 * height and offset from the saved variant and seed, and postProcess draws the gate, path,
 * lanterns, hall, wings, garden and NPCs from it in local coordinates. Each chunk that overlaps
 * the piece calls postProcess with its own box. All block writes go through set, which clips to
 * that box, and the layout-shaping random choices come from a fresh seed-derived RandomSource or
 * the per-position hash, so separate chunks build one consistent compound. Beyond what the
 * superclass stores, only Variant, Seed and V2 are saved, and the tag constructor rebuilds the
 * same Layout from them.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.NpcKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.world.PieceBeardifierModifier;

/**
 * Single piece for the dojo compound: a walled yard with a torii gate, stone lanterns,
 * a main hall, optional side wings, a bell tower, a pond, cherry trees and sorcerer NPCs.
 * Built in local coordinates so the whole compound follows the piece's orientation.
 */
public class DojoPiece extends StructurePiece implements PieceBeardifierModifier {
    /**
     * The four local directions are fixed constants; placeBlock mirrors and rotates the stair,
     * bell and banner states built from them according to the piece's orientation.
     */
    private static final Direction FWD = Direction.NORTH;   // compound front: the torii gate
    private static final Direction BACK = Direction.SOUTH;
    private static final Direction RIGHT = Direction.EAST;
    private static final Direction LEFT = Direction.WEST;
    /**
     * Ground is local y=0 and plinths rise to y=1, so floors sit at y=2 and interiors start at
     * FY+1. Most heights below are written relative to FY.
     */
    private static final int FY = 2;                         // hall floor height

    private static final ResourceKey<LootTable> LOOT =
            ResourceKey.create(Registries.LOOT_TABLE, JJK.id("chests/cursed_objects_common"));

    /**
     * Only variant, seed and v2 are saved; layout is always recomputed from them by Layout.of, so
     * it never has to be serialised itself.
     */
    private final int variant;
    private final long seed;
    private final Layout layout;
    private final boolean v2; // false for pieces saved without the V2 flag

    /**
     * Compound layout in local coordinates: x runs across the gate, +z from the gate
     * towards the back, +y up from the ground. Pieces saved without the V2 flag use
     * {@link #legacy}.
     */
    public record Layout(int variant, int width, int depth, int height,
                         int hallX, int hallZ, int hallW, int hallD,
                         int wallH, boolean compoundWall,
                         int wingSide, int wingX, int wingZ, int wingW, int wingD,
                         int cx, int frontYard, boolean twin, int wing2X) {
        public static Layout of(int variant, long seed) {
            return of(variant, seed, true);
        }

        /**
         * Returns V2 sizes for variant 0, variant 1 and every other value (the default branch), or
         * the legacy sizes when v2 is false. Among V2 layouts only variant 1 draws from r, once
         * for the wing side, so the others depend on the variant alone.
         */
        public static Layout of(int variant, long seed, boolean v2) {
            if (!v2) return legacy(variant, seed);
            RandomSource r = RandomSource.create(seed);
            int ms = 7;             // wall & wing margin around the hall
            return switch (variant) {
                // Reached by variant 2 and any value other than 0 or 1. Worked: width = 23 + 2*10
                // = 43, depth = 16 + 25 + 9 = 50, height = 2 + 6 + 27/2 + 8 = 29, and the hall
                // starts at x=10, giving cx = 10 + 11 = 21 with 10 yard columns on each side.
                default -> { // Large hall compound: walled, no wings
                    int hallW = 23, hallD = 25, fz = 16, back = 9;
                    int width = hallW + 2 * (ms + 3);
                    int height = FY + 6 + (hallW + 4) / 2 + 8; // hall walls + roof + margin
                    yield new Layout(variant, width, fz + hallD + back, height,
                            ms + 3, fz, hallW, hallD, 6, true, 0, 0, 0, 0, 0, ms + 3 + hallW / 2, fz, false, 0);
                }
                case 1 -> { // Wing compound: walled, the hall with one wing on a random side
                    int hallW = 19, hallD = 21, wingW = 13, wingD = 15, fz = 18, back = 7;
                    // Single draw: -1 puts the wing on the low-x side, 1 on the high-x side. With
                    // side -1 the wing spans x 3..15 and the hall 23..41; with side 1 the hall
                    // spans 7..25 and the wing 33..45. In the 49-wide compound, either way the
                    // hall's open side keeps ms=7 columns and the wing's outer side keeps 3.
                    int side = r.nextBoolean() ? -1 : 1;
                    int width = hallW + 2 * ms + wingW + 3;
                    int hallX = side == -1 ? 3 + wingW + ms : ms;
                    int wingX = side == -1 ? 3 : hallX + hallW + ms;
                    // 7 equals FY plus the 5-high walls used here, and the roof adds 23/2 = 11, so
                    // height is 25 and depth is 18 + 21 + 7 = 46. The wing starts 2 rows behind
                    // the hall front (fz + 2).
                    int height = 7 + (hallW + 4) / 2 + 7;
                    yield new Layout(variant, width, fz + hallD + back, height,
                            hallX, fz, hallW, hallD, 5, true, side, wingX, fz + 2, wingW, wingD, hallX + hallW / 2, fz, false, 0);
                }
                case 0 -> { // Twin-wing compound: walled, a wing on each side of the hall
                    int hallW = 17, hallD = 19, wingW = 11, wingD = 13, fz = 14, back = 7;
                    // Left wing at x 3..13, hall at 21..37, right wing at wing2X = 21 + 17 + 7 =
                    // 45..55, and width 59 leaves 3 columns after it, mirroring the left. wingSide
                    // -1 and wingX describe the left wing, and postProcess derives the right one
                    // from wing2X. Height is 7 + 10 + 7 = 24 and depth 40.
                    int hallX = 3 + wingW + ms;
                    int width = hallW + 2 * ms + 2 * (wingW + 3);
                    int height = 7 + (hallW + 4) / 2 + 7;
                    yield new Layout(variant, width, fz + hallD + back, height,
                            hallX, fz, hallW, hallD, 5, true, -1, 3, fz + 2, wingW, wingD, hallX + hallW / 2, fz, true, hallX + hallW + ms);
                }
            };
        }

        /** The original compound layout, used by pieces saved without the V2 flag. */
        private static Layout legacy(int variant, long seed) {
            // Draws depend on the variant. Variant 0 spends one nextInt(3) for the wall (a 1 in 3
            // chance). Variants above 0 get the wall without a draw because of the short-circuit,
            // and variant 2 then spends one nextBoolean on the wing side.
            RandomSource r = RandomSource.create(seed);
            // Hall sizes are 11x13 for variant 0 and 13x15 for variant 1; any other value gets
            // 15x17.
            int hallW = variant == 0 ? 11 : variant == 1 ? 13 : 15;
            int hallD = variant == 0 ? 13 : variant == 1 ? 15 : 17;
            int wallH = variant == 0 ? 4 : 5;
            boolean wall = variant > 0 || r.nextInt(3) == 0;
            int wingSide = variant == 2 ? (r.nextBoolean() ? -1 : 1) : 0;
            int wingW = 9, wingD = 9, ms = 6, fz = 12, back = 5;
            // Worked: variant 0 gives width 11 + 12 = 23, depth 12 + 13 + 5 = 30 and height 2 + 4
            // + 7 + 7 = 20. Variant 2 adds the wing for 15 + 12 + 12 = 39 columns, with hallX 18
            // when the wing is on the low side.
            int width = hallW + 2 * ms + (wingSide != 0 ? wingW + 3 : 0);
            int hallX = wingSide == -1 ? 3 + wingW + ms : ms;
            int wingX = wingSide == -1 ? 3 : hallX + hallW + ms;
            int depth = fz + hallD + back;
            int height = FY + wallH + (hallW + 4) / 2 + 7; // hall walls + roof + margin
            return new Layout(variant, width, depth, height, hallX, fz, hallW, hallD, wallH, wall,
                    wingSide, wingX, fz + 2, wingW, wingD, hallX + hallW / 2, fz, false, 0);
        }
    }

    /**
     * New pieces always take the V2 layout for both the bounding box and the stored layout, and
     * they save V2=true. setOrientation fixes the rotation and mirror that getWorldPos and
     * placeBlock use to map local coordinates for this facing.
     */
    public DojoPiece(int x, int y, int z, Direction facing, int variant, long seed) {
        super(WorldSetup.DOJO_PIECE.get(), 0, box(x, y, z, facing, Layout.of(variant, seed)));
        this.variant = variant;
        this.seed = seed;
        this.v2 = true;
        this.layout = Layout.of(variant, seed, true);
        setOrientation(facing);
    }

    /**
     * The superclass restores the bounding box and orientation from the tag, and the layout is
     * recomputed from the stored variant and seed. Missing Variant or Seed keys fall back to 0.
     */
    public DojoPiece(CompoundTag tag) {
        super(WorldSetup.DOJO_PIECE.get(), tag);
        this.variant = tag.getIntOr("Variant", 0);
        this.seed = tag.getLongOr("Seed", 0L);
        // Pieces saved without the "V2" flag keep the legacy layout.
        this.v2 = tag.getBooleanOr("V2", false);
        this.layout = Layout.of(variant, seed, v2);
    }

    /**
     * makeBoundingBox swaps width and depth for east and west facings, so the layout's x extent
     * becomes the world z extent there.
     */
    private static BoundingBox box(int x, int y, int z, Direction facing, Layout l) {
        return makeBoundingBox(x, y, z, facing, l.width(), l.height(), l.depth());
    }

    /**
     * These keys must stay in step with the tag constructor, since a missing V2 key silently
     * selects the legacy layout on reload.
     */
    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("Variant", variant);
        tag.putLong("Seed", seed);
        tag.putBoolean("V2", v2);
    }

    /**
     * The beardifier hook receives the full piece box, together with TerrainAdjustment.NONE and a
     * ground delta of 0 from the next two overrides.
     */
    @Override
    public BoundingBox getBeardifierBox() { return boundingBox; }

    @Override
    public TerrainAdjustment getTerrainAdjustment() { return TerrainAdjustment.NONE; }

    @Override
    public int getGroundLevelDelta() { return 0; }

    public Layout layout() { return layout; }

    /** World position of a layout-local block. */
    public BlockPos worldPos(int x, int y, int z) { return getWorldPos(x, y, z).immutable(); }

    /** World position just above the centre of the hall floor (local x=cx, z=hall middle). */
    public BlockPos hallCenter() {
        // FY+1 is the first block above the hall floor; for the default layout this is local (21,
        // 3, 16 + 12 = 28). immutable() turns getWorldPos's MutableBlockPos into a plain BlockPos
        // for callers to keep.
        return getWorldPos(layout.cx(), FY + 1, layout.hallZ() + layout.hallD() / 2).immutable();
    }

    /**
     * Deterministic per-position noise that mixes the piece seed with the three coordinates. Every
     * chunk therefore computes the same value for the same block, which keeps moss, petals,
     * azaleas and leaf gaps continuous across chunk borders. The result never has its sign bit
     * set, so % always yields a non-negative remainder.
     */
    private int hash(int x, int y, int z) {
        long v = seed ^ (x * -7046029254386353131L) ^ (y * -4417276706812531889L) ^ (z * 1609587929392839161L);
        v ^= (v >>> 33); v *= -49064778989728563L; v ^= (v >>> 33);
        return (int) (v >>> 33) & 0x7fffffff;
    }

    /**
     * Every block passes through here. placeBlock ignores positions outside bb, the current
     * chunk's box, and the isInside test gives JPiece.join the same limit.
     */
    private void set(WorldGenLevel level, BoundingBox bb, int x, int y, int z, BlockState s) {
        placeBlock(level, s, x, y, z, bb);
        BlockPos pos = getWorldPos(x, y, z);
        if (bb.isInside(pos)) {
            JPiece.join(level, pos);
        }
    }

    /**
     * Inclusive on all six bounds; callers pass the low value first, otherwise a loop runs zero
     * times.
     */
    private void fill(WorldGenLevel level, BoundingBox bb, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) set(level, bb, x, y, z, s);
    }

    /**
     * True when the local position maps into the box of the chunk being generated.
     */
    private boolean inChunk(BoundingBox bb, int x, int y, int z) {
        return bb.isInside(getWorldPos(x, y, z));
    }

    /**
     * States are built with local directions; placeBlock mirrors and rotates them into the world
     * when they are placed.
     */
    private static BlockState stair(Block b, Direction facing, Half half) {
        return b.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing)
                .setValue(BlockStateProperties.HALF, half);
    }

    private static BlockState slab(Block b, SlabType type) {
        return b.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, type);
    }

    private static BlockState log(Block b, Direction.Axis axis) {
        return b.defaultBlockState().setValue(BlockStateProperties.AXIS, axis);
    }

    /**
     * Picks a brick by hash per position: h 0..13 (14%) gives mossy, 14..23 (10%) cracked, and the
     * rest plain. The same block gets the same choice from every chunk.
     */
    private BlockState stoneBrick(int x, int y, int z) {
        int h = hash(x, y, z) % 100;
        return (h < 14 ? Blocks.MOSSY_STONE_BRICKS : h < 24 ? Blocks.CRACKED_STONE_BRICKS : Blocks.STONE_BRICKS).defaultBlockState();
    }

    /** world direction for a local direction (applies rotation + mirror) */
    private Direction world(Direction local) {
        // Mirror is applied before rotation, the order placeBlock uses for block states, so entity
        // facings computed here agree with the placed blocks.
        return getRotation().rotate(getMirror().mirror(local));
    }

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState WHITE = Blocks.CONCRETE.white().defaultBlockState();
    private static final BlockState RED = Blocks.CONCRETE.red().defaultBlockState(); // torii pillars and beams
    private static final BlockState POST = log(Blocks.DARK_OAK_LOG, Direction.Axis.Y);       // wall posts
    private static final BlockState TILE = Blocks.DEEPSLATE_TILES.defaultBlockState();

    /**
     * Runs once per overlapping chunk with bb limited to that chunk; the vanilla random parameter
     * is ignored. Steps run in a fixed order, and a later step overwrites an earlier one wherever
     * they share a block.
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource unused, BoundingBox bb, ChunkPos chunkPos, BlockPos pivot) {
        Layout l = layout;
        // A fresh generator from the seed on every call lets each chunk replay identical draws, so
        // the bell side, trees, azaleas and NPC spots agree across chunks. Inserting a draw ahead
        // of existing ones would make newly generated chunks disagree with chunks of the same
        // compound already saved.
        RandomSource r = RandomSource.create(seed ^ 0x5deece66dL);

        // All V2 layouts and legacy variants above 0 have the perimeter wall; legacy variant 0 has
        // it only on its 1 in 3 draw.
        if (l.compoundWall()) compoundWall(level, bb, l);
        path(level, bb, l);
        // Gate at local z=2 on the centre line. Variant 0 gets one lantern pair at z=6 and the
        // others two pairs at z=5 and z=8, each 3 blocks either side of cx, in line with the torii
        // posts and clear of the 3-wide path.
        torii(level, bb, l.cx(), 2);
        // stone lanterns flank the approach path
        for (int z : (l.variant() == 0 ? new int[]{6} : new int[]{5, 8}))
            for (int s : new int[]{-3, 3}) stoneLantern(level, bb, l.cx() + s, z);

        // building must run before hallInterior, which overwrites parts of this oak floor with the
        // spruce border and the hay under the dummies.
        building(level, bb, l.hallX(), l.hallZ(), l.hallW(), l.hallD(), l.wallH(), Blocks.OAK_PLANKS.defaultBlockState());
        hallInterior(level, bb, l, r);

        if (l.wingSide() != 0) {
            building(level, bb, l.wingX(), l.wingZ(), l.wingW(), l.wingD(), 4, Blocks.HAY_BLOCK.defaultBlockState());
            wingInterior(level, bb, l);
            // wx is the wing's middle column, and pz = hallZ-3 is the row of the hall's lowest
            // front step, so the walk ends at cx±3 beside those steps. from and to are ordered so
            // the x loop always counts up. Worked for variant 1 with side -1: wx = 3 + 6 = 9 and
            // cx = 32, so the walk covers x 9..29 at z 15.
            int wx = l.wingX() + l.wingW() / 2, pz = l.hallZ() - 3;
            int from = l.wingSide() < 0 ? wx : l.cx() + 3, to = l.wingSide() < 0 ? l.cx() - 3 : wx;
            for (int x = from; x <= to; x++) set(level, bb, x, 0, pz, (x % 2 == 0 ? Blocks.POLISHED_ANDESITE : Blocks.GRAVEL).defaultBlockState());
            // Since wingZ = hallZ+2, zz covers hallZ-3 and hallZ-2, stopping just before the
            // wing's lowest step at wingZ-3.
            for (int zz = pz; zz < l.wingZ() - 3; zz++) set(level, bb, wx, 0, zz, Blocks.GRAVEL.defaultBlockState());
        }
        if (l.twin()) { // the second wing, on the right of the hall
            // The copy has wingSide 1 and wingX = wing2X. building and wingInterior read only the
            // wing fields from it, so they draw the right wing unchanged. twin is false in the
            // copy.
            Layout w2 = new Layout(l.variant(), l.width(), l.depth(), l.height(), l.hallX(), l.hallZ(), l.hallW(), l.hallD(),
                    l.wallH(), l.compoundWall(), 1, l.wing2X(), l.wingZ(), l.wingW(), l.wingD(), l.cx(), l.frontYard(), false, 0);
            building(level, bb, w2.wingX(), w2.wingZ(), w2.wingW(), w2.wingD(), 4, Blocks.HAY_BLOCK.defaultBlockState());
            wingInterior(level, bb, w2);
            int wx = w2.wingX() + w2.wingW() / 2, pz = l.hallZ() - 3;
            // For variant 0, cx = 29 and wx = 45 + 5 = 50, so this walk covers x 32..50 at z 11.
            for (int x = l.cx() + 3; x <= wx; x++) set(level, bb, x, 0, pz, (x % 2 == 0 ? Blocks.POLISHED_ANDESITE : Blocks.GRAVEL).defaultBlockState());
            for (int zz = pz; zz < w2.wingZ() - 3; zz++) set(level, bb, wx, 0, zz, Blocks.GRAVEL.defaultBlockState());
        }

        // garden must stay before sorcerers, because both draw from r and their order decides
        // which values each one receives.
        garden(level, bb, l, r);
        sorcerers(level, bb, l, r);
    }

    // ---------------------------------------------------------------- compound

    /** low perimeter wall around the compound, open at the gate. */
    private void compoundWall(WorldGenLevel level, BoundingBox bb, Layout l) {
        // Visits the whole w x d rectangle but acts only on its border. edgeX marks the front and
        // back rows (z 0 or d-1), and edgeZ marks the two side columns.
        int w = l.width(), d = l.depth();
        for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) {
            boolean edgeX = z == 0 || z == d - 1, edgeZ = x == 0 || x == w - 1;
            if (!edgeX && !edgeZ) continue;
            if (z == 0 && Math.abs(x - l.cx()) <= 4) continue; // gap for the torii gate
            // Worked with cx = 21: the gap skips x 17..25 and jamb posts stand at 16 and 26.
            // Further posts stand at each x divisible by 4 along the front and back, and at each z
            // divisible by 4 along the sides.
            boolean post = (edgeX && edgeZ) || (edgeX && (x % 4 == 0 || (z == 0 && Math.abs(x - l.cx()) == 5)))
                    || (edgeZ && !edgeX && z % 4 == 0); // corners, gate jambs and a post every 4 blocks
            // Posts are solid logs from y1 to FY. Between posts the wall is a hashed brick at FY-1
            // under white at FY, and every border cell, post or not, gets a slab cap at FY+1.
            if (post) fill(level, bb, x, 1, z, x, FY, z, POST);
            else { set(level, bb, x, FY - 1, z, stoneBrick(x, FY - 1, z)); set(level, bb, x, FY, z, WHITE); }
            set(level, bb, x, FY + 1, z, slab(Blocks.DEEPSLATE_TILE_SLAB, SlabType.BOTTOM));
        }
    }

    /** a gravel-and-stone-inlay path from the gate towards the hall. */
    private void path(WorldGenLevel level, BoundingBox bb, Layout l) {
        // Runs from the gate row z=0 to hallZ-4, ending one row before the hall's lowest step;
        // with hallZ 16 that is 13 rows. Andesite marks odd z on the centre column only,
        // alternating with gravel.
        for (int z = 0; z <= l.hallZ() - 4; z++) {
            for (int x = l.cx() - 1; x <= l.cx() + 1; x++) {
                boolean stone = x == l.cx() && (z % 2 == 1);
                set(level, bb, x, 0, z, (stone ? Blocks.POLISHED_ANDESITE : Blocks.GRAVEL).defaultBlockState());
            }
        }
    }

    /** two posts, two red beams and a blackstone top beam with upturned ends. */
    private void torii(WorldGenLevel level, BoundingBox bb, int cx, int z) {
        // Both posts stand 3 blocks from cx, with blackstone feet at y0 and y1 and red shafts from
        // y2 to y6. The outward stairs at cx±6 sit at y7 beyond the top beam's ends, forming its
        // upturned tips.
        for (int s = -1; s <= 1; s += 2) {
            int x = cx + 3 * s;
            set(level, bb, x, 0, z, Blocks.POLISHED_BLACKSTONE.defaultBlockState());
            set(level, bb, x, 1, z, Blocks.POLISHED_BLACKSTONE.defaultBlockState());
            fill(level, bb, x, 2, z, x, 6, z, RED);
            set(level, bb, cx + 6 * s, 7, z, stair(Blocks.POLISHED_BLACKSTONE_STAIRS, s < 0 ? LEFT : RIGHT, Half.BOTTOM));
        }
        // The lower beam spans cx-4..cx+4 through the posts, and the single red block at y5 on cx
        // links it to the upper beam. Its two end blocks are replaced afterwards by upside-down
        // stairs, so this fill must stay before them.
        fill(level, bb, cx - 4, 4, z, cx + 4, 4, z, RED);
        set(level, bb, cx, 5, z, RED);
        fill(level, bb, cx - 4, 6, z, cx + 4, 6, z, RED);
        // Top beam spans cx-5..cx+5, one further each side than the red beams.
        fill(level, bb, cx - 5, 7, z, cx + 5, 7, z, Blocks.POLISHED_BLACKSTONE.defaultBlockState());
        // stair ends on the lower beam
        set(level, bb, cx - 4, 4, z, stair(Blocks.CONCRETE_STAIRS.red(), RIGHT, Half.TOP));
        set(level, bb, cx + 4, 4, z, stair(Blocks.CONCRETE_STAIRS.red(), LEFT, Half.TOP));
    }

    /**
     * Stacks five blocks from y0 to y4 at (x, z): brick base, wall post, chiselled block, lantern
     * and slab cap.
     */
    private void stoneLantern(WorldGenLevel level, BoundingBox bb, int x, int z) {
        set(level, bb, x, 0, z, Blocks.STONE_BRICKS.defaultBlockState());
        set(level, bb, x, 1, z, Blocks.STONE_BRICK_WALL.defaultBlockState());
        set(level, bb, x, 2, z, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
        set(level, bb, x, 3, z, Blocks.LANTERN.defaultBlockState());
        set(level, bb, x, 4, z, slab(Blocks.STONE_BRICK_SLAB, SlabType.BOTTOM));
    }

    /** posts at both ends, every 4 blocks, and either side of the front door. */
    private static boolean isPost(int i, int len, boolean front, int doorOffset) {
        // Worked for a 23-wide front with doorOffset 11: posts stand at 0, 4, 8, 9, 13, 16, 20 and
        // 22. 12 is a multiple of 4 but beside the door, so it is dropped, while 9 and 13 frame
        // the opening at 10..12. Side walls pass front=false, so only their ends and multiples of
        // 4 count.
        return i == 0 || i == len - 1 || (i % 4 == 0 && !(front && Math.abs(i - doorOffset) <= 1))
                || (front && Math.abs(i - doorOffset) == 2);
    }

    /** A building: cobblestone plinth with front steps, white walls between dark-oak posts,
     *  fenced windows, a door opening with banners over it, hanging lanterns on cross beams,
     *  and a deepslate-tile gable roof. */
    private void building(WorldGenLevel level, BoundingBox bb, int bx, int bz, int w, int d, int wallH, BlockState floor) {
        // The building spans x bx..x1 and z bz..z1, with the door on the bz side. cx is its middle
        // column and yb the top wall course, so the eave band and roof base sit at yb+1.
        int x1 = bx + w - 1, z1 = bz + d - 1;
        int cx = bx + w / 2;
        int yb = FY + wallH; // top-of-wall y
        // gravel ring around the plinth
        for (int x = bx - 2; x <= x1 + 2; x++) for (int z = bz - 2; z <= z1 + 2; z++)
            if ((x < bx - 1 || x > x1 + 1 || z < bz - 1 || z > z1 + 1)) set(level, bb, x, FY - 2, z, Blocks.GRAVEL.defaultBlockState());

        // ---- plinth with a stone-brick rim
        for (int x = bx - 1; x <= x1 + 1; x++) for (int z = bz - 1; z <= z1 + 1; z++) {
            // The plinth extends one block past the walls: cobble at y0, cobble or a hashed brick
            // rim at y1, and at FY spruce on the rim or the caller's floor inside. The gravel ring
            // just placed lies one block further out, so the two never overlap.
            boolean edge = x == bx - 1 || x == x1 + 1 || z == bz - 1 || z == z1 + 1;
            set(level, bb, x, FY - 2, z, Blocks.COBBLESTONE.defaultBlockState());
            set(level, bb, x, FY - 1, z, edge ? stoneBrick(x, FY - 1, z) : Blocks.COBBLESTONE.defaultBlockState());
            set(level, bb, x, FY, z, edge ? Blocks.SPRUCE_PLANKS.defaultBlockState() : floor);
        }
        // front steps
        for (int x = cx - 1; x <= cx + 1; x++) {
            set(level, bb, x, FY - 1, bz - 3, stair(Blocks.STONE_BRICK_STAIRS, FWD, Half.BOTTOM));
            set(level, bb, x, FY - 1, bz - 2, Blocks.STONE_BRICKS.defaultBlockState());
            set(level, bb, x, FY, bz - 2, stair(Blocks.SPRUCE_STAIRS, FWD, Half.BOTTOM));
        }
        // These flank the front steps, which run outward: at bz-2 a brick with a spruce stair on
        // top meets the rim, and at bz-3 a lone brick stair sits at y1. Slabs and bricks at cx±2
        // frame them on both sides.
        for (int s = -1; s <= 1; s += 2) { // stone blocks flanking the steps
            set(level, bb, cx + 2 * s, FY - 1, bz - 3, slab(Blocks.STONE_BRICK_SLAB, SlabType.BOTTOM));
            set(level, bb, cx + 2 * s, FY - 1, bz - 2, stoneBrick(cx + 2 * s, FY - 1, bz - 2));
            set(level, bb, cx + 2 * s, FY, bz - 2, slab(Blocks.STONE_BRICK_SLAB, SlabType.BOTTOM));
        }

        // ---- walls
        for (int x = bx; x <= x1; x++) for (int z = bz; z <= z1; z++) {
            // Only perimeter cells are walls: xWall marks the front and back rows, zWall the two
            // sides. i is the position along the wall and len its length, both fed to isPost.
            // Corners lie on both walls and are forced to posts.
            boolean xWall = z == bz || z == z1, zWall = x == bx || x == x1;
            if (!xWall && !zWall) continue;
            boolean front = z == bz;
            int i = xWall ? x - bx : z - bz, len = xWall ? w : d;
            boolean post = xWall ? isPost(i, len, front, cx - bx) : isPost(i, len, false, -9);
            if (xWall && zWall) post = true;
            // Windows take alternating 4-block bays where i/4 is odd, e.g. i 5..7 and 13..15 once
            // the posts at 4 and 12 are excluded. They never go on the front or in the last two
            // positions, and on the back wall never within 2 of cx.
            boolean window = !post && !front && (i / 4) % 2 == 1 && i < len - 2 && (z != z1 || Math.abs(x - cx) > 2);
            for (int y = FY + 1; y <= yb; y++) {
                // The else-if order sets priority per block: posts, then the top log course, the
                // 3-wide, 3-high door opening, the dark plank sill course, fenced windows at FY+2
                // and FY+3, the lintel over the door, and white for everything else.
                BlockState s;
                if (post) s = POST;
                else if (y == yb) s = log(Blocks.STRIPPED_DARK_OAK_LOG, xWall ? Direction.Axis.X : Direction.Axis.Z);
                else if (front && Math.abs(x - cx) <= 1 && y <= FY + 3) s = AIR; // door opening
                else if (y == FY + 1) s = Blocks.DARK_OAK_PLANKS.defaultBlockState();
                else if (window && (y == FY + 2 || y == FY + 3)) s = Blocks.BAMBOO_FENCE.defaultBlockState();
                else if (front && Math.abs(x - cx) <= 1 && y == FY + 4) s = log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.X); // door lintel
                else s = WHITE;
                set(level, bb, x, y, z, s);
            }
        }
        // blue banners above the door
        for (int x = cx - 1; x <= cx + 1; x++)
            set(level, bb, x, FY + 4, bz - 1, Blocks.WALL_BANNER.blue().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));

        // cross beams every 4 blocks along the body, each with a hanging lantern
        for (int z = bz + 4; z < z1 - 1; z += 4) {
            // Beams start 4 rows behind the front, repeat every 4 while short of z1-1, and span
            // only between the side walls. With d = 25 they fall at bz+4, 8, 12, 16 and 20.
            for (int x = bx + 1; x < x1; x++) set(level, bb, x, yb, z, log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.X));
            set(level, bb, cx, yb - 1, z, Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
        }
        // perimeter eave band beneath the roof
        for (int x = bx; x <= x1; x++) for (int z = bz; z <= z1; z++)
            if (x == bx || x == x1 || z == bz || z == z1) set(level, bb, x, yb + 1, z, Blocks.DARK_OAK_PLANKS.defaultBlockState());

        // ---- gable roof
        roof(level, bb, bx, bz, w, d, yb + 1);
    }

    /** A deepslate-tile gable roof with its ridge along z: slopes rise towards the centre line
     *  from a 2-block overhang, gable end walls fill the space under it, and a tile cap runs
     *  along the ridge. */
    private void roof(WorldGenLevel level, BoundingBox bb, int bx, int bz, int w, int d, int yb) {
        // The roof therefore covers x bx-2..bx+w+1 and z bz-2..bz+d+1.
        int ov = 2; // eave overhang
        int rx0 = bx - ov, rx1 = bx + w - 1 + ov, rz0 = bz - ov, rz1 = bz + d - 1 + ov;
        // half is the distance from either eave to the centre column. Every building width used
        // here is odd, so w+4 is odd and exactly one column, x = cx, reaches k == half and becomes
        // the ridge.
        int half = (w + 2 * ov) / 2, cx = bx + w / 2;
        // cumulative heights in half-blocks: rise 1 per step for the first four, then 2 per step
        int[] h = new int[half + 1];
        // Worked: k 0..3 give 1, 2, 3 and 4 half-blocks, then 6, 8, 10 and so on. For w = 23, half
        // = 13 and h[13] = 4 + 2*10 = 24.
        for (int k = 0; k <= half; k++) h[k] = k <= 3 ? k + 1 : h[k - 1] + 2;
        Block stairB = Blocks.DEEPSLATE_TILE_STAIRS, slabB = Blocks.DEEPSLATE_TILE_SLAB;
        // For the default hall, building's yb of 8 reaches here as 9, so ridgeY = 9 + 12 - 1 = 20
        // and the cap sits at 21, inside the 29-block height.
        int ridgeY = yb + h[half] / 2 - 1;

        for (int x = rx0; x <= rx1; x++) {
            // k is the column's distance in from the nearer eave, so one loop draws both slopes
            // and they meet at the ridge.
            int k = Math.min(x - rx0, rx1 - x);
            boolean ridge = k == half;
            Direction up = x < cx ? RIGHT : LEFT; // upslope faces the centreline, both ways
            int hh = h[k], hp = k > 0 ? h[k - 1] : 0;
            // Converts half-blocks to a block row. Odd heights end in a bottom slab at yb +
            // (hh-1)/2, even ones fill the block at yb + hh/2 - 1. Worked: k 0..3 give a bottom
            // slab at yb, a top slab at yb, a bottom slab at yb+1 and a top slab at yb+1; from k 4
            // each column is a stair one block higher.
            int y = hh % 2 == 1 ? yb + (hh - 1) / 2 : yb + hh / 2 - 1;
            // A stair appears only where the height jumped by two half-blocks; the even columns
            // among the first four keep top slabs.
            boolean isStair = !ridge && hh % 2 == 0 && hh - hp == 2;
            // Above the building itself, the front and back gable rows are filled from yb+1 to one
            // block below the roof row. The fill puts a post on the centre column and a tie-beam
            // at yb+3.
            boolean inWalls = x >= bx && x <= bx + w - 1;
            // gable end walls up to the roof, with a centre post and a tie-beam
            if (inWalls) {
                int top = isStair ? y - 1 : y - 1;
                for (int zz : new int[]{bz, bz + d - 1}) for (int yy = yb + 1; yy <= top; yy++) {
                    BlockState s = x == cx ? POST
                            : (yy == yb + 3 ? log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.X) : WHITE);
                    set(level, bb, x, yy, zz, s);
                }
            }
            // Every column runs the full overhanging length. The top-slab case for k == 0 on the
            // end rows applies only to the four eave corners.
            for (int z = rz0; z <= rz1; z++) {
                boolean end = z == rz0 || z == rz1;
                BlockState s;
                if (ridge) s = TILE;
                else if (hh % 2 == 1) s = slab(slabB, k == 0 && end ? SlabType.TOP : SlabType.BOTTOM);
                else if (isStair) s = stair(stairB, up, Half.BOTTOM);
                else s = slab(slabB, SlabType.TOP);
                set(level, bb, x, y, z, s);
                // dark oak underside beneath the stairs, except in the gable walls
                boolean gable = inWalls && (z == bz || z == bz + d - 1);
                // Upside-down dark oak stairs under each roof stair face back down the slope. They
                // are skipped on the gable rows, where they would replace the wall's top block.
                if (isStair && !gable) set(level, bb, x, y - 1, z, stair(Blocks.DARK_OAK_STAIRS, up.getOpposite(), Half.TOP));
                if (ridge) {
                    // The ridge gets a z-axis log underneath, except in the gable walls, and a cap
                    // above: wall blocks at the two overhang ends and bottom slabs between them.
                    if (!gable) set(level, bb, x, y - 1, z, log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.Z));
                    set(level, bb, x, y + 1, z, end ? Blocks.DEEPSLATE_TILE_WALL.defaultBlockState()
                            : slab(slabB, SlabType.BOTTOM));
                }
            }
        }
        // Only logs; the roof has been placed regardless of ridgeY.
        if (ridgeY < 0) JJK.LOGGER.debug("dojo roof below ground?");
    }

    // ---------------------------------------------------------------- hall

    private void hallInterior(WorldGenLevel level, BoundingBox bb, Layout l, RandomSource r) {
        // cx comes from the layout, and it matches the hall's middle column because every layout
        // sets cx = hallX + hallW/2. fl = FY+1 is the first row above the floor.
        int bx = l.hallX(), bz = l.hallZ(), x1 = bx + l.hallW() - 1, z1 = bz + l.hallD() - 1;
        int cx = l.cx(), fl = FY + 1;
        // spruce border around the floor
        for (int x = bx + 1; x < x1; x++) for (int z = bz + 1; z < z1; z++) {
            // Replaces the oak floor with spruce on the ring just inside the walls, leaving oak in
            // the middle.
            boolean border = x == bx + 1 || x == x1 - 1 || z == bz + 1 || z == z1 - 1;
            if (border) set(level, bb, x, FY, z, Blocks.SPRUCE_PLANKS.defaultBlockState());
        }
        // shrine at the back wall
        int zb = z1 - 1;
        // Shrine on the row in front of the back wall: a shelf of top slabs at fl+2 across
        // cx-1..cx+1 carries the candles and tulip at fl+3, while the lanterns and pot stand on
        // the floor.
        for (int x = cx - 1; x <= cx + 1; x++) set(level, bb, x, fl + 2, zb, slab(Blocks.DARK_OAK_SLAB, SlabType.TOP));
        set(level, bb, cx, fl + 3, zb, Blocks.CANDLE.defaultBlockState().setValue(BlockStateProperties.CANDLES, 3).setValue(BlockStateProperties.LIT, true));
        set(level, bb, cx - 1, fl + 3, zb, Blocks.POTTED_WHITE_TULIP.defaultBlockState());
        set(level, bb, cx + 1, fl + 3, zb, Blocks.DYED_CANDLE.red().defaultBlockState().setValue(BlockStateProperties.CANDLES, 2).setValue(BlockStateProperties.LIT, true));
        set(level, bb, cx - 2, fl, zb, Blocks.LANTERN.defaultBlockState());
        set(level, bb, cx + 2, fl, zb, Blocks.LANTERN.defaultBlockState());
        set(level, bb, cx, fl, zb, Blocks.DECORATED_POT.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
        // x steps through cx-3, cx-1, cx+1 and cx+3, and the test keeps only cx-3 and cx+3. That
        // gives two carpets, two rows in front of the shrine.
        for (int x = cx - 3; x <= cx + 3; x += 2) if (Math.abs(x - cx) > 1) set(level, bb, x, fl, z1 - 3, Blocks.CARPET.red().defaultBlockState());

        // The chest RandomSource is seeded from seed + 17 rather than r, so the chest's draws
        // don't depend on earlier draws from r.
        if (l.wingSide() == 0) createChest(level, bb, RandomSource.create(seed + 17L), x1 - 1, fl, z1 - 1, LOOT); // otherwise the wing holds the chest

        // training dummies along the left wall
        int dummies = 2 + (l.hallD() > 13 ? 1 : 0);
        // Three stands when hallD > 13, which covers every V2 hall; the 13-deep legacy hall gets
        // two. They go at z = bz+3, bz+7 and bz+11, stopping before z1-3.
        for (int n = 0; n < dummies; n++) {
            int z = bz + 3 + (n * 4);
            if (z >= z1 - 3) break;
            BlockPos p = getWorldPos(bx + 2, fl, z);
            // Entities are not clipped by placeBlock, so this check makes only the chunk whose box
            // holds the stand spawn it, rather than every overlapping chunk.
            if (!bb.isInside(p)) continue;
            ArmorStand stand = new ArmorStand(level.getLevel(), p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
            // face into the hall (+x)
            Direction faceDir = world(RIGHT);
            // world(RIGHT) turns local +x into a world direction, and toYRot gives the yaw that
            // faces the stand that way.
            stand.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, faceDir.toYRot(), 0f);
            stand.setShowArms(true);
            stand.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.LEATHER_CHESTPLATE));
            // The helmet test hashes only the stand index with fixed y and z, so the choice is
            // fixed per piece.
            if (hash(n, 1, 7) % 2 == 0) stand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
            level.addFreshEntity(stand);
            set(level, bb, bx + 2, FY, z, Blocks.HAY_BLOCK.defaultBlockState()); // hay bale under the stand
        }
        // bamboo along the right wall, clear of the posts and windows
        for (int z = bz + 1; z < z1 - 1; z++) {
            int i = z - bz;
            // Skips multiples of 4 (posts) and the odd bays that hold windows in the wall behind.
            // Worked: i 1..3 and 9..11 get bamboo, while 4..8 and 12..16 do not.
            if (i % 4 != 0 && (i / 4) % 2 != 1) set(level, bb, x1 - 1, fl, z, Blocks.BAMBOO.defaultBlockState());
        }
    }

    private void wingInterior(WorldGenLevel level, BoundingBox bb, Layout l) {
        int bx = l.wingX(), bz = l.wingZ(), x1 = bx + l.wingW() - 1, z1 = bz + l.wingD() - 1;
        int fl = FY + 1;
        // The loot RandomSource is seeded from seed + 17, as for the hall chest, so the wing's
        // loot doesn't depend on r.
        RandomSource r = RandomSource.create(seed + 17L);
        // Futons go at z = bz+2, bz+5 and onward while z <= z1-3, two carpets wide against each
        // side wall. With wingD 13 that is bz+2, 5 and 8.
        for (int z = bz + 2; z <= z1 - 3; z += 3) { // white futons along each side
            set(level, bb, bx + 1, fl, z, Blocks.CARPET.white().defaultBlockState());
            set(level, bb, bx + 2, fl, z, Blocks.CARPET.white().defaultBlockState());
            set(level, bb, x1 - 1, fl, z, Blocks.CARPET.white().defaultBlockState());
            set(level, bb, x1 - 2, fl, z, Blocks.CARPET.white().defaultBlockState());
        }
        // The chest and barrel take the two back corners inside the walls, with a lantern on the
        // middle column between them.
        createChest(level, bb, r, bx + 1, fl, z1 - 1, LOOT);
        set(level, bb, x1 - 1, fl, z1 - 1, Blocks.BARREL.defaultBlockState());
        set(level, bb, bx + l.wingW() / 2, fl, z1 - 1, Blocks.LANTERN.defaultBlockState());
    }

    // ---------------------------------------------------------------- garden

    private void garden(WorldGenLevel level, BoundingBox bb, Layout l, RandomSource r) {
        int cx = l.cx();
        boolean bellLeft = r.nextBoolean(); // bell tower on one side of the path, pond on the other
        // Worked with cx = 21: the bell tower with its roof spans x 12..16 or 26..30, and the pond
        // spans 25..30 or 12..17. Each lies 4 to 9 blocks from the centre line on its own side,
        // both over z 4..8, clear of the lanterns at cx±3.
        int bellX = bellLeft ? cx - 7 : cx + 7;
        bellTower(level, bb, bellX, 6);
        pond(level, bb, bellLeft ? cx + 5 : cx - 8, 5);

        List<int[]> spots = new ArrayList<>(); // cherry tree spots beside the hall, away from the wings
        int midZ = l.hallZ() + l.hallD() / 2, backZ = l.depth() - 4;
        int left = l.hallX() - 3, right = l.hallX() + l.hallW() + 2;
        // Spots sit 3 blocks out from either hall side wall, at mid-depth and 4 rows from the
        // back. Sides taken by a wing are dropped, and one-wing layouts gain a spot near the hall
        // front on the open side. Twin layouts keep only that extra right-hand spot.
        if (l.wingSide() != -1) { spots.add(new int[]{left, midZ}); spots.add(new int[]{left, backZ}); }
        if (l.wingSide() != 1 && !l.twin()) { spots.add(new int[]{right, midZ}); spots.add(new int[]{right, backZ}); }
        if (l.wingSide() != 0) spots.add(new int[]{l.wingSide() < 0 ? right : left, l.hallZ() + 1});
        // Variant 0 plants 1 or 2 trees and the others 2 or 3. The loop also stops when spots run
        // out, and removing each chosen spot keeps two trees off the same one.
        int trees = l.variant() == 0 ? 1 + r.nextInt(2) : 2 + r.nextInt(2);
        for (int n = 0; n < trees && !spots.isEmpty(); n++) {
            int[] s = spots.remove(r.nextInt(spots.size()));
            cherryTree(level, bb, s[0], s[1], 4 + r.nextInt(2));
        }
        // azaleas beside the hall, skipping sides taken by a wing
        for (int n = 0; n < 6; n++) {
            // Each of the six tries draws its side and z before any check, so a skipped try still
            // consumes the same draws and later ones stay aligned across chunks. z falls in
            // hallZ+1..hallZ+hallD-2, and Math.max keeps the bound positive.
            int x = r.nextBoolean() ? l.hallX() - 3 : l.hallX() + l.hallW() + 2;
            int z = l.hallZ() + 1 + r.nextInt(Math.max(1, l.hallD() - 2));
            if ((x < l.hallX() && l.wingSide() == -1) || (x > l.hallX() && (l.wingSide() == 1 || l.twin()))) continue;
            // Plants only where y1 is still air, e.g. not on a cherry trunk at a tree spot.
            if (!getBlock(level, x, FY - 1, z, bb).isAir()) continue;
            set(level, bb, x, FY - 1, z, (hash(x, FY - 1, z) % 2 == 0 ? Blocks.AZALEA : Blocks.FLOWERING_AZALEA).defaultBlockState());
        }
    }

    /** a cherry tree with a ragged, persistent leaf canopy and petals on the grass around it. */
    private void cherryTree(WorldGenLevel level, BoundingBox bb, int tx, int tz, int height) {
        // Persistent leaves don't decay, even away from the logs.
        BlockState leaves = Blocks.CHERRY_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
        // The trunk runs from y1 to height, with a branch log at +x on the top trunk row and one
        // at -x a row higher. The canopy is centred on top = height+1.
        for (int y = 1; y <= height; y++) set(level, bb, tx, y, tz, log(Blocks.CHERRY_LOG, Direction.Axis.Y));
        set(level, bb, tx + 1, height, tz, log(Blocks.CHERRY_LOG, Direction.Axis.X));
        set(level, bb, tx - 1, height + 1, tz, log(Blocks.CHERRY_LOG, Direction.Axis.X));
        int top = height + 1;
        double[] radius = {3.1, 3.4, 2.7, 1.6}; // canopy radius for dy = -1..2 around top
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) for (int dy = -1; dy <= 2; dy++) {
            double r = Math.sqrt(dx * dx + dz * dz);
            int x = tx + dx, y = top + dy, z = tz + dz;
            int h = hash(x, y, z);
            // Worked for dx 3, dz 0 (r = 3.0) on dy 0: it lies inside that row's 3.4 radius but
            // within 0.9 of it, so it is dropped when h % 4 == 0. On the skirt row dy -1, the same
            // point also needs h % 3 == 0.
            if (r > radius[dy + 1]) continue;
            if (dy == -1 && (r < 1.9 || h % 3 != 0)) continue; // skirt: ragged, never a disc
            if (r > radius[dy + 1] - 0.9 && h % 4 == 0) continue; // silhouette ragged too
            // Leaves start above the trunk column only from dy 1; the trunk's top log sits at dy
            // -1.
            if (dx == 0 && dz == 0 && dy <= 0) continue;
            // Replaces only air, so logs and earlier building blocks survive. Outside bb getBlock
            // reports air, but set then writes nothing.
            if (!getBlock(level, x, y, z, bb).isAir()) continue;
            set(level, bb, x, y, z, leaves);
        }
        // petals on grass around the trunk
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            if (dx == 0 && dz == 0) continue;
            // A circle of radius sqrt(10): (3,1) at 10 counts, while (3,2) at 13 does not.
            if (dx * dx + dz * dz > 10) continue;
            int h = hash(tx + dx, 0, tz + dz);
            // Roughly one in three ring positions, chosen by hash, and only those inside the
            // current chunk.
            if (h % 3 != 0 || !inChunk(bb, tx + dx, 1, tz + dz)) continue;
            BlockState below = getBlock(level, tx + dx, 0, tz + dz, bb);
            BlockState here = getBlock(level, tx + dx, 1, tz + dz, bb);
            // Petals need grass below and air at y1. FLOWER_AMOUNT takes (h>>4)%4 + 1, giving
            // 1..4, and the facing uses two further bits of h.
            if (below.is(Blocks.GRASS_BLOCK) && here.isAir())
                set(level, bb, tx + dx, 1, tz + dz, Blocks.PINK_PETALS.defaultBlockState()
                        .setValue(BlockStateProperties.FLOWER_AMOUNT, 1 + (h >> 4) % 4)
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.from2DDataValue(h >> 8 & 3)));
        }
    }

    private void bellTower(WorldGenLevel level, BoundingBox bb, int x, int z) {
        // A 3x3 brick base at ground level and a post on each corner from FY-1 to FY+1. The plank
        // ceiling at FY+2 is what the bell hangs from.
        fill(level, bb, x - 1, FY - 2, z - 1, x + 1, FY - 2, z + 1, Blocks.STONE_BRICKS.defaultBlockState());
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2)
            fill(level, bb, x + sx, FY - 1, z + sz, x + sx, FY + 1, z + sz, POST);
        fill(level, bb, x - 1, FY + 2, z - 1, x + 1, FY + 2, z + 1, Blocks.DARK_OAK_PLANKS.defaultBlockState());
        // deepslate-tile hip roof in two tiers
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            // First tier: the 16-block ring two out from the centre at FY+2, around the ceiling.
            // Stairs face inward and the four corners take top slabs.
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2) continue;
            Direction in = Math.abs(dx) >= Math.abs(dz) ? (dx < 0 ? RIGHT : LEFT) : (dz < 0 ? FWD : BACK);
            set(level, bb, x + dx, FY + 2, z + dz, (Math.abs(dx) == 2 && Math.abs(dz) == 2)
                    ? slab(Blocks.DEEPSLATE_TILE_SLAB, SlabType.TOP) : stair(Blocks.DEEPSLATE_TILE_STAIRS, in, Half.BOTTOM));
        }
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (dx == 0 && dz == 0) continue;
            // Second tier, one block up over the ceiling's outer ring: stairs on the edges, bottom
            // slabs on the corners, then a tile centre and a slab cap above.
            Direction in = Math.abs(dx) >= Math.abs(dz) ? (dx < 0 ? RIGHT : LEFT) : (dz < 0 ? FWD : BACK);
            set(level, bb, x + dx, FY + 3, z + dz, (dx != 0 && dz != 0)
                    ? slab(Blocks.DEEPSLATE_TILE_SLAB, SlabType.BOTTOM) : stair(Blocks.DEEPSLATE_TILE_STAIRS, in, Half.BOTTOM));
        }
        set(level, bb, x, FY + 3, z, TILE);
        set(level, bb, x, FY + 4, z, slab(Blocks.DEEPSLATE_TILE_SLAB, SlabType.BOTTOM));
        set(level, bb, x, FY + 1, z, Blocks.BELL.defaultBlockState() // hung from the ceiling, facing the front
                .setValue(BellBlock.ATTACHMENT, BellAttachType.CEILING).setValue(BellBlock.FACING, FWD));
    }

    private void pond(WorldGenLevel level, BoundingBox bb, int x0, int z0) {
        // Covers x0-1..x0+4 by z0-1..z0+3 with the four corners dropped. The rim is ground-level
        // cobble (1 in 3 mossy by hash) with moss carpet on 1 in 4. The inner 4x3 is water level
        // with the rim over a clay bed one block lower.
        for (int x = x0 - 1; x <= x0 + 4; x++) for (int z = z0 - 1; z <= z0 + 3; z++) {
            boolean rim = x == x0 - 1 || x == x0 + 4 || z == z0 - 1 || z == z0 + 3;
            boolean corner = (x == x0 - 1 || x == x0 + 4) && (z == z0 - 1 || z == z0 + 3);
            if (corner) continue;
            if (rim) {
                set(level, bb, x, FY - 2, z, (hash(x, FY - 2, z) % 3 == 0 ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLESTONE).defaultBlockState());
                if (hash(x, FY - 1, z) % 4 == 0) set(level, bb, x, FY - 1, z, Blocks.MOSS_CARPET.defaultBlockState());
            } else {
                set(level, bb, x, FY - 3, z, Blocks.CLAY.defaultBlockState());
                set(level, bb, x, FY - 2, z, Blocks.WATER.defaultBlockState());
            }
        }
        set(level, bb, x0 + 1, FY - 1, z0 + 1, Blocks.LILY_PAD.defaultBlockState());
        set(level, bb, x0 + 4, FY - 1, z0 + 1, Blocks.ANDESITE.defaultBlockState());
    }

    // ---------------------------------------------------------------- NPCs

    private void sorcerers(WorldGenLevel level, BoundingBox bb, Layout l, RandomSource r) {
        // V2 pieces get 3..6 sorcerers plus one for variant 2, legacy pieces 2..5. The count is
        // drawn after all of the garden's draws.
        int count = v2 ? (3 + r.nextInt(4) + (l.variant() == 2 ? 1 : 0)) : (2 + r.nextInt(4));
        // roster receives the same r and an empty set, so any draws it makes also advance r before
        // the positions below.
        List<NpcKind> roster = DojoRoster.roster(r, count, Set.of());
        for (NpcKind kind : roster) {
            // Positions keep 3 blocks from the hall walls, with x in hallX+3..hallX+hallW-4, e.g.
            // 13..29 for the default hall. Both coordinates are drawn before the bb test, so every
            // chunk consumes the same draws and only the chunk holding a position spawns that NPC.
            int x = l.hallX() + 3 + r.nextInt(Math.max(1, l.hallW() - 6));
            int z = l.hallZ() + 3 + r.nextInt(Math.max(1, l.hallD() - 6));
            BlockPos p = getWorldPos(x, FY + 1, z).immutable();
            if (!bb.isInside(p)) continue;
            // The spawn gets the level's own random rather than r, so it takes nothing from the
            // seeded sequence.
            DojoRoster.spawn(level, p, kind, level.getRandom());
        }
    }
}
