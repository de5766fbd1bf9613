/*
 * Builds a walled academy compound as one structure piece. postProcess lays and clears the ground,
 * raises the perimeter wall, draws each building, and places NPCs last. Every helper writes
 * through the inherited set, fill, door and chest calls at fixed offsets inside the piece, limited
 * to the BoundingBox given. Where cells overlap, a later write replaces an earlier one, so the
 * call order in postProcess is part of the layout. Variation comes only from position hashes and
 * from RandomSources seeded with the piece's stored seed, never from the random handed to
 * postProcess, so the same seed gives the same buildings and roster whichever chunk is being
 * filled.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.entity.npc.NpcKind;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

public class JujutsuHighPiece extends ClanEstatePiece {
   /**
    * Loot table keys for the storehouse's two chests and for the dorm room chests.
    */
   static final ResourceKey<LootTable> STOREHOUSE = loot("chests/jujutsu_high_storehouse");
   static final ResourceKey<LootTable> DORM = loot("chests/jujutsu_high_dorm");
   /**
    * roster draws from TOKYO with nextInt(length - 1), so the final entry, GOJO, is never picked
    * that way and only appears through roster's separate 1-in-8 roll. Moving GOJO from last place
    * would change that rule.
    */
   public static final NpcKind[] TOKYO = new NpcKind[]{NpcKind.YUJI, NpcKind.MEGUMI, NpcKind.NOBARA, NpcKind.MAKI, NpcKind.PANDA, NpcKind.INUMAKI, NpcKind.YUTA, NpcKind.GOJO};
   public static final NpcKind[] KYOTO = new NpcKind[]{NpcKind.TODO, NpcKind.MIWA, NpcKind.MECHAMARU, NpcKind.NORITOSHI, NpcKind.UTAHIME};
   /**
    * Shared palette for the timber-framed buildings, handed to timberWalls, irimoya and hipRoof:
    * plaster infill, dark oak posts and deepslate tile roofing.
    */
   private static final BlockState PLASTER = Blocks.CALCITE.defaultBlockState();
   private static final BlockState POST = Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState();
   private static final Block TILE_STAIRS = Blocks.DEEPSLATE_TILE_STAIRS;
   private static final Block TILE_SLAB = Blocks.DEEPSLATE_TILE_SLAB;
   private static final BlockState RIDGE = Blocks.DEEPSLATE_TILES.defaultBlockState();
   private static final int WZ0 = 8;
   private static final int WZ1 = 79;
   private static final int HX0 = 12;
   private static final int HX1 = 51;
   private static final int HZ0 = 46;
   private static final int HZ1 = 60;

   /**
    * Creates a new piece at the given origin and facing. The seed is kept by the parent and later
    * drives both the roster and NPC rotation.
    */
   public JujutsuHighPiece(int x, int y, int z, Direction facing, long seed) {
      super((StructurePieceType)WorldSetup.JUJUTSU_HIGH_PIECE.get(), x, y, z, facing, SiteKind.JUJUTSU_HIGH, seed);
   }

   /**
    * Rebuilds the piece from saved NBT, as Minecraft does when structure pieces are reloaded.
    * people() reads this.seed, so NPC choice after a reload rests on the seed the parent
    * constructor restores.
    */
   public JujutsuHighPiece(CompoundTag tag) {
      super((StructurePieceType)WorldSetup.JUJUTSU_HIGH_PIECE.get(), tag);
   }

   /**
    * Returns the position for offset (32, 1, 30), the same position people() passes to present().
    */
   public BlockPos courtyard() {
      return this.worldPos(32, 1, 30);
   }

   /**
    * grounds must run first because it sets air from y 1 to 12 over the whole piece and would wipe
    * anything drawn before it. The wall comes before the gate so the gate's blocks win where they
    * overlap. people runs after every building is in place.
    */
   @Override
   public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource unused, BoundingBox bb, ChunkPos chunkPos, BlockPos pivot) {
      this.grounds(level, bb);
      // The 27 and 36 passed here are the same x bounds that gate() builds between.
      this.tsuijibei(level, bb, 0, 8, this.width - 1, 79, 27, 36, false, s(Blocks.STONE_BRICKS), PLASTER, POST, Blocks.STRIPPED_DARK_OAK_LOG, 4);
      this.gate(level, bb);
      this.courtyard(level, bb);
      this.mainHall(level, bb);
      this.dorm(level, bb);
      this.trainingGround(level, bb);
      this.pagoda(level, bb, 53, 46);
      this.bellTower(level, bb, 3, 48);
      this.storehouse(level, bb, 20, 66);
      this.tengenShrine(level, bb, 38, 66);
      this.people(level, bb);
   }

   /**
    * Resets every column of the piece with a surface block at y 0, dirt at y -1 and air from y 1
    * to 12. It then paves the entrance approach and adds lanterns and pines along it.
    */
   private void grounds(WorldGenLevel level, BoundingBox bb) {
      for(int x = 0; x < this.width; ++x) {
         for(int z = 0; z < this.length; ++z) {
            // A coordinate hash fixes the surface mix per position: h below 70 gives grass, 70 to
            // 84 gives moss, and higher gives coarse dirt. For example, h 72 gives moss.
            int h = hash(x, 0, z) % 100;
            // The first 8 rows in z form the approach: stone bricks between x 26 and 37 and grass
            // on either side, whatever the hash says.
            BlockState g = z < 8 ? (x >= 26 && x <= 37 ? s(Blocks.STONE_BRICKS) : s(Blocks.GRASS_BLOCK)) : (h < 70 ? s(Blocks.GRASS_BLOCK) : (h < 85 ? s(Blocks.MOSS_BLOCK) : s(Blocks.COARSE_DIRT)));
            set(level, bb, x, 0, z, g);
            set(level, bb, x, -1, z, Blocks.DIRT);
            // Nothing above y 12 is cleared, so only this band is guaranteed empty for the
            // buildings that follow.
            for(int y = 1; y <= 12; ++y) {
               set(level, bb, x, y, z, AIR);
            }
         }
      }

      // Overwrites the middle of the approach, x 28 to 35, with alternating rows: even z gets
      // stone bricks and odd z polished andesite, so z 0 is brick and z 1 is andesite.
      for(int z = 0; z < 8; ++z) {
         for(int x = 28; x <= 35; ++x) {
            this.set(level, bb, x, 0, z, z % 2 == 0 ? this.s(Blocks.STONE_BRICKS) : this.s(Blocks.POLISHED_ANDESITE));
         }
      }

      // Lanterns flank the approach in pairs at z 1 and z 5. The boolean argument is true only for
      // the pair at z 1.
      for(int z : new int[]{1, 5}) {
         this.stoneLantern(level, bb, 26, 1, z, z == 1, Blocks.LANTERN);
         this.stoneLantern(level, bb, 37, 1, z, z == 1, Blocks.LANTERN);
      }

      // Each pair is an (x, z) for a pine in the front strip. All sit at z 1 to 4 and outside the
      // paved band from x 26 to 37.
      for(int[] t : new int[][]{{2, 3}, {8, 1}, {15, 4}, {21, 2}, {44, 3}, {50, 1}, {57, 4}, {61, 2}}) {
         this.pine(level, bb, t[0], t[1]);
      }

   }

   /**
    * Builds the gate over z 6 to 10 between x 27 and 36. It has a stone floor, posts, a plank
    * layer, an upper storey, a two-part roof, a front plaque and two corner stacks.
    */
   private void gate(WorldGenLevel level, BoundingBox bb) {
      int x0 = 27;
      int x1 = 36;
      int z0 = 6;
      int z1 = 10;

      for(int x = x0; x <= x1; ++x) {
         for(int z = z0; z <= z1; ++z) {
            this.set(level, bb, x, 0, z, this.s(Blocks.POLISHED_ANDESITE));
            // Posts stand where x is 27, 30, 33 or 36 and z is 6 or 10, giving eight posts. Every
            // other cell gets planks at y 5 and air elsewhere up to y 9.
            boolean post = (x == x0 || x == x1 || x == 30 || x == 33) && (z == z0 || z == z1);

            for(int y = 1; y <= 9; ++y) {
               this.set(level, bb, x, y, z, post ? POST : (y == 5 ? this.s(Blocks.DARK_OAK_PLANKS) : AIR));
            }
         }
      }

      // The upper storey has fence rails along the front and back edges at y 6. A wall at z 8 runs
      // from y 6 to 8, with a post wherever (x + y) is divisible by 3, for example at x 30, y 6.
      for(int x = x0; x <= x1; ++x) {
         this.set(level, bb, x, 6, z0, this.s(Blocks.DARK_OAK_FENCE));
         this.set(level, bb, x, 6, z1, this.s(Blocks.DARK_OAK_FENCE));

         for(int y = 6; y <= 8; ++y) {
            this.set(level, bb, x, y, 8, (x + y) % 3 == 0 ? POST : PLASTER);
         }
      }

      // Both roofs take the footprint grown by one block on each side. hipRoof sits at y 5 over
      // the plank layer, and irimoya caps the upper storey at y 10.
      hipRoof(level, bb, x0 - 1, z0 - 1, x1 + 1, z1 + 1, 5, TILE_STAIRS, TILE_SLAB, RIDGE, true, 1);
      irimoya(level, bb, x0 - 1, z0 - 1, x1 + 1, z1 + 1, 10, 1, TILE_STAIRS, TILE_SLAB, RIDGE, PLASTER, POST, true);

      // Gold at x 31 and 32 and black concrete at x 30 and 33 form a plaque at y 4. Columns 30 and
      // 33 are post columns at z 6, so the concrete replaces one post block in each.
      for(int x : new int[]{31, 32}) {
         this.set(level, bb, x, 4, z0, this.s(Blocks.GOLD_BLOCK));
      }

      this.set(level, bb, 30, 4, z0, ((Block)Blocks.CONCRETE.black()).defaultBlockState());
      this.set(level, bb, 33, 4, z0, ((Block)Blocks.CONCRETE.black()).defaultBlockState());

      // Solid plank columns at x 28 and 35 under the z 8 wall, from y 1 to 4.
      for(int y = 1; y <= 4; ++y) {
         this.set(level, bb, 28, y, 8, this.s(Blocks.DARK_OAK_PLANKS));
         this.set(level, bb, 35, y, 8, this.s(Blocks.DARK_OAK_PLANKS));
      }

      // Three-block stacks at the front corners of the passage, x 28 and 35, placed after the
      // posts pass.
      for(int x : new int[]{28, 35}) {
         this.set(level, bb, x, 1, z0, this.s(Blocks.CHISELED_STONE_BRICKS));
         this.set(level, bb, x, 2, z0, this.s(Blocks.ANDESITE_WALL));
         this.set(level, bb, x, 3, z0, this.s(Blocks.CHISELED_TUFF));
      }

   }

   /**
    * Lays a dry rock garden at x 15 to 26, a checkered path from the gate to the hall steps,
    * paired lanterns, a cherry tree, and a water basin with bamboo.
    */
   private void courtyard(WorldGenLevel level, BoundingBox bb) {
      int[][] rocks = new int[][]{{20, 20, 2}, {22, 33, 1}};
      this.karesansui(level, bb, 15, 12, 26, 40, rocks, this.s(Blocks.POLISHED_ANDESITE));

      // The path covers z 9 to 44 and x 29 to 34. The edge columns 29 and 34 are plain andesite,
      // and the inner four alternate by (x + z) parity: (30, 10) is smooth stone and (31, 10) is
      // polished andesite.
      for(int z = 9; z < 45; ++z) {
         for(int x = 29; x <= 34; ++x) {
            this.set(level, bb, x, 0, z, (x != 29 && x != 34) ? ((x + z) % 2 == 0 ? this.s(Blocks.SMOOTH_STONE) : this.s(Blocks.POLISHED_ANDESITE)) : this.s(Blocks.ANDESITE));
         }
      }

      // Lanterns stand at z 16, 24, 32 and 40 on both sides. z % 16 == 0 holds only at 16 and 32,
      // so the flag alternates along each side and is opposite across the path.
      for(int z = 16; z <= 40; z += 8) {
         this.stoneLantern(level, bb, 27, 1, z, z % 16 == 0, Blocks.LANTERN);
         this.stoneLantern(level, bb, 36, 1, z, z % 16 != 0, Blocks.LANTERN);
      }

      this.roundTree(level, bb, 22, 26, Blocks.CHERRY_LOG, Blocks.CHERRY_LEAVES, Blocks.CHERRY_LEAVES, 6, 4.2);
      this.set(level, bb, 37, 0, 42, this.s(Blocks.STONE_BRICKS));
      // LEVEL_CAULDRON 3 is the cauldron's highest level, so the basin is full.
      this.set(level, bb, 37, 1, 42, (BlockState)this.s(Blocks.WATER_CAULDRON).setValue(BlockStateProperties.LEVEL_CAULDRON, Integer.valueOf(3)));
      this.set(level, bb, 38, 1, 42, this.s(Blocks.BAMBOO));

      // A row of stairs at z 45 climbs from the courtyard onto the hall floor, which starts at z
      // 46 and y 1.
      for(int x = 29; x <= 34; ++x) {
         this.set(level, bb, x, 1, 45, this.step(Blocks.STONE_BRICK_STAIRS, FWD));
      }

   }

   /**
    * Builds a two-floor hall at x 12 to 51 and z 46 to 60, with floors at y 1 and 6. It has
    * classrooms below, a staff room and an office above, a front corridor, an entrance at x 31 and
    * 32, and an internal stair.
    */
   private void mainHall(WorldGenLevel level, BoundingBox bb) {
      int y0 = 1;
      int y1 = 6;

      for(int x = 12; x <= 51; ++x) {
         for(int z = 46; z <= 60; ++z) {
            this.set(level, bb, x, 0, z, this.s(Blocks.STONE_BRICKS));
            this.set(level, bb, x, y0, z, this.s(Blocks.SPRUCE_PLANKS));
            this.set(level, bb, x, y1, z, this.s(Blocks.SPRUCE_PLANKS));
         }
      }

      // Two timberWalls passes frame the lower storey (y 2 to 5) and the upper storey (y 7 to 10).
      // The 4 matches the window loop below, which skips every fourth column from x 12.
      timberWalls(level, bb, 12, 46, 51, 60, y0 + 1, y1 - 1, 4, PLASTER, POST);
      timberWalls(level, bb, 12, 46, 51, 60, y1 + 1, y1 + 4, 4, PLASTER, POST);

      // Glass goes into the front and back walls except where (x - 12) is a multiple of 4, for
      // example x 16, 20 or 24, so those columns keep what timberWalls drew. Lower windows are one
      // block high at y 3; upper ones are two blocks high at y 8 and 9.
      for(int x = 13; x < 51; ++x) {
         if ((x - 12) % 4 != 0) {
            for(int z : new int[]{46, 60}) {
               this.set(level, bb, x, y0 + 2, z, this.s(Blocks.GLASS_PANE));
               this.set(level, bb, x, y1 + 2, z, this.s(Blocks.GLASS_PANE));
               this.set(level, bb, x, y1 + 3, z, this.s(Blocks.GLASS_PANE));
            }
         }
      }

      // Cut after the glazing so that the entrance opening at x 31 and 32, y 2 to 4, ends up open.
      for(int x = 31; x <= 32; ++x) {
         this.set(level, bb, x, y0 + 1, 46, AIR);
         this.set(level, bb, x, y0 + 2, 46, AIR);
         this.set(level, bb, x, y0 + 3, 46, AIR);
      }

      // A slab row at y 5, one block in front of the facade at z 45, makes a low eave over the
      // steps.
      for(int x = 12; x <= 51; ++x) {
         this.set(level, bb, x, y1 - 1, 45, top(TILE_SLAB));
      }

      irimoya(level, bb, 11, 45, 52, 61, y1 + 5, 2, TILE_STAIRS, TILE_SLAB, RIDGE, PLASTER, POST, true);
      // cz is the corridor partition. A plaster wall at z 49 leaves a corridor at z 47 and 48,
      // open at x 31 and 32 in line with the entrance.
      int cz = 49;

      for(int x = 13; x < 51; ++x) {
         for(int y = y0 + 1; y < y1; ++y) {
            this.set(level, bb, x, y, cz, (x == 31 || x == 32) ? AIR : PLASTER);
         }
      }

      // The wall at x 31 behind the partition splits the lower storey into the two classrooms.
      for(int z = cz + 1; z < 60; ++z) {
         for(int y = y0 + 1; y < y1; ++y) {
            this.set(level, bb, 31, y, z, PLASTER);
         }
      }

      // One door per classroom through the partition, at x 21 and 41.
      this.door(level, bb, 21, y0 + 1, cz, Blocks.SPRUCE_DOOR, BACK, false);
      this.door(level, bb, 41, y0 + 1, cz, Blocks.SPRUCE_DOOR, BACK, false);
      this.classroom(level, bb, 13, 30, cz + 1, 59, y0);
      this.classroom(level, bb, 33, 47, cz + 1, 59, y0);

      // Stair flight at x 49 and 50, rising one block per step from (y 2, z 58) to (y 5, z 55).
      // The y 6 floor above each step is cleared to open the stairwell.
      for(int i = 0; i < 4; ++i) {
         this.set(level, bb, 49, y0 + 1 + i, 58 - i, this.step(Blocks.SPRUCE_STAIRS, FWD));
         this.set(level, bb, 50, y0 + 1 + i, 58 - i, this.step(Blocks.SPRUCE_STAIRS, FWD));
         this.set(level, bb, 49, y1, 58 - i, AIR);
         this.set(level, bb, 50, y1, 58 - i, AIR);
      }

      // Counter at z 47: slabs at x 28 to 30 and full planks at x 33 to 35, on either side of the
      // entrance gap.
      for(int x = 28; x <= 30; ++x) {
         this.set(level, bb, x, y0 + 1, 47, top(Blocks.SPRUCE_SLAB));
      }

      for(int x = 33; x <= 35; ++x) {
         this.set(level, bb, x, y0 + 1, 47, this.s(Blocks.SPRUCE_PLANKS));
      }

      // Corridor lanterns hang at y 5, under the upper floor, at x 14, 20, 26, 32, 38 and 44.
      for(int x = 14; x < 49; x += 6) {
         this.set(level, bb, x, y1 - 1, 47, hanging(Blocks.LANTERN));
      }

      // Upstairs dividing wall at x 31 from z 47 to 59. The door at z 48 is placed after the wall,
      // so it replaces one section.
      for(int z = 47; z < 60; ++z) {
         for(int y = y1 + 1; y <= y1 + 3; ++y) {
            this.set(level, bb, 31, y, z, PLASTER);
         }
      }

      this.door(level, bb, 31, y1 + 1, 48, Blocks.SPRUCE_DOOR, RIGHT, false);
      // Both rooms receive the upper floor height y1, so their furniture starts at y 7. The staff
      // room takes x 13 to 30 and the office x 32 to 48.
      this.staffRoom(level, bb, 13, 30, y1);
      this.yagaOffice(level, bb, 32, 48, y1);
   }

   /**
    * Furnishes one classroom bounded by x0, x1, z0 and z1 at floor height fy. It adds a blackboard
    * on the x0 wall, a teacher's desk, rows of slab desks with stair seats, and a lantern.
    */
   private void classroom(WorldGenLevel level, BoundingBox bb, int x0, int x1, int z0, int z1, int fy) {
      // The board spans z0 + 1 to z1 - 1 and is two blocks high, at fy + 2 and fy + 3.
      for(int z = z0 + 1; z < z1; ++z) {
         this.set(level, bb, x0, fy + 2, z, ((Block)Blocks.CONCRETE.black()).defaultBlockState());
         this.set(level, bb, x0, fy + 3, z, ((Block)Blocks.CONCRETE.black()).defaultBlockState());
      }

      // Teacher's desk at the middle z by integer division: for z 50 and 59 that is z 54. A potted
      // bamboo sits on top.
      this.set(level, bb, x0 + 2, fy + 1, (z0 + z1) / 2, this.s(Blocks.SPRUCE_PLANKS));
      this.set(level, bb, x0 + 2, fy + 2, (z0 + z1) / 2, Blocks.POTTED_BAMBOO);

      // Desk columns start five blocks from the board and step by 3 while x < x1 - 1; rows step by
      // 2 from z0 + 1. For x 13 to 30 and z 50 to 59 this gives x 18, 21, 24 and 27 and rows 51,
      // 53, 55 and 57, so 16 desks, each a slab at x with a seat at x + 1.
      for(int x = x0 + 5; x < x1 - 1; x += 3) {
         for(int z = z0 + 1; z < z1; z += 2) {
            this.set(level, bb, x, fy + 1, z, top(Blocks.SPRUCE_SLAB));
            this.set(level, bb, x + 1, fy + 1, z, this.step(Blocks.SPRUCE_STAIRS, LEFT));
         }
      }

      this.set(level, bb, (x0 + x1) / 2, fy + 4, (z0 + z1) / 2, hanging(Blocks.LANTERN));
   }

   /**
    * Upstairs room with two-slab desks and a chair at z 52, bookshelves at the x0 end of the back
    * wall, a cauldron and a lantern.
    */
   private void staffRoom(WorldGenLevel level, BoundingBox bb, int x0, int x1, int fy) {
      // With x0 13 and x1 30, x runs 15, 19, 23 and 27. Each desk covers x and x + 1 at z 51.
      for(int x = x0 + 2; x < x1 - 1; x += 4) {
         this.set(level, bb, x, fy + 1, 51, top(Blocks.DARK_OAK_SLAB));
         this.set(level, bb, x + 1, fy + 1, 51, top(Blocks.DARK_OAK_SLAB));
         this.set(level, bb, x, fy + 1, 52, this.step(Blocks.DARK_OAK_STAIRS, FWD));
      }

      for(int x = x0; x <= x0 + 3; ++x) {
         this.set(level, bb, x, fy + 1, 59, this.s(Blocks.BOOKSHELF));
      }

      // LEVEL_CAULDRON 2 leaves the cauldron partly filled.
      this.set(level, bb, x1 - 1, fy + 1, 59, (BlockState)this.s(Blocks.WATER_CAULDRON).setValue(BlockStateProperties.LEVEL_CAULDRON, Integer.valueOf(2)));
      this.set(level, bb, (x0 + x1) / 2, fy + 3, 53, hanging(Blocks.LANTERN));
   }

   /**
    * Upstairs office with a desk near the x1 end, shelves along z 47 and 59 with wool on top, a
    * loom and a red carpet.
    */
   private void yagaOffice(WorldGenLevel level, BoundingBox bb, int x0, int x1, int fy) {
      int cz = 53;
      this.set(level, bb, x1 - 2, fy + 1, cz, this.s(Blocks.DARK_OAK_PLANKS));
      this.set(level, bb, x1 - 2, fy + 1, cz + 1, this.s(Blocks.DARK_OAK_PLANKS));
      this.set(level, bb, x1 - 1, fy + 1, cz, this.step(Blocks.DARK_OAK_STAIRS, LEFT));
      this.set(level, bb, x1 - 2, fy + 2, cz + 1, this.candles(Blocks.CANDLE, 2, false));
      Block[] wool = new Block[]{(Block)Blocks.WOOL.brown(), (Block)Blocks.WOOL.pink(), (Block)Blocks.WOOL.lightGray(), (Block)Blocks.WOOL.yellow(), (Block)Blocks.WOOL.white()};

      // x stops before x1 - 3, so with x0 32 and x1 48 the shelves cover x 33 to 44 and leave the
      // desk corner clear.
      for(int x = x0 + 1; x < x1 - 3; ++x) {
         for(int z : new int[]{47, 59}) {
            this.set(level, bb, x, fy + 1, z, top(Blocks.DARK_OAK_SLAB));
            // Only even x get a wool block, with its colour chosen by hash(x, fy, z) % 5, so the
            // pattern is fixed per position. Each is capped with a white wool slab.
            if (x % 2 == 0) {
               Block w = wool[hash(x, fy, z) % wool.length];
               this.set(level, bb, x, fy + 2, z, this.s(w));
               this.set(level, bb, x, fy + 3, z, bottom((Block)Blocks.WOOL_SLAB.pick(DyeColor.WHITE)));
            }
         }
      }

      this.set(level, bb, x0 + 3, fy + 1, cz, (BlockState)this.s(Blocks.LOOM).setValue(BlockStateProperties.HORIZONTAL_FACING, RIGHT));
      this.set(level, bb, x0 + 3, fy + 1, cz + 1, ((Block)Blocks.CARPET.red()).defaultBlockState());
      this.set(level, bb, (x0 + x1) / 2, fy + 3, cz, hanging(Blocks.LANTERN));
   }

   /**
    * Builds the dorm at x 3 to 12 and z 14 to 40, with floors at y 1 and 5. The corridor runs
    * along x 10 and 11, with five rooms per floor between x 4 and 8, an entrance door and a stair.
    */
   private void dorm(WorldGenLevel level, BoundingBox bb) {
      int x0 = 3;
      int x1 = 12;
      int z0 = 14;
      int z1 = 40;
      int y0 = 1;
      int y1 = 5;

      for(int x = x0; x <= x1; ++x) {
         for(int z = z0; z <= z1; ++z) {
            this.set(level, bb, x, 0, z, this.s(Blocks.STONE_BRICKS));
            this.set(level, bb, x, y0, z, this.s(Blocks.SPRUCE_PLANKS));
            this.set(level, bb, x, y1, z, this.s(Blocks.SPRUCE_PLANKS));
         }
      }

      timberWalls(level, bb, x0, z0, x1, z1, y0 + 1, y1 - 1, 3, PLASTER, POST);
      timberWalls(level, bb, x0, z0, x1, z1, y1 + 1, y1 + 3, 3, PLASTER, POST);
      irimoya(level, bb, x0 - 1, z0 - 1, x1 + 1, z1 + 1, y1 + 4, 1, TILE_STAIRS, TILE_SLAB, RIDGE, PLASTER, POST, true);
      int room = 0;

      // Both floors repeat one layout. room keeps counting across them, so which rooms get chests
      // depends on y 1 being built before y 5.
      for(int fy : new int[]{y0, y1}) {
         for(int z = z0 + 1; z < z1; ++z) {
            for(int y = fy + 1; y <= fy + 3; ++y) {
               this.set(level, bb, x1 - 3, y, z, PLASTER);
            }
         }

         // Rooms start at z 15 and step by 5 while rz + 3 < 40, giving rz 15, 20, 25, 30 and 35.
         // Each has a wall at rz + 4, a corridor door and outer window at rz + 2, two white
         // carpets, a lantern on a slab and possibly a chest.
         for(int rz = z0 + 1; rz + 3 < z1; rz += 5) {
            for(int y = fy + 1; y <= fy + 3; ++y) {
               for(int x = x0 + 1; x < x1 - 3; ++x) {
                  this.set(level, bb, x, y, rz + 4, PLASTER);
               }
            }

            this.door(level, bb, x1 - 3, fy + 1, rz + 2, Blocks.SPRUCE_DOOR, RIGHT, false);
            this.set(level, bb, x0, fy + 2, rz + 2, this.s(Blocks.GLASS_PANE));
            this.set(level, bb, x0 + 1, fy + 1, rz + 1, ((Block)Blocks.CARPET.white()).defaultBlockState());
            this.set(level, bb, x0 + 2, fy + 1, rz + 1, ((Block)Blocks.CARPET.white()).defaultBlockState());
            this.set(level, bb, x0 + 1, fy + 1, rz + 3, top(Blocks.SPRUCE_SLAB));
            this.set(level, bb, x0 + 1, fy + 2, rz + 3, Blocks.LANTERN.defaultBlockState());
            // room runs from 0 to 9 over both floors, and room % 3 == 1 holds for 1, 4 and 7. That
            // puts chests in the second and fifth lower rooms and the third upper room.
            if (room++ % 3 == 1) {
               this.chest(level, bb, x1 - 4, fy + 1, rz + 3, LEFT, DORM);
            }
         }
      }

      // Entrance through the outer x 12 wall at z 16.
      this.door(level, bb, x1, y0 + 1, z0 + 2, Blocks.SPRUCE_DOOR, LEFT, false);

      // Flight along x 11 starting at z 38 and y 2 and climbing toward the upper floor, whose y 5
      // cells are cleared along it.
      for(int i = 0; i < 4; ++i) {
         this.set(level, bb, x1 - 1, y0 + 1 + i, z1 - 2 - i, this.step(Blocks.SPRUCE_STAIRS, FWD));
         this.set(level, bb, x1 - 1, y1, z1 - 2 - i, AIR);
      }

   }

   /**
    * Open yard at x 40 to 59 and z 12 to 38, with a mixed dirt surface, four two-high fence posts,
    * three straw dummies at x 57 and a bamboo rack at x 42.
    */
   private void trainingGround(WorldGenLevel level, BoundingBox bb) {
      int x0 = 40;
      int x1 = 59;
      int z0 = 12;
      int z1 = 38;

      for(int x = x0; x <= x1; ++x) {
         for(int z = z0; z <= z1; ++z) {
            // Passes y 4 to hash where grounds passes 0, so the input differs at the same cells.
            // Below 55 gives packed mud, 55 to 84 coarse dirt, and higher gives dirt path.
            int h = hash(x, 4, z) % 100;
            this.set(level, bb, x, 0, z, h < 55 ? this.s(Blocks.PACKED_MUD) : (h < 85 ? this.s(Blocks.COARSE_DIRT) : this.s(Blocks.DIRT_PATH)));
         }
      }

      for(int[] p : new int[][]{{44, 16}, {55, 16}, {44, 26}, {55, 26}}) {
         this.set(level, bb, p[0], 1, p[1], this.s(Blocks.SPRUCE_FENCE));
         this.set(level, bb, p[0], 2, p[1], this.s(Blocks.SPRUCE_FENCE));
      }

      // Dummies at z 30, 33 and 36, each a log, then hay, then a carved pumpkin facing LEFT.
      for(int z = 30; z <= 36; z += 3) {
         this.set(level, bb, 57, 1, z, log(Blocks.OAK_LOG, Direction.Axis.Y));
         this.set(level, bb, 57, 2, z, this.s(Blocks.HAY_BLOCK));
         this.set(level, bb, 57, 3, z, (BlockState)this.s(Blocks.CARVED_PUMPKIN).setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT));
      }

      for(int z = 30; z <= 34; ++z) {
         this.set(level, bb, 42, 1, z, this.s(Blocks.BAMBOO));
      }

      this.set(level, bb, 42, 2, 30, top(Blocks.SPRUCE_SLAB));
      this.set(level, bb, 42, 2, 34, top(Blocks.SPRUCE_SLAB));
   }

   /**
    * Five-storey pagoda on a 9 by 9 stone base at x0, z0. Each storey is three blocks of wall plus
    * a roof and floor layer, four blocks in all.
    */
   private void pagoda(WorldGenLevel level, BoundingBox bb, int x0, int z0) {
      int s = 9;

      for(int x = x0; x < x0 + s; ++x) {
         for(int z = z0; z < z0 + s; ++z) {
            this.set(level, bb, x, 0, z, this.s(Blocks.STONE_BRICKS));
         }
      }

      int y = 1;

      for(int storey = 0; storey < 5; ++storey) {
         // The inset grows every second storey. Storeys 0 and 1 are inset 1 (7 wide), storeys 2
         // and 3 are inset 2 (5 wide), and storey 4 is inset 3 (3 wide).
         int in = 1 + storey / 2;
         int ax0 = x0 + in;
         int ax1 = x0 + s - 1 - in;
         int az0 = z0 + in;
         int az1 = z0 + s - 1 - in;

         for(int x = ax0; x <= ax1; ++x) {
            for(int z = az0; z <= az1; ++z) {
               boolean edge = x == ax0 || x == ax1 || z == az0 || z == az1;
               boolean corner = (x == ax0 || x == ax1) && (z == az0 || z == az1);

               for(int yy = y; yy < y + 3; ++yy) {
                  // Interior cells are air. Edge cells are corner posts, or a trapdoor at each
                  // wall's middle one block above the storey base, or red concrete.
                  BlockState st = !edge ? AIR : (corner ? POST : (yy == y + 1 && (x == (ax0 + ax1) / 2 || z == (az0 + az1) / 2) ? this.s(Blocks.DARK_OAK_TRAPDOOR) : ((Block)Blocks.CONCRETE.red()).defaultBlockState()));
                  // leave a doorway in the front wall of the ground storey
                  if (storey > 0 || z != az0 || x != (ax0 + ax1) / 2 || yy >= y + 2) {
                     this.set(level, bb, x, yy, z, st);
                  }
               }
            }
         }

         // The roof reaches one block past the walls. The plank loop after it overwrites the cells
         // within the walls at y + 3, forming the next storey's floor.
         hipRoof(level, bb, ax0 - 1, az0 - 1, ax1 + 1, az1 + 1, y + 3, TILE_STAIRS, TILE_SLAB, RIDGE, true, 1);

         for(int x = ax0; x <= ax1; ++x) {
            for(int z = az0; z <= az1; ++z) {
               this.set(level, bb, x, y + 3, z, this.s(Blocks.DARK_OAK_PLANKS));
            }
         }

         // y goes 1, 5, 9, 13 and 17, and ends at 21, where the finial starts.
         y += 4;
      }

      // cx and cz are the base centre; with x0 53 and z0 46 that is (57, 50).
      int cx = x0 + s / 2;
      int cz = z0 + s / 2;
      this.set(level, bb, cx, y, cz, RIDGE);

      // Chain at odd k and waxed exposed copper at even k fill y 22 to 27, with a lightning rod at
      // y 28.
      for(int k = 1; k <= 6; ++k) {
         this.set(level, bb, cx, y + k, cz, k % 2 == 0 ? this.s((Block)Blocks.COPPER_BLOCK.waxed().exposed()) : this.s(Blocks.IRON_CHAIN));
      }

      this.set(level, bb, cx, y + 7, cz, this.s((Block)Blocks.LIGHTNING_ROD.waxed().exposed()));
      // Chiseled tuff at the centre of the ground storey, at y 2.
      this.set(level, bb, cx, 2, cz, this.s(Blocks.CHISELED_TUFF));
   }

   /**
    * Bell tower on a 6 by 6 base two layers high, with corner posts from y 2 to 7, a plank deck at
    * y 8 under its roof, a copper bell on a chain and a log striker.
    */
   private void bellTower(WorldGenLevel level, BoundingBox bb, int x0, int z0) {
      for(int x = x0; x < x0 + 6; ++x) {
         for(int z = z0; z < z0 + 6; ++z) {
            this.set(level, bb, x, 0, z, this.s(Blocks.STONE_BRICKS));
            this.set(level, bb, x, 1, z, this.s(Blocks.STONE_BRICKS));
         }
      }

      for(int[] c : new int[][]{{x0, z0}, {x0 + 5, z0}, {x0, z0 + 5}, {x0 + 5, z0 + 5}}) {
         for(int y = 2; y <= 7; ++y) {
            this.set(level, bb, c[0], y, c[1], POST);
         }
      }

      for(int x = x0; x < x0 + 6; ++x) {
         for(int z = z0; z < z0 + 6; ++z) {
            this.set(level, bb, x, 8, z, this.s(Blocks.DARK_OAK_PLANKS));
         }
      }

      irimoya(level, bb, x0 - 1, z0 - 1, x0 + 6, z0 + 6, 9, 1, TILE_STAIRS, TILE_SLAB, RIDGE, PLASTER, POST, true);
      int cx = x0 + 2;
      int cz = z0 + 2;
      this.set(level, bb, cx, 7, cz, this.s(Blocks.IRON_CHAIN));
      // The bell spans cx to cx + 1 and y 4 to 6, just below the chain at y 7, which meets the
      // deck.
      this.fill(level, bb, cx, 4, cz, cx + 1, 6, cz + 1, this.s((Block)Blocks.COPPER_BLOCK.waxed().oxidized()));
      // Striker at cx + 3 and y 5, one block clear of the bell's far side at cx + 1, lying along
      // the x axis.
      this.set(level, bb, cx + 3, 5, cz, log(Blocks.SPRUCE_LOG, Direction.Axis.X));
   }

   /**
    * Storehouse of 9 by 10 cells, from x0 to x0 + 8 and z0 to z0 + 9. It has a blackstone base, an
    * iron door, shelves, two loot chests and OfudaBlock pieces on the side walls.
    */
   private void storehouse(WorldGenLevel level, BoundingBox bb, int x0, int z0) {
      int x1 = x0 + 8;
      int z1 = z0 + 9;

      for(int x = x0; x <= x1; ++x) {
         for(int z = z0; z <= z1; ++z) {
            boolean wall = x == x0 || x == x1 || z == z0 || z == z1;
            this.set(level, bb, x, 0, z, this.s(Blocks.POLISHED_BLACKSTONE));
            this.set(level, bb, x, 1, z, wall ? this.s(Blocks.POLISHED_BLACKSTONE_BRICKS) : this.s(Blocks.DARK_OAK_PLANKS));

            // Wall cells get black concrete at y 2 and plaster up to y 6, while inner cells are
            // air. Every cell then gets the plaster ceiling at y 7.
            for(int y = 2; y <= 6; ++y) {
               this.set(level, bb, x, y, z, wall ? (y == 2 ? ((Block)Blocks.CONCRETE.black()).defaultBlockState() : PLASTER) : AIR);
            }

            this.set(level, bb, x, 7, z, PLASTER);
         }
      }

      hipRoof(level, bb, x0 - 1, z0 - 1, x1 + 1, z1 + 1, 8, TILE_STAIRS, TILE_SLAB, RIDGE, false);
      // Iron door centred in the front wall, with iron bars above it at y 5.
      this.door(level, bb, (x0 + x1) / 2, 2, z0, Blocks.IRON_DOOR, BACK, false);
      this.set(level, bb, (x0 + x1) / 2, 5, z0, this.s(Blocks.IRON_BARS));

      // Slab shelves on every second z along both side walls, starting at z0 + 2.
      for(int z = z0 + 2; z < z1; z += 2) {
         this.set(level, bb, x0 + 1, 2, z, top(Blocks.DARK_OAK_SLAB));
         this.set(level, bb, x1 - 1, 2, z, top(Blocks.DARK_OAK_SLAB));
      }

      // The two chests sit in the back corners, each facing inward.
      this.chest(level, bb, x0 + 1, 2, z1 - 1, RIGHT, STOREHOUSE);
      this.chest(level, bb, x1 - 1, 2, z1 - 1, LEFT, STOREHOUSE);

      // Ofuda at y 4 on both side walls, starting at z0 + 2 and stepping by 3 while z < z1 - 1.
      // With z0 66 that gives z 68 and 71.
      for(int z = z0 + 2; z < z1 - 1; z += 3) {
         this.set(level, bb, x0 + 1, 4, z, OfudaBlock.onWall(this.world(RIGHT)));
         this.set(level, bb, x1 - 1, 4, z, OfudaBlock.onWall(this.world(LEFT)));
      }

      this.set(level, bb, (x0 + x1) / 2, 6, (z0 + z1) / 2, hanging(Blocks.SOUL_LANTERN));
   }

   /**
    * Shrine with a torii in front, a small hall, and a stair that drops below ground inside the
    * hall to a bricked end bearing Ofuda. A bamboo patch stands beside it.
    */
   private void tengenShrine(WorldGenLevel level, BoundingBox bb, int x0, int z0) {
      // The torii stands two blocks in front of the stone base at tz, centred on tx = x0 + 3, the
      // same x as the hall door.
      int tz = z0 - 2;
      int tx = x0 + 3;

      for(int y = 1; y <= 4; ++y) {
         this.set(level, bb, tx - 2, y, tz, ((Block)Blocks.CONCRETE.red()).defaultBlockState());
         this.set(level, bb, tx + 2, y, tz, ((Block)Blocks.CONCRETE.red()).defaultBlockState());
      }

      // The black top beam runs from tx - 3 to tx + 3 at y 5. The red beam at y 4 first spans tx -
      // 2 to tx + 2.
      for(int x = tx - 3; x <= tx + 3; ++x) {
         this.set(level, bb, x, 5, tz, ((Block)Blocks.CONCRETE.black()).defaultBlockState());
         if (x > tx - 3 && x < tx + 3) {
            this.set(level, bb, x, 4, tz, ((Block)Blocks.CONCRETE.red()).defaultBlockState());
         }
      }

      // Clearing tx - 1 and tx + 1 leaves red at y 4 only at tx and at the pillar tops, tx - 2 and
      // tx + 2.
      this.set(level, bb, tx - 1, 4, tz, AIR);
      this.set(level, bb, tx + 1, 4, tz, AIR);

      for(int x = x0; x <= x0 + 6; ++x) {
         for(int z = z0; z <= z0 + 7; ++z) {
            this.set(level, bb, x, 0, z, this.s(Blocks.STONE_BRICKS));
         }
      }

      int sx0 = x0 + 1;
      int sx1 = x0 + 5;
      int sz0 = z0 + 2;
      int sz1 = z0 + 7;

      // Hall walls from y 2 to 4 with posts at the four corners, a spruce floor at y 1 and air
      // inside.
      for(int x = sx0; x <= sx1; ++x) {
         for(int z = sz0; z <= sz1; ++z) {
            boolean wall = x == sx0 || x == sx1 || z == sz0 || z == sz1;
            this.set(level, bb, x, 1, z, this.s(Blocks.SPRUCE_PLANKS));

            for(int y = 2; y <= 4; ++y) {
               this.set(level, bb, x, y, z, wall ? ((x == sx0 || x == sx1) && (z == sz0 || z == sz1) ? POST : this.s(Blocks.SPRUCE_PLANKS)) : AIR);
            }
         }
      }

      irimoya(level, bb, sx0 - 1, sz0 - 1, sx1 + 1, sz1 + 1, 5, 1, TILE_STAIRS, TILE_SLAB, RIDGE, PLASTER, POST, true);
      this.door(level, bb, x0 + 3, 2, sz0, Blocks.SPRUCE_DOOR, BACK, false);
      this.set(level, bb, x0 + 3, 1, sz0 - 1, this.step(Blocks.SPRUCE_STAIRS, FWD));

      // Each step drops one block and moves one block back, giving stairs at (y 1, sz0 + 2), (y 0,
      // sz0 + 3) and (y -1, sz0 + 4). Two air cells are cleared above each step and polished
      // blackstone is laid beneath it.
      for(int i = 0; i < 3; ++i) {
         this.set(level, bb, x0 + 3, 1 - i, sz0 + 2 + i, this.step(Blocks.POLISHED_BLACKSTONE_STAIRS, FWD));
         this.set(level, bb, x0 + 3, 2 - i, sz0 + 2 + i, AIR);
         this.set(level, bb, x0 + 3, 3 - i, sz0 + 2 + i, AIR);
         this.set(level, bb, x0 + 3, -i, sz0 + 2 + i, this.s(Blocks.POLISHED_BLACKSTONE));
      }

      // dz is the first cell past the last step. A brick wall three wide, from y -2 to 1, closes
      // the passage there, with two Ofuda on its near face at y -1 and 0.
      int dz = sz0 + 5;
      this.fill(level, bb, x0 + 2, -2, dz, x0 + 4, 1, dz, this.s(Blocks.POLISHED_BLACKSTONE_BRICKS));
      this.set(level, bb, x0 + 3, -1, dz - 1, OfudaBlock.onWall(this.world(FWD)));
      this.set(level, bb, x0 + 3, 0, dz - 1, OfudaBlock.onWall(this.world(FWD)));
      this.set(level, bb, x0 + 2, 3, sz1 - 1, this.candles(Blocks.CANDLE, 3, false));
      this.set(level, bb, x0 + 4, 3, sz1 - 1, this.candles(Blocks.CANDLE, 2, false));
      // Bamboo patch from x0 + 8 to x0 + 12 and from z0 - 2 to z0 + 8.
      this.bamboo(level, bb, x0 + 8, z0 - 2, x0 + 12, z0 + 8);
   }

   /**
    * Picks NPC kinds for a seed: two STUDENTs, a GRADE_2 or GRADE_3, a WINDOW, one TOKYO and one
    * KYOTO pick, then possibly a second TOKYO pick (1 in 3) and GOJO (1 in 8). That makes 6 to 8
    * entries, and the same seed always yields the same list.
    */
   public static List<NpcKind> roster(long seed) {
      // The xor salt gives this stream a different starting seed from people()'s rotation stream,
      // which uses 27153.
      RandomSource r = RandomSource.create(seed ^ 28753L);
      List<NpcKind> out = new ArrayList<>();
      out.add(NpcKind.STUDENT);
      out.add(NpcKind.STUDENT);
      out.add(r.nextBoolean() ? NpcKind.GRADE_2 : NpcKind.GRADE_3);
      out.add(NpcKind.WINDOW);
      // nextInt(TOKYO.length - 1) is nextInt(7), which returns indexes 0 to 6, so GOJO at index 7
      // is not drawn here.
      out.add(TOKYO[r.nextInt(TOKYO.length - 1)]);
      out.add(KYOTO[r.nextInt(KYOTO.length)]);
      if (r.nextInt(3) == 0) {
         // This second pick can repeat the first, so one Tokyo kind may appear twice.
         out.add(TOKYO[r.nextInt(TOKYO.length - 1)]);
      }

      if (r.nextInt(8) == 0) {
         out.add(NpcKind.GOJO);
      }

      return out;
   }

   /**
    * Places NPCs at fixed spots. roster(seed) goes through present() with the offset (32, 1, 30),
    * and the resulting list is matched in order to the spot table.
    */
   private void people(WorldGenLevel level, BoundingBox bb) {
      // Each spot is (x, y, z). A y of 2 marks spots on the hall's y 1 floor, such as (31, 2, 49)
      // in the partition doorway.
      int[][] spots = new int[][]{{48, 1, 20}, {52, 1, 30}, {32, 1, 26}, {33, 1, 12}, {31, 2, 49}, {47, 1, 22}, {24, 2, 55}, {32, 1, 40}};
      List<NpcKind> who = present(level, this.worldPos(32, 1, 30), roster(this.seed));
      // Seeded from the same stored seed with a different salt, so rotations repeat for the same
      // piece without sharing roster's stream.
      RandomSource rot = RandomSource.create(this.seed ^ 27153L);

      // The loop stops at the shorter of who and spots, so entries beyond the eighth get no spot.
      // Each NPC's id name is built from its slot index.
      for(int i = 0; i < who.size() && i < spots.length; ++i) {
         int[] spot = spots[i];
         npcAt(level, bb, spot[0], spot[1], spot[2], who.get(i), rot, fixedId("npc" + i), null);
      }

   }
}
