/*
 * Generates one straight subway tube, either along X or along Z, for a structure that is built
 * chunk by chunk. The constructor derives the bounding box from the run's start, floor height,
 * length and axis, and the tag constructor and addAdditionalSaveData keep those same fields so a
 * saved piece rebuilds identically. postProcess walks every step of the run but writes only blocks
 * inside the box it is handed, taking all choices from hash so that separate calls agree on
 * rubble, tiles and curses.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.Grade;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * One straight run of the Shibuya subway. The tube is a concrete passage with a stone-brick
 * floor, two rails, hanging lanterns along the ceiling centre, optionally sealed ends, and
 * collapsed stretches of gravel and cobblestone; now and then a curse waits on the track floor.
 */
public class ShibuyaSubwayPiece extends StructurePiece {

    /** Half-width of the tube interior and the height of the ceiling. */
    public static final int HALF = 3;
    /**
     * The ceiling layer sits at floor+HIGH and the side walls at cross offset ±(HALF+1), so the
     * interior is 7 blocks wide and rows floor..floor+5 are open.
     */
    public static final int HIGH = 6;

    /**
     * x0 or z0 is where the run starts on its axis; the other one is the centre line on the cross
     * axis.
     */
    final int x0, z0;      // start of the run
    final int floor;       // floor block Y
    final int length;
    final boolean alongX;
    final int caps;        // bit0 = seal the start end, bit1 = seal the far end
    final long seed;

    /**
     * Caps of 0 leaves both ends of the run open.
     */
    public ShibuyaSubwayPiece(int x0, int z0, int floor, int length, boolean alongX, long seed) {
        this(x0, z0, floor, length, alongX, seed, 0);
    }

    public ShibuyaSubwayPiece(int x0, int z0, int floor, int length, boolean alongX, long seed, int caps) {
        // Example along X with x0=100, z0=50, floor=40, length=48: the box spans X 100..147, Y
        // 39..46, Z 46..54, walls included.
        super(WorldSetup.SHIBUYA_SUBWAY_PIECE.get(), 0, alongX
                ? new BoundingBox(x0, floor - 1, z0 - HALF - 1, x0 + length - 1, floor + HIGH, z0 + HALF + 1)
                : new BoundingBox(x0 - HALF - 1, floor - 1, z0, x0 + HALF + 1, floor + HIGH, z0 + length - 1));
        this.x0 = x0;
        this.z0 = z0;
        this.floor = floor;
        this.length = length;
        this.alongX = alongX;
        this.seed = seed;
        this.caps = caps;
    }

    public ShibuyaSubwayPiece(CompoundTag tag) {
        super(WorldSetup.SHIBUYA_SUBWAY_PIECE.get(), tag);
        // The fallback values apply only when a key is absent; the key names must match
        // addAdditionalSaveData.
        x0 = tag.getIntOr("X0", 0);
        z0 = tag.getIntOr("Z0", 0);
        floor = tag.getIntOr("F", 40);
        length = tag.getIntOr("Len", 48);
        alongX = tag.getBooleanOr("AX", true);
        seed = tag.getLongOr("Seed", 0L);
        caps = tag.getIntOr("Caps", 0);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("X0", x0);
        tag.putInt("Z0", z0);
        tag.putInt("F", floor);
        tag.putInt("Len", length);
        tag.putBoolean("AX", alongX);
        tag.putLong("Seed", seed);
        tag.putInt("Caps", caps);
    }

    /** Per-position randomness: deterministic (safe during generation), uncorrelated (salted). */
    private int hash(int index, int salt) {
        // Multiplication binds before XOR, so index and salt are each scaled by their own constant
        // before mixing into the seed.
        long v = seed ^ index * 0x9E3779B97F4A7C15L ^ salt * 0xC2B2AE3D27D4EB4FL;
        v ^= v >>> 33;
        v *= 0xFF51AFD7ED558CCDL;
        v ^= v >>> 33;
        // The top 31 bits are kept and the sign bit cleared, so callers can take a modulus without
        // negative results.
        return (int) (v >>> 33) & 0x7FFF_FFFF;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource unused, BoundingBox bb, ChunkPos chunkPos, BlockPos pivot) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState tile = Blocks.CONCRETE.white().defaultBlockState();
        BlockState tileDark = Blocks.CONCRETE.lightGray().defaultBlockState();
        BlockState rail = Blocks.RAIL.defaultBlockState().setValue(RailBlock.SHAPE,
                alongX ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH);

        for (int step = 0; step < length; step++) {
            int wa = (alongX ? x0 : z0) + step; // along-axis world coordinate
            // Steps outside the box for this call are skipped; other calls cover them.
            if (wa < (alongX ? bb.minX() : bb.minZ()) || wa > (alongX ? bb.maxX() : bb.maxZ())) continue;

            // Six consecutive steps share one hash index: steps 0 to 5 use index 0 and steps 6 to
            // 11 use index 1. About one index in nine turns into rubble.
            boolean caved = hash(step / 6, 1) % 9 == 0; // a collapsed stretch, 6 blocks at a time
            for (int side = -HALF - 1; side <= HALF + 1; side++) {
                int ws = (alongX ? z0 : x0) + side; // cross-axis world coordinate
                for (int y = -1; y <= HIGH; y++) {
                    int wx = alongX ? wa : ws;
                    int wz = alongX ? ws : wa;
                    p.set(wx, floor + y, wz);
                    if (!bb.isInside(p)) continue;

                    // A cap turns the whole cross-section at that step into wall, so a sealed end
                    // is a solid plug.
                    boolean wall = Math.abs(side) == HALF + 1 || y == -1 || y == HIGH
                            || (step == 0 && (caps & 1) != 0) || (step == length - 1 && (caps & 2) != 0);
                    BlockState st;
                    if (wall) {
                        // The salt side*31+y gives each wall block its own roll, making about one
                        // in seven light gray.
                        if (y == -1) st = Blocks.STONE_BRICKS.defaultBlockState(); // floor
                        else st = hash(step, side * 31 + y) % 7 == 0 ? tileDark : tile;
                    } else if (caved) {
                        // rubble heap, highest in the middle of the tube
                        st = y <= 2 - Math.abs(side) / 2 + hash(step, side) % 2
                                ? (hash(step, y + side) % 2 == 0 ? Blocks.GRAVEL.defaultBlockState()
                                                                 : Blocks.COBBLESTONE.defaultBlockState())
                                : Blocks.AIR.defaultBlockState();
                    } else if (y == 0 && (side == -2 || side == 2)) {
                        // Two rails run at cross offsets ±2, on the layer above the floor.
                        st = rail;
                    } else {
                        st = Blocks.AIR.defaultBlockState();
                    }
                    // hanging lanterns along the ceiling centre
                    if (y == HIGH - 1 && side == 0 && step % 8 == 4 && !caved) {
                        // One lantern every 8 steps at step 4, 12, 20 and so on, hanging from the
                        // layer just under the ceiling.
                        st = Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
                    }
                    level.setBlock(p, st, Block.UPDATE_CLIENTS);
                }
            }

            // occasionally a curse on the track floor in an intact stretch
            if (step % 24 == 12 && !caved && hash(step, 99) % 2 == 0) {
                // The curse stands on the centre line at the first open layer above the
                // stone-brick floor.
                curse(level, bb, alongX ? wa : x0, floor, alongX ? z0 : wa);
            }

        }
    }

    private void curse(WorldGenLevel level, BoundingBox bb, int x, int y, int z) {
        BlockPos p = new BlockPos(x, y, z);
        // Only the call whose box contains this spot spawns the curse, so overlapping calls add it
        // at most once.
        if (!bb.isInside(p)) return;
        try {
            // Seeding from the piece seed and the position gives the same curse kind and facing
            // every time this spot is generated.
            RandomSource r = RandomSource.create(seed ^ p.asLong());
            CursedSpirit cs = ModEntities.spirit(Curses.pick(r, Grade.GRADE_2, Grade.GRADE_1))
                    .create(level.getLevel(), EntitySpawnReason.STRUCTURE);
            if (cs == null) return;
            cs.snapTo(x + 0.5, y, z + 0.5, r.nextFloat() * 360f, 0f);
            cs.finalizeSpawn(level, level.getCurrentDifficultyAt(p), EntitySpawnReason.STRUCTURE, null);
            cs.setPersistenceRequired(); // placed curses don't despawn
            level.addFreshEntityWithPassengers(cs);
        } catch (RuntimeException e) {
            // A failed spawn is logged and the rest of the tube still generates.
            JJK.LOGGER.warn("Subway curse spawn failed at {}", p, e);
        }
    }
}
