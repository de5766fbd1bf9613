package com.melberel.jjk.world;

import com.melberel.jjk.entity.curse.SpiritKind;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * A grave site: a weathered ring and deepslate pillar on the surface, a stairway down,
 * and a sealed deepslate crypt below holding a loot chest and a
 * {@link SpiritKind#FINGER_BEARER}. The walls are lined with talismans.
 */
public class GravePiece extends JPiece {

  static final ResourceKey<LootTable> LOOT = loot("chests/sealed_grave");

  // Crypt room, in pad-local coordinates.
  private static final int CX = 7, CX0 = 3, CX1 = 11, CZ0 = 9, CZ1 = 16, FLOOR = -7, CEIL = -2;

  public GravePiece(int x, int y, int z, Direction facing, long seed) {
    super(WorldSetup.GRAVE_PIECE.get(), x, y, z, facing,
      SiteKind.GRAVE.width, SiteKind.GRAVE.height, SiteKind.GRAVE.length, SiteKind.GRAVE.depth, seed);
  }

  public GravePiece(CompoundTag tag) {
    super(WorldSetup.GRAVE_PIECE.get(), tag);
  }

  /** World position just above the crypt floor, at the bier. */
  public BlockPos cryptCenter() {
    return worldPos(CX, FLOOR + 1, 12);
  }

  @Override
  public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                          RandomSource unused, BoundingBox bb, ChunkPos chunkPos, BlockPos pivot) {
    // A fresh generator seeded from the stored seed is used instead of the one passed in, so the
    // curse roll is the same in every chunk that draws this piece.
    RandomSource r = RandomSource.create(seed);
    surface(level, bb);
    stairway(level, bb);
    crypt(level, bb);
    // The spirit stands two blocks left of the bier centre on the crypt floor, next to
    // cryptCenter().
    curse(level, bb, CX - 2, FLOOR + 1, 12, SpiritKind.FINGER_BEARER, r);
  }

  private BlockState weathered(int x, int y, int z) {
    // Floor modulo keeps the roll in 0..99 only if hash never returns a negative value. The split
    // is 30% mossy, 20% cracked and 50% plain stone bricks.
    int h = hash(x, y, z) % 100;
    return (h < 30 ? Blocks.MOSSY_STONE_BRICKS : h < 50 ? Blocks.CRACKED_STONE_BRICKS
                                                        : Blocks.STONE_BRICKS).defaultBlockState();
  }

  /** Surface: a cobbled ring, eight weathered posts around it, and a deepslate pillar in the
   *  middle hung with banners and talismans. */
  private void surface(WorldGenLevel level, BoundingBox bb) {
    int cz = 9;
    // Ground ring of mixed cobblestone and gravel.
    for (int x = 0; x < width; x++) for (int z = 0; z < length; z++) {
      double d = Math.sqrt((x - CX) * (x - CX) + (z - cz) * (z - cz));
      if (d > 6.6 || d < 5.4) continue;
      int h = hash(x, 0, z) % 100;
      set(level, bb, x, 0, z, h < 40 ? Blocks.MOSSY_COBBLESTONE : h < 70 ? Blocks.COBBLESTONE : Blocks.GRAVEL);
    }
    // Eight posts of irregular height, capped with a slab or a wall.
    for (int i = 0; i < 8; i++) {
      // The π/8 offset puts the posts between the compass axes, so none lands on the stairwell
      // centreline at CX.
      double a = Math.PI * 2 * i / 8 + Math.PI / 8;
      int x = CX + (int) Math.round(Math.sin(a) * 6), z = cz - (int) Math.round(Math.cos(a) * 6);
      // Posts are 2 or 3 blocks tall, chosen by hash so the same site always gets the same
      // heights.
      int h = 2 + hash(x, 9, z) % 2;
      for (int y = 1; y <= h; y++) set(level, bb, x, y, z, weathered(x, y, z));
      set(level, bb, x, h + 1, z,
        roll(x, 5, z, 50) ? slab(Blocks.MOSSY_STONE_BRICK_SLAB, SlabType.BOTTOM)
                          : Blocks.MOSSY_STONE_BRICK_WALL.defaultBlockState());
    }

    // Central pillar with chiseled ends and a slab cap.
    set(level, bb, CX, 0, cz, Blocks.POLISHED_DEEPSLATE);
    for (int y = 1; y <= 5; y++) set(level, bb, CX, y, cz,
      y == 1 || y == 5 ? Blocks.CHISELED_DEEPSLATE : Blocks.POLISHED_DEEPSLATE);
    set(level, bb, CX, 6, cz, slab(Blocks.POLISHED_DEEPSLATE_SLAB, SlabType.BOTTOM));
    // On each side of the pillar: a white banner, a talisman, and a deepslate base block.
    for (Direction d : new Direction[]{FWD, BACK, LEFT, RIGHT}) {
      int x = CX + d.getStepX(), z = cz + d.getStepZ();
      set(level, bb, x, 4, z, Blocks.WALL_BANNER.white().defaultBlockState().setValue(
        BlockStateProperties.HORIZONTAL_FACING, d));
      // The seal goes on the block beside the pillar at y = 2, two below the banner, on the same
      // side.
      talisman(level, bb, CX, 2, cz, d);   // seals facing outward
      set(level, bb, x, 0, z, Blocks.POLISHED_DEEPSLATE);
    }
    // Unlit white candles before the pillar and a wither rose beside it.
    set(level, bb, CX - 1, 1, cz - 1, Blocks.DYED_CANDLE.white().defaultBlockState()
      .setValue(BlockStateProperties.CANDLES, 2).setValue(BlockStateProperties.LIT, false));
    set(level, bb, CX + 1, 1, cz - 1, Blocks.DYED_CANDLE.white().defaultBlockState()
      .setValue(BlockStateProperties.CANDLES, 1).setValue(BlockStateProperties.LIT, false));
    set(level, bb, CX + 1, 1, cz + 1, Blocks.WITHER_ROSE);
  }

  private void talisman(WorldGenLevel level, BoundingBox bb, int x, int y, int z, Direction face) {
    BlockPos p = worldPos(x + face.getStepX(), y, z + face.getStepZ());
    // Skips positions outside this chunk's box so no block is written into a neighbour chunk. Also
    // skips positions that are not air, so a talisman never replaces a wall block.
    if (!bb.isInside(p) || !level.getBlockState(p).isAir()) return;
    level.setBlock(p, OfudaBlock.onWall(world(face)), 2);
  }

  /** Stairwell from the surface down to the crypt door, walled in stone. */
  private void stairway(WorldGenLevel level, BoundingBox bb) {
    // Lantern posts at the stairwell head.
    for (int s = -1; s <= 1; s += 2) {
      int x = CX + 2 * s;
      fill(level, bb, x, 1, 1, x, 2, 1, Blocks.POLISHED_DEEPSLATE_WALL.defaultBlockState());
      set(level, bb, x, 3, 1, Blocks.SOUL_LANTERN);
    }
    // One step down per block forward, roofed in tiles once the shaft is deep enough.
    for (int z = 1; z <= 8; z++) {
      // Step height drops one block per block forward: z = 1 sits at y = 0, and z = 8 sits at y =
      // -7, which is FLOOR and meets the threshold row at z = 8.
      int step = -(z - 1);
      for (int x = 5; x <= 9; x++) {
        boolean wall = x == 5 || x == 9;
        // Both branches of the bound are 0, so every column runs from y = -8 up to the surface
        // layer at y = 0.
        for (int y = -8; y <= (z <= 2 ? 0 : 0); y++) {
          // Side walls skip z = 1, so the lantern posts at x = 5 and x = 9 stand on open ground.
          // Every wall block below y = 0 is weathered stone.
          if (wall) { if (y > 0 || z < 2) continue;
            set(level, bb, x, y, z, y == 0 ? Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                                           : weathered(x, y, z)); continue; }
          BlockState s;
          if (y < step) s = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
          else if (y == step) s = z == 1 ? Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                                         : stair(Blocks.DEEPSLATE_BRICK_STAIRS, BACK, Half.BOTTOM);
          else if (y > step + 3 && z >= 4) s = Blocks.DEEPSLATE_TILES.defaultBlockState();
          else s = AIR;
          set(level, bb, x, y, z, s);
        }
        // This runs after the column loop so the tiles replace the air that loop set at y = 0,
        // closing the shaft from z = 4 onward while leaving the head open.
        if (!wall && z >= 4) set(level, bb, x, 0, z, Blocks.DEEPSLATE_TILES);
      }
    }
    // Threshold at the foot of the stairs.
    fill(level, bb, 6, FLOOR, 8, 8, FLOOR, 8, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
    // This clears the three-high opening that lines up with the crypt doorway at z = 9, so the
    // stairwell and the room connect.
    fill(level, bb, 6, FLOOR + 1, 8, 8, FLOOR + 3, 8, AIR);
    // Talismans along the stairwell walls: three per side.
    for (int z = 3; z <= 7; z += 2) {
      // Wall talismans sit two blocks above the step at that z, at head height for someone on the
      // stairs. Each is placed only where the target block is still air.
      talisman(level, bb, CX - 2, -(z - 1) + 2, z, RIGHT);
      talisman(level, bb, CX + 2, -(z - 1) + 2, z, LEFT);
    }
  }

  /** The sealed crypt: a deepslate room with a bier, the chest, lanterns and talismans. */
  private void crypt(WorldGenLevel level, BoundingBox bb) {
    for (int x = CX0; x <= CX1; x++) for (int z = CZ0; z <= CZ1; z++) {
      boolean wall = x == CX0 || x == CX1 || z == CZ0 || z == CZ1;
      for (int y = FLOOR; y <= CEIL; y++) {
        BlockState s;
        if (y == FLOOR) s = (x + z) % 2 == 0 ? Blocks.DEEPSLATE_TILES.defaultBlockState()
                                             : Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        else if (y == CEIL) s = roll(x, y, z, 15) ? Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState()
                                                  : Blocks.DEEPSLATE_TILES.defaultBlockState();
        else if (wall) {
          // Chiseled columns at the side-wall corners and at z = 12..13 line up with the bier.
          // Talismans skip those same z rows.
          boolean pillar = (x == CX0 || x == CX1) && (z == CZ0 || z == CZ1 || z == 12 || z == 13);
          s = pillar ? Blocks.CHISELED_DEEPSLATE.defaultBlockState()
                     : roll(x, y, z, 20) ? Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState()
                                         : Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        } else s = AIR;
        set(level, bb, x, y, z, s);
      }
    }
    // Doorway in the front wall, its top corners framed with upside-down stairs.
    fill(level, bb, 6, FLOOR + 1, 9, 8, FLOOR + 3, 9, AIR);
    set(level, bb, 6, FLOOR + 3, 9, stair(Blocks.DEEPSLATE_BRICK_STAIRS, LEFT, Half.TOP));
    set(level, bb, 8, FLOOR + 3, 9, stair(Blocks.DEEPSLATE_BRICK_STAIRS, RIGHT, Half.TOP));
    // The bier: blackstone bricks topped with slabs and a chiseled center.
    int y = FLOOR + 1;
    fill(level, bb, 6, y, 12, 8, y, 14, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
    fill(level, bb, 6, y + 1, 12, 8, y + 1, 14, slab(Blocks.POLISHED_BLACKSTONE_SLAB, SlabType.BOTTOM));
    set(level, bb, CX, y + 1, 13, Blocks.CHISELED_POLISHED_BLACKSTONE);
    // Lit black candles around the bier.
    for (int[] c : new int[][]{{5, 11}, {9, 11}, {5, 15}, {9, 15}})
      set(level, bb, c[0], y, c[1], Blocks.DYED_CANDLE.black().defaultBlockState()
        .setValue(BlockStateProperties.CANDLES, 3).setValue(BlockStateProperties.LIT, true));
    // The chest sits at z = 15, behind the bier, just inside the back wall at CZ1 = 16.
    chest(level, bb, CX, y, 15, BACK, LOOT);
    // Chains hang from the ceiling, each bearing a soul lantern.
    for (int[] c : new int[][]{{5, 11}, {9, 11}, {5, 14}, {9, 14}}) {
      set(level, bb, c[0], CEIL - 1, c[1], Blocks.IRON_CHAIN.defaultBlockState());
      set(level, bb, c[0], CEIL - 2, c[1],
        Blocks.SOUL_LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
    }
    // Talismans along the side walls, with a second row here and there.
    for (int z = CZ0 + 1; z < CZ1; z++) {
      // These rows hold the chiseled pillars, so they get no talismans.
      if (z == 12 || z == 13) continue;
      talisman(level, bb, CX0, -5, z, RIGHT);
      talisman(level, bb, CX1, -5, z, LEFT);
      if (roll(z, 3, 1, 50)) talisman(level, bb, CX0, -4, z, RIGHT);
      if (roll(z, 3, 2, 50)) talisman(level, bb, CX1, -4, z, LEFT);
    }
    // Cobwebs in the corners, and a skull and bone block by the back wall.
    set(level, bb, CX0 + 1, CEIL - 1, CZ0 + 1, Blocks.COBWEB);
    set(level, bb, CX1 - 1, CEIL - 1, CZ1 - 1, Blocks.COBWEB);
    set(level, bb, CX1 - 1, FLOOR + 1, CZ0 + 1, Blocks.COBWEB);
    set(level, bb, CX0 + 1, FLOOR + 1, CZ1 - 1,
      Blocks.SKELETON_SKULL.defaultBlockState().setValue(BlockStateProperties.ROTATION_16, 3));
    set(level, bb, CX0 + 2, FLOOR + 1, CZ1 - 1, Blocks.BONE_BLOCK.defaultBlockState());
  }
}
