package com.melberel.jjk.world;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.Grade;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.world.PieceBeardifierModifier;

/**
 * Base for a procedural structure piece.
 *
 * <p>All build coordinates are piece-local "model" coordinates: <em>X</em> runs {@code 0..width},
 * <em>Y</em> is elevation <em>above {@link #depth}</em>, and <em>Z</em> runs {@code 0..length}.
 * The piece's orientation (from the facing given to the constructor) maps them into the world,
 * and the bounding box is built from the same facing so it covers the rotated footprint.
 */
public abstract class JPiece extends StructurePiece implements PieceBeardifierModifier {
  /**
   * Model-space direction names: with the identity orientation, FWD is -Z, BACK is +Z, RIGHT is +X
   * and LEFT is -X, and world() maps them through the piece's facing.
   */
  protected static final Direction FWD = Direction.NORTH;
  protected static final Direction BACK = Direction.SOUTH;
  protected static final Direction RIGHT = Direction.EAST;
  protected static final Direction LEFT = Direction.WEST;
  protected static final BlockState AIR = Blocks.AIR.defaultBlockState();

  protected final long seed;
  protected final int width;        // along model +X
  protected final int height;
  protected final int length;       // along model +Z
  protected final int depth;        // blocks sunk below grade

  /**
   * ground is the world Y of the model's Y = 0, before the depth offset, and facing picks the
   * orientation for both the bounding box and the model-to-world mapping.
   */
  protected JPiece(
      StructurePieceType type,
      int x,
      int ground,
      int z,
      Direction facing,
      int width,
      int height,
      int length,
      int depth,
      long seed
  ) {
    // The box starts `depth` blocks below `ground` and reaches `height` blocks above it.
    super(
        type,
        0,
        makeBoundingBox(x, ground - depth, z, facing, width, height + depth, length)
    );
    this.seed = seed;
    this.width = width;
    this.height = height;
    this.length = length;
    this.depth = depth;
    // The orientation is set after the box is built, so getWorldPos maps model coords through this
    // facing from here on.
    this.setOrientation(facing);
  }

  /**
   * Restores a piece from saved NBT; the tag keys must match addAdditionalSaveData.
   */
  protected JPiece(StructurePieceType type, CompoundTag tag) {
    super(type, tag);
    // Missing keys fall back to seed 0, sizes of 1 and depth 0, so a tag without them still loads
    // as a 1x1x1 piece at grade.
    this.seed = tag.getLongOr("Seed", 0L);
    this.width = tag.getIntOr("W", 1);
    this.height = tag.getIntOr("H", 1);
    this.length = tag.getIntOr("L", 1);
    this.depth = tag.getIntOr("D", 0);
  }

  @Override
  protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
    tag.putLong("Seed", this.seed);
    tag.putInt("W", this.width);
    tag.putInt("H", this.height);
    tag.putInt("L", this.length);
    tag.putInt("D", this.depth);
  }

  @Override
  public BoundingBox getBeardifierBox() {
    return this.boundingBox;
  }

  @Override
  public TerrainAdjustment getTerrainAdjustment() {
    return TerrainAdjustment.NONE;
  }

  @Override
  public int getGroundLevelDelta() {
    return 0;
  }

  /**
   * World position of a piece-local (x, y, z) model coord, with Y taken as elevation above
   * {@link #depth}.
   */
  public BlockPos worldPos(int x, int y, int z) {
    // immutable() keeps the returned position stable even if getWorldPos hands back a reused
    // mutable position.
    return this.getWorldPos(x, y + this.depth, z).immutable();
  }

  /**
   * Maps a facing in the piece's local frame into the world facing, through the piece's mirror
   * and rotation.
   */
  protected Direction world(Direction local) {
    // The mirror is applied before the rotation, in that order.
    return this.getRotation().rotate(this.getMirror().mirror(local));
  }

  public int width() {
    return this.width;
  }

  public int length() {
    return this.length;
  }

  /** Stable non-negative per-block noise, deterministic for a given structure seed. */
  protected int hash(int x, int y, int z) {
    long h = this.seed;
    // Each axis is multiplied by its own odd 64-bit constant before the mix, so swapping x and z
    // gives a different hash.
    h ^= (long) x * 0x9E3779B97F4A7C15L;
    h ^= (long) y * 0xC2B2AE3D27D4EB4FL;
    h ^= (long) z * 0x165667B19E3779F9L;
    h ^= h >>> 33;
    h *= 0xFF51AFD7ED558CCDL;
    h ^= h >>> 33;
    // Shifting right by 33 leaves at most 31 bits, so the result always lies in 0..2^31-1 and is
    // safe to use with %.
    return (int) (h >>> 33) & 0x7fffffff;
  }

  /** True ~pct% of the time, stable per position. Use for picks that must not flicker. */
  protected boolean roll(int x, int y, int z, int pct) {
    // A pct of 0 or less is never true, and 100 or more is always true. For example, pct 25 is
    // true where the hash mod 100 falls in 0..24.
    return this.hash(x, y, z) % 100 < pct;
  }

  /** Places a block in "model" coordinates (X along the facing, 0..width), elevated by {@link #depth}. */
  protected void set(WorldGenLevel level, BoundingBox bb, int x, int y, int z, BlockState s) {
    this.placeBlock(level, s, x, y + this.depth, z, bb);
  }

  /**
   * Every placement in this class goes through here, so fences, panes and walls get their
   * connections recomputed as they are set.
   */
  @Override
  protected void placeBlock(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox bb) {
    super.placeBlock(level, state, x, y, z, bb);
    BlockPos pos = this.getWorldPos(x, y, z);
    // The join is skipped outside bb, which matches the out-of-box placements the superclass
    // drops.
    if (bb.isInside(pos)) {
      join(level, pos);
    }
  }

  /**
   * Public and static so other placement code can reconnect a block on its own; any block that is
   * not a cross-collision block or a wall is left alone.
   */
  public static void join(WorldGenLevel level, BlockPos pos) {
    BlockState s = level.getBlockState(pos);
    if (!(s.getBlock() instanceof CrossCollisionBlock) && !(s.getBlock() instanceof WallBlock)) {
      return;
    }
    BlockState joined = Block.updateFromNeighbourShapes(s, level, pos);
    if (joined != s) {
      level.setBlock(pos, joined, Block.UPDATE_CLIENTS);
    }
    // Inside a worldgen region, neighbours in chunks that are not generated yet can't be seen, so
    // the position is also marked for post-processing to fix its shape later.
    if (level instanceof WorldGenRegion) {
      level.getChunk(pos).markPosForPostProcessing(pos);
    }
  }

  /** Places a block in "model" coordinates (X along the facing, 0..width), elevated by {@link #depth}. */
  protected void set(WorldGenLevel level, BoundingBox bb, int x, int y, int z, Block b) {
    this.placeBlock(level, b.defaultBlockState(), x, y + this.depth, z, bb);
  }

  /** Reads the block at model coords, elevated by {@link #depth}. */
  protected BlockState get(WorldGenLevel level, BoundingBox bb, int x, int y, int z) {
    return this.getBlock(level, x, y + this.depth, z, bb);
  }

  /** True if the model-coord position is inside {@code bb}. */
  protected boolean inChunk(BoundingBox bb, int x, int y, int z) {
    return bb.isInside(this.getWorldPos(x, y + this.depth, z));
  }

  /** Inclusive box fill in model coordinates (elevated by {@link #depth}). */
  protected void fill(WorldGenLevel level, BoundingBox bb, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
    // The corners may be given in any order, and both ends are inclusive. For example, x from 2 to
    // 0 still fills x = 0, 1 and 2.
    for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
      for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
        for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
          this.set(level, bb, x, y, z, s);
        }
      }
    }
  }

  protected void fill(WorldGenLevel level, BoundingBox bb, int x0, int y0, int z0, int x1, int y1, int z1, Block b) {
    this.fill(level, bb, x0, y0, z0, x1, y1, z1, b.defaultBlockState());
  }

  /**
   * Fills the column downward from model coord {@code y} (elevated by {@link #depth}) with
   * {@code s}, using {@link StructurePiece#fillColumnDown}.
   */
  protected void foundation(WorldGenLevel level, BoundingBox bb, int x, int y, int z, BlockState s) {
    // The column runs downward from y plus depth, so depth has to be added here just as it is in
    // set.
    this.fillColumnDown(level, s, x, y + this.depth, z, bb);
  }

  protected static BlockState stair(Block b, Direction facing, Half half) {
    return b.defaultBlockState()
        .setValue(BlockStateProperties.HORIZONTAL_FACING, facing)
        .setValue(BlockStateProperties.HALF, half);
  }

  protected static BlockState slab(Block b, SlabType type) {
    return b.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, type);
  }

  protected static BlockState log(Block b, Direction.Axis axis) {
    return b.defaultBlockState().setValue(BlockStateProperties.AXIS, axis);
  }

  protected static BlockState facing(Block b, Direction dir) {
    return b.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, dir);
  }

  public static ResourceKey<LootTable> loot(String path) {
    return ResourceKey.create(Registries.LOOT_TABLE, JJK.id(path));
  }

  /** Places a chest facing {@code front} and seeds it with {@code loot} using a deterministic seed. */
  protected void chest(WorldGenLevel level, BoundingBox bb, int x, int y, int z, Direction front, ResourceKey<LootTable> loot) {
    this.container(level, bb, x, y, z, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, front), loot);
  }

  /** Places any {@link RandomizableContainerBlockEntity}-backed block with a deterministic loot seed. */
  protected void container(WorldGenLevel level, BoundingBox bb, int x, int y, int z, BlockState state, ResourceKey<LootTable> loot) {
    // The bounds check comes first, so a chest outside this chunk's box is neither placed nor
    // seeded.
    BlockPos p = this.getWorldPos(x, y + this.depth, z);
    if (!bb.isInside(p)) {
      return;
    }
    this.placeBlock(level, state, x, y + this.depth, z, bb);
    BlockEntity be = level.getBlockEntity(p);
    if (be instanceof RandomizableContainerBlockEntity c) {
      // The loot seed mixes the position hash with the structure seed, so regenerating the same
      // structure always rolls the same loot in each chest.
      c.setLootTable(loot, this.hash(x, y, z) ^ this.seed);
    }
  }

  /**
   * Spawns a cursed spirit at a model coord with a random yaw. Null if the position is outside
   * {@code bb} or spawning fails.
   */
  protected CursedSpirit curse(WorldGenLevel level, BoundingBox bb, int x, int y, int z, SpiritKind kind, RandomSource random) {
    // This returns null rather than throwing, both when the position is out of bounds and when the
    // entity can't be made.
    BlockPos p = this.getWorldPos(x, y + this.depth, z).immutable();
    if (!bb.isInside(p)) {
      return null;
    }
    // Any runtime failure while spawning is logged and swallowed, so one bad spawn does not abort
    // the structure generation.
    try {
      CursedSpirit cs = ModEntities.spirit(kind).create(level.getLevel(), EntitySpawnReason.STRUCTURE);
      if (cs == null) {
        return null;
      }
      // The entity is centred on the block in X and Z, with a random yaw in 0..360 degrees and no
      // pitch.
      cs.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
      cs.finalizeSpawn(level, level.getCurrentDifficultyAt(p), EntitySpawnReason.STRUCTURE, null);
      // The entity is marked persistent so it stays until the player arrives.
      cs.setPersistenceRequired();
      level.addFreshEntityWithPassengers(cs);
      return cs;
    } catch (RuntimeException e) {
      JJK.LOGGER.warn("Structure curse spawn failed at {}", p, e);
      return null;
    }
  }

  /**
   * Spawns an NPC of {@code kind} at a model coord through {@link DojoRoster}. No-op if the
   * position falls outside {@code bb}.
   */
  protected void npc(WorldGenLevel level, BoundingBox bb, int x, int y, int z, NpcKind kind, RandomSource random) {
    BlockPos p = this.getWorldPos(x, y + this.depth, z).immutable();
    // NPCs are only spawned inside bb, which stops the same NPC being spawned again in each chunk
    // that overlaps the piece.
    if (bb.isInside(p)) {
      DojoRoster.spawn(level, p, kind, random);
    }
  }

  /** Picks a curse kind from the given grades via {@link Curses#pick}. */
  protected static SpiritKind curseOf(RandomSource r, Grade... grades) {
    return Curses.pick(r, grades);
  }
}
