/*
 * A small decorated shrine is built within one structure piece's local grid, in one pass: ground
 * and foundation cover the whole footprint, then a 3x3 stone-brick plinth in the middle carries
 * the barrel, fence posts, a trapdoor and a three-wide stair-and-slab roof, and short grass fills
 * the remaining air at plinth height. All placement goes through the inherited helpers, which take
 * the chunk box being generated so that each chunk's pass writes only its own part. The barrel
 * gets its loot table through `container` and is then passed to `FingerSeal.stash` when that block
 * lies in the current chunk.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.maps.FingerSeal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

/** A small roofed shrine on a stone plinth holding a loot barrel from {@link #LOOT}, which is also
 *  handed to {@link FingerSeal#stash}. */
public class FingerBoxPiece extends JPiece {
    static final ResourceKey<LootTable> LOOT = loot("chests/finger_box");

    /**
     * Used when the structure is first planned; the size comes from `SiteKind.FINGER_BOX`.
     */
    public FingerBoxPiece(int x, int y, int z, Direction orientation, long seed) {
        super(WorldSetup.FINGER_BOX_PIECE.get(), x, y, z, orientation, SiteKind.FINGER_BOX.width,
                SiteKind.FINGER_BOX.height, SiteKind.FINGER_BOX.length, 0, seed);
    }

    /**
     * Used when a saved piece is loaded back from its tag.
     */
    public FingerBoxPiece(CompoundTag tag) {
        super(WorldSetup.FINGER_BOX_PIECE.get(), tag);
    }

    @Override
    public void postProcess(
            WorldGenLevel level,
            StructureManager structures,
            ChunkGenerator generator,
            RandomSource ignored,
            BoundingBox chunk,
            ChunkPos chunkPos,
            BlockPos origin) {
        // The random comes from the piece's stored seed, not from the random passed in, so every
        // chunk's pass over this piece draws the same sequence and makes the same candle, pot and
        // cobweb choices.
        RandomSource random = RandomSource.create(seed);
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                set(level, chunk, x, 0, z,
                        roll(x, 0, z, 25) ? Blocks.COARSE_DIRT : roll(x, 1, z, 30) ? Blocks.MOSSY_COBBLESTONE : Blocks.GRAVEL);
                foundation(level, chunk, x, -1, z, Blocks.COBBLESTONE.defaultBlockState());
            }
        }
        // Low plinth with the barrel on top.
        int cx = 2;
        // With the centre at local (2, 2), the plinth and roof span local 1 to 3 on both axes.
        int cz = 2;
        fill(level, chunk, cx - 1, 1, cz - 1, cx + 1, 1, cz + 1, Blocks.STONE_BRICKS);
        set(level, chunk, cx - 1, 1, cz - 1, Blocks.MOSSY_STONE_BRICKS);
        set(level, chunk, cx, 2, cz, Blocks.DARK_OAK_PLANKS);
        container(
                level, chunk, cx, 2, cz, Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, world(FWD)), LOOT);
        // Only touch the barrel's block entity when it lies in the chunk being generated.
        if (chunk.isInside(getWorldPos(cx, 2 + depth, cz))) {
            // The position is the same one tested just above, so `stash` is only given a block
            // entity in the chunk now being written.
            FingerSeal.stash(level.getBlockEntity(getWorldPos(cx, 2 + depth, cz)));
        }
        // fence posts on either side
        for (int d = -1; d <= 1; d += 2) {
            set(level, chunk, cx + d, 2, cz, Blocks.DARK_OAK_FENCE);
            set(level, chunk, cx + d, 3, cz, Blocks.DARK_OAK_FENCE);
        }
        set(level, chunk, cx, 3, cz, Blocks.DARK_OAK_PLANKS);
        set(level, chunk, cx, 2, cz - 1, Blocks.BIRCH_TRAPDOOR.defaultBlockState().setValue(TrapDoorBlock.OPEN, true).setValue(TrapDoorBlock.FACING, world(FWD)));
        set(level, chunk, cx, 3, cz - 1, Blocks.TRIPWIRE.defaultBlockState());
        // small stair-and-slab roof
        for (int x = cx - 1; x <= cx + 1; x++) {
            set(level, chunk, x, 4, cz - 1, stair(Blocks.DARK_OAK_STAIRS, BACK, Half.BOTTOM));
            set(level, chunk, x, 4, cz + 1, stair(Blocks.DARK_OAK_STAIRS, FWD, Half.BOTTOM));
            set(level, chunk, x, 4, cz, Blocks.DARK_OAK_SLAB);
        }
        set(level, chunk, cx - 1, 2, cz - 1, random.nextBoolean() ? Blocks.CANDLE : Blocks.FLOWER_POT);
        // A cobweb appears with a one in three chance.
        if (random.nextInt(3) == 0) set(level, chunk, cx + 1, 2, cz - 1, Blocks.COBWEB);
        // weeds around the plinth
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                // Only air at plinth height gets grass, so the plinth, fence posts and decorations
                // placed earlier are kept.
                if (!roll(x, 5, z, 10) || !get(level, chunk, x, 1, z).isAir()) continue;
                set(level, chunk, x, 1, z, Blocks.SHORT_GRASS);
            }
        }
    }
}
