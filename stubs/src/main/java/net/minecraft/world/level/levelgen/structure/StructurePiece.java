// Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.StructurePiece): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.Iterator;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class StructurePiece {
	protected final StructurePieceType type;
	protected BoundingBox boundingBox;
	protected int genDepth;
	private Direction orientation;
	private Mirror mirror = Mirror.NONE;
	private Rotation rotation = Rotation.NONE;

	protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
		this.type = type;
		this.genDepth = genDepth;
		this.boundingBox = boundingBox;
	}

	/**
	 * Reads nothing from the tag, giving depth 0 and a zero-size box; Minecraft restores box,
	 * depth and orientation from it.
	 */
	protected StructurePiece(StructurePieceType type, CompoundTag tag) {
		this(type, 0, new BoundingBox(0, 0, 0, 0, 0, 0));
	}

	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
	}

	public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
			BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
	}

	public BoundingBox getBoundingBox() {
		return boundingBox;
	}

	public Direction getOrientation() {
		return orientation;
	}

	/**
	 * Stores only the direction; Minecraft also sets mirror and rotation from it.
	 */
	public void setOrientation(Direction orientation) {
		this.orientation = orientation;
	}

	public Mirror getMirror() {
		return mirror;
	}

	public Rotation getRotation() {
		return rotation;
	}

	/**
	 * Plain offset from the minimum corner; Minecraft rotates x and z by orientation.
	 */
	protected BlockPos.MutableBlockPos getWorldPos(int x, int y, int z) {
		return new BlockPos.MutableBlockPos(boundingBox.minX() + x, boundingBox.minY() + y, boundingBox.minZ() + z);
	}

	protected BlockState getBlock(WorldGenLevel level, int x, int y, int z, BoundingBox box) {
		return level.getBlockState(getWorldPos(x, y, z));
	}

	/**
	 * Places nothing, unlike Minecraft.
	 */
	protected void fillColumnDown(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox box) {
	}

	protected void placeBlock(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox box) {
		BlockPos pos = getWorldPos(x, y, z);
		if (box.isInside(pos)) level.setBlock(pos, state, 2);
	}

	/**
	 * Places no chest, always false.
	 */
	protected boolean createChest(WorldGenLevel level, BoundingBox box, RandomSource random, int x, int y, int z,
			ResourceKey<LootTable> lootTable) {
		return false;
	}

	/** Width along X and depth along Z facing north or south; east or west swaps them. */
	protected static BoundingBox makeBoundingBox(int x, int y, int z, Direction facing, int width, int height, int depth) {
		if (facing != null && facing.getAxis() == Direction.Axis.X)
			return new BoundingBox(x, y, z, x + depth - 1, y + height - 1, z + width - 1);
		return new BoundingBox(x, y, z, x + width - 1, y + height - 1, z + depth - 1);
	}

	public static BoundingBox createBoundingBox(Stream<StructurePiece> pieces) {
		Iterator<StructurePiece> it = pieces.iterator();
		BoundingBox out = null;
		while (it.hasNext()) {
			BoundingBox b = it.next().getBoundingBox();
			out = out == null ? new BoundingBox(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()) : out.encapsulate(b);
		}
		if (out == null) throw new IllegalStateException("Unable to calculate boundingbox without pieces");
		return out;
	}
}
