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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * The Kamo clan estate: a gatehouse, a garden, the main hall with its altar room behind, a storehouse and an
 * archery range, all inside an outer wall.
 */
public class KamoHousePiece extends ClanEstatePiece {

  static final ResourceKey<LootTable> HOUSE = loot("chests/kamo_house");
  static final ResourceKey<LootTable> STORE = loot("chests/kamo_storehouse");

  // Local coordinates: x along the front, z from the gate inwards.
  private static final int CX = 23;            // gate axis
  private static final int HX0 = 4, HX1 = 21;  // main hall walls
  private static final int HZ0 = 22, HZ1 = 32;
  private static final int FY = 2;             // main hall floor level
  private static final int HC = 12;            // main hall centre line
  private static final int AX0 = 7, AX1 = 14;  // altar room walls
  private static final int AZ0 = 36, AZ1 = 41;
  private static final int SX0 = 17, SX1 = 24; // storehouse walls
  private static final int SZ0 = 37, SZ1 = 43;
  private static final int QX0 = 28, QX1 = 42; // archery hall
  private static final int QZ0 = 34, QZ1 = 40;
  private static final BlockState POST = log(Blocks.DARK_OAK_LOG, Direction.Axis.Y);
  private static final BlockState BOARD = s(Blocks.DARK_OAK_PLANKS);
  private static final BlockState BENGARA = Blocks.DYED_TERRACOTTA.red().defaultBlockState();    // bengara red
  private static final BlockState SHOJI = Blocks.STAINED_GLASS_PANE.white().defaultBlockState();

  public KamoHousePiece(int x, int y, int z, Direction facing, long seed) {
    super(WorldSetup.KAMO_PIECE.get(), x, y, z, facing, SiteKind.KAMO, seed);
  }

  public KamoHousePiece(CompoundTag tag) {
    super(WorldSetup.KAMO_PIECE.get(), tag);
  }

  /**
   * The people of the estate: Noritoshi and two to four retainers, mostly {@link NpcKind#GRADE_2} with some
   * {@link NpcKind#GRADE_1}. Derived only from the seed, so every caller gets the same list.
   */
  public static List<NpcKind> roster(long siteSeed) {
    // XORing the site seed with a fixed constant gives the roster its own random stream, apart
    // from the one people() draws for placement, so the two never share draws.
    RandomSource r = RandomSource.create(siteSeed ^ 0xCA30L);
    List<NpcKind> out = new ArrayList<>();
    out.add(NpcKind.NORITOSHI);
    // Two to four retainers, so the list always holds three to five entries with Noritoshi first.
    int n = 2 + r.nextInt(3);
    for (int i = 0; i < n; i++) {
      // Each retainer is GRADE_1 on a draw of 0 or 1 out of 0–4, a 2-in-5 chance, and GRADE_2
      // otherwise.
      out.add(r.nextInt(5) < 2 ? NpcKind.GRADE_1 : NpcKind.GRADE_2);
    }
    return out;
  }

  /**
   * x = 12 is the hall centre line HC, z = 27 is the partition row, and y = 3 is the standing
   * level FY + 1.
   */
  public BlockPos hallCenter() {
    return worldPos(12, 3, 27);
  }

  /** Centre of the storehouse interior. */
  public BlockPos storeCenter() {
    // x = 20 sits within the interior span 18–23, z = 40 is the middle of 37–43, and y = 2 is the
    // inside floor level fy + 1.
    return worldPos(20, 2, 40);
  }

  @Override
  public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator gen, RandomSource unused,
      BoundingBox box, ChunkPos chunk, BlockPos pivot) {
    // The grounds go down first because they clear y 1–3 across the whole site, so anything placed
    // before them in that band would be wiped.
    grounds(level, box);
    tsuijibei(level, box, 1, 8, 45, 45, 0, 0, true,
        s(Blocks.STONE_BRICKS), BENGARA, POST, Blocks.STRIPPED_DARK_OAK_LOG, 4); // the outer wall
    // The gatehouse follows the outer wall so its ends at x = 1 and 45 overwrite the wall where
    // the two meet.
    nagayamon(level, box);
    garden(level, box);
    mainHall(level, box);
    altarRoom(level, box);
    storehouse(level, box);
    range(level, box);
    bamboo(level, box, 2, 36, 5, 44);
    // People go last so that every block they stand on or beside already exists when they are
    // placed.
    people(level, box);
  }

  /** The clan banner on a wall: red, with a black diamond, a red roundel and a black border. */
  private void crest(WorldGenLevel level, BoundingBox box, int x, int y, int z, Direction facing) {
    banner(level, box, x, y, z,
        Blocks.WALL_BANNER.red().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING,
            facing),
        BannerPatterns.RHOMBUS_MIDDLE,
        DyeColor.BLACK,
        BannerPatterns.CIRCLE_MIDDLE,
        DyeColor.RED,
        BannerPatterns.BORDER,
        DyeColor.BLACK);
  }

  /** Grass, moss and coarse dirt over the grounds, cleared above, and the paved approach before the gate. */
  private void grounds(WorldGenLevel level, BoundingBox box) {
    for (int x = 2; x <= 44; x++) {
      for (int z = 9; z <= 44; z++) {
        // Splits the grounds by a position hash, about 30 in 100 moss, 6 in 100 coarse dirt and
        // the rest grass, and gives the same pattern on every run.
        int h = hash(x, 0, z) % 100;
        set(level, box, x, 0, z, h < 30 ? s(Blocks.MOSS_BLOCK)
            : h < 36 ? s(Blocks.COARSE_DIRT) : s(Blocks.GRASS_BLOCK));
        for (int y = 1; y <= 3; y++) {
          set(level, box, x, y, z, AIR);
        }
      }
    }
    // the paved approach in front of the gate
    for (int x = 17; x <= 29; x++) {
      for (int z = 0; z <= 2; z++) {
        set(level, box, x, 0, z, (x + z) % 2 == 0 ? s(Blocks.POLISHED_ANDESITE) : s(Blocks.STONE_BRICKS));
      }
    }
  }

  /**
   * The <strong>nagayamon</strong> (長屋門) gatehouse: a long row of rooms across the front with the gate passage
   * through its middle, guard walls either side of the passage, a door into each room from the inner side and an
   * irimoya roof over the whole.
   */
  private void nagayamon(WorldGenLevel level, BoundingBox box) {
    // Dividing walls stand at x = 11 and 35 and the passage walls at x = 19 and 27. This leaves
    // the rooms 2–10, 12–18, 28–34 and 36–44 that the furnishing loop below uses.
    int x0 = 1, x1 = 45, z0 = 3, z1 = 8;         // the gatehouse footprint
    int px0 = 20, px1 = 26;                      // the gate passage
    for (int x = x0; x <= x1; x++) {
      for (int z = z0; z <= z1; z++) {
        boolean passage = x >= px0 && x <= px1;
        set(level, box, x, 0, z, passage ? ((x + z) % 2 == 0 ? s(Blocks.POLISHED_ANDESITE) : s(Blocks.STONE_BRICKS))
            : s(Blocks.STONE_BRICKS));
        // Named for the axis the face runs along. ex marks the front and back rows, ez the end and
        // dividing walls.
        boolean ex = z == z0 || z == z1;          // front and back faces
        boolean ez = x == x0 || x == x1 || x == px0 - 1 || x == px1 + 1 || x == 11 || x == 35; // end and dividing walls
        for (int y = 1; y <= 6; y++) {
          BlockState st;
          if (passage) {
            st = AIR;
          } else if (!ex && !ez) {
            st = y == 1 || y == 6 ? BOARD : AIR;   // room floor and ceiling
          } else {
            // Along a front or back face the run counts in x, along an end or dividing wall it
            // counts in z.
            int i = ex ? x : z;
            // Posts go where walls cross, every fourth x along the faces, and at the front and
            // back ends of each cross wall.
            boolean post = (ex && ez) || (ex && i % 4 == 0) || (!ex && (z == z0 || z == z1));
            st = post ? POST
                : y == 1 ? s(Blocks.STONE_BRICKS)
                : y <= 3 ? BOARD
                : y == 6 ? log(Blocks.STRIPPED_DARK_OAK_LOG, ex ? Direction.Axis.X : Direction.Axis.Z)
                : BENGARA;
            // Slats sit midway between posts at x ≡ 2 (mod 4), and only on the long faces away
            // from a cross wall.
            if (ex && !post && y == 4 && (i % 4) == 2 && !ez) {
              st = s(Blocks.DARK_OAK_FENCE); // window slats between the posts
            }
          }
          set(level, box, x, y, z, st);
        }
      }
    }
    // The gate frame on both faces: tall posts, a red lintel and boards above.
    for (int z : new int[] {z0, z1}) {
      // The frame posts rise to y = 7, one above the room walls, to carry the red lintel at y 6
      // and the boards at y 7.
      for (int y = 1; y <= 7; y++) {
        set(level, box, px0 - 1, y, z, POST);
        set(level, box, px1 + 1, y, z, POST);
      }
      for (int x = px0; x <= px1; x++) {
        set(level, box, x, 6, z, Blocks.CONCRETE.red().defaultBlockState());
        set(level, box, x, 7, z, BOARD);
      }
    }
    for (int x = px0; x <= px1; x++) {
      for (int z = z0 + 1; z < z1; z++) {
        set(level, box, x, 7, z, BOARD);          // ceiling over the passage
      }
    }
    // The walls either side inside the passage, with a crest and a lantern on the outer face.
    for (int s = -1; s <= 1; s += 2) {
      // x = 20 and 26, the first and last columns of the passage, so these walls narrow the
      // opening the first loop left as air.
      int x = 23 + 3 * s;
      for (int z = z0 + 1; z <= z1 - 1; z++) {
        for (int y = 1; y <= 5; y++) {
          set(level, box, x, y, z, (y == 2 || y == 4) ? s(Blocks.POLISHED_BLACKSTONE) : BOARD);
        }
      }
      // x = 19 and 27 at z = 2, on the outer face of the frame posts, just in front of the
      // gatehouse.
      crest(level, box, 23 + 4 * s, 4, z0 - 1, BACK);
      set(level, box, 23 + 2 * s, 5, z0, hanging(Blocks.LANTERN));
    }

    // a door into each room from the inner side
    for (int x : new int[] {6, 16, 30, 40}) {
      // All four doors stand in the back face z1 = 8, one to each room, opening onto the grounds.
      door(level, box, x, 1, z1, Blocks.DARK_OAK_DOOR, FWD, false);
    }
    // the rooms: bamboo floor, cushions, a low table and a lamp
    for (int[] ol : new int[][] {{2, 10}, {12, 18}, {28, 34}, {36, 44}}) {
      for (int x = ol[0]; x <= ol[1]; x++) {
        for (int z = z0 + 1; z < z1; z++) {
          set(level, box, x, 1, z, (x + z) % 2 == 0 ? s(Blocks.BAMBOO_PLANKS) : s(Blocks.BAMBOO_MOSAIC));
        }
      }
      // Midpoint of the room, for example (2 + 10) / 2 = 6, where the low table stands.
      int mx = (ol[0] + ol[1]) / 2;
      set(level, box, ol[0] + 1, 2, 4, Blocks.CARPET.red());
      set(level, box, ol[0] + 1, 2, 5, Blocks.CARPET.red());
      set(level, box, mx, 2, 5, trapdoor(Blocks.DARK_OAK_TRAPDOOR, BACK, false, Half.TOP));
      andon(level, box, ol[1] - 1, 2, 4, Blocks.STRIPPED_DARK_OAK_WOOD);
    }
    // the tiled irimoya roof over the whole gatehouse
    irimoya(level, box, x0 - 1, z0 - 2, x1 + 1, z1 + 2, 7, 2, Blocks.DEEPSLATE_TILE_STAIRS,
        Blocks.DEEPSLATE_TILE_SLAB, s(Blocks.DEEPSLATE_TILES), BENGARA,
        log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.Z), false);
  }

  /**
   * The garden between the gate and the hall: a pond with a bridge, trees, stone lanterns, a tsukubai, and paved
   * paths and stepping stones.
   */
  private void garden(WorldGenLevel level, BoundingBox box) {
    // Runs before the bridge so the bridge is laid over the finished water.
    pond(level, box, 10.0, 14.5, 5.6, 3.3, 3, 9, 17, 20);
    // the arched bridge over the pond
    for (int x = 9; x <= 11; x++) {
      for (int z = 10; z <= 19; z++) {
        // Steps from the nearer end of the span z 10–19. 0 is the ground-level end stair, 1 the
        // raised stair, and anything more the flat deck at y 2.
        int dz = Math.min(z - 10, 19 - z);
        // The bridge is 10 long with no single middle block, so z 10–14 rise forwards and z 15–19
        // rise back.
        Direction up = z < 15 ? FWD : BACK; // the stairs at both ends rise towards the middle
        set(level, box, x, dz == 0 ? 1 : 2, z, dz == 0 ? step(Blocks.MANGROVE_STAIRS, up)
            : dz == 1 ? step(Blocks.MANGROVE_STAIRS, up) : top(Blocks.MANGROVE_SLAB));
      }
    }
    // the bridge railings
    for (int z = 12; z <= 17; z++) {
      for (int x : new int[] {8, 12}) {
        set(level, box, x, 2, z, top(Blocks.MANGROVE_SLAB));
        set(level, box, x, 3, z, s(Blocks.MANGROVE_FENCE));
      }
    }
    // Trees and lanterns follow the paving, so their bases win where they overlap.
    roundTree(level, box, 4, 11, Blocks.DARK_OAK_LOG, Blocks.RED_POPLAR_LEAVES, Blocks.RED_POPLAR_LEAVES, 4, 2.8);
    pine(level, box, 15, 10);
    stoneLantern(level, box, 5, 0, 18, true, Blocks.LANTERN);
    stoneLantern(level, box, 17, 0, 17, true, Blocks.LANTERN);
    // the tsukubai: a mossy stone, a full water basin and a bamboo spout
    set(level, box, 14, 0, 19, s(Blocks.MOSSY_COBBLESTONE));
    set(level, box, 14, 1, 19, Blocks.WATER_CAULDRON.defaultBlockState()
        .setValue(BlockStateProperties.LEVEL_CAULDRON, 3));
    set(level, box, 15, 1, 19, s(Blocks.BAMBOO_FENCE));
    set(level, box, 15, 2, 19, s(Blocks.BAMBOO_FENCE));
    set(level, box, 13, 0, 19, s(Blocks.ANDESITE));
    // the paved path from the gate to the hall steps
    for (int z = 9; z <= 19; z++) {
      for (int x = 22; x <= 24; x++) {
        set(level, box, x, 0, z, (x + z) % 2 == 0 ? s(Blocks.POLISHED_ANDESITE) : s(Blocks.STONE_BRICKS));
      }
    }
    // Widens the path westwards at z 17–19 towards the entry steps at x 17–19.
    for (int x = 17; x <= 24; x++) {
      for (int z = 17; z <= 19; z++) {
        set(level, box, x, 0, z, (x + z) % 2 == 0 ? s(Blocks.POLISHED_ANDESITE) : s(Blocks.STONE_BRICKS));
      }
    }
    // Fills z 20–21 up to the hall, where the entry steps are later set at y 1.
    for (int z = 20; z <= 21; z++) {
      for (int x = 17; x <= 19; x++) {
        set(level, box, x, 0, z, s(Blocks.POLISHED_ANDESITE));
      }
    }
    // stepping stones
    for (int[] st : new int[][] {
        {10, 20}, {9, 21},
        {14, 34},
        {23, 27}, {25, 26}, {26, 28},
    }) {
      set(level, box, st[0], 0, st[1], s(Blocks.SMOOTH_STONE));
    }
    // The gravel strip runs along the inside of the range fence at x = 27.
    for (int z = 27; z <= 33; z++) {
      set(level, box, 27, 0, z, s(Blocks.GRAVEL));
    }
  }

  /**
   * The main hall: timber walls on a stone base, a shoji front with the entry steps, a partition across the
   * middle, a weapon display in the front room, the crest and a dais at the back, and an irimoya roof.
   */
  private void mainHall(WorldGenLevel level, BoundingBox box) {
    // stone base with a timber rim, the floor, and the cleared interior
    for (int x = HX0 - 1; x <= HX1 + 1; x++) {
      for (int z = HZ0 - 1; z <= HZ1 + 1; z++) {
        // The ring one outside the hall walls, HX0 − 1 … HX1 + 1 by HZ0 − 1 … HZ1 + 1, forms the
        // veranda and rim.
        boolean edge = x == HX0 - 1 || x == HX1 + 1 || z == HZ0 - 1 || z == HZ1 + 1;
        set(level, box, x, 0, z, s(Blocks.COBBLESTONE));
        set(level, box, x, 1, z, edge ? (x % 3 == 0 || z % 3 == 0 ? s(Blocks.STONE_BRICKS) : BOARD)
            : s(Blocks.COBBLESTONE));
        // bamboo mats in alternating blocks, with wooden strips along the room lines
        BlockState floor = edge ? BOARD : ((x == 5 || x == 20 || z == 23 || z == 31)
            ? s(Blocks.STRIPPED_DARK_OAK_WOOD) : (x / 2 + z / 3) % 2 == 0
                ? s(Blocks.BAMBOO_PLANKS) : s(Blocks.BAMBOO_MOSAIC));
        set(level, box, x, 2, z, floor);
        // Clears y 3–7 inside the footprint so timberWalls and the fittings start from air.
        for (int y = 3; y <= 7; y++) {
          set(level, box, x, y, z, AIR);
        }
      }
    }
    // The walls run over HX0–HX1 by HZ0–HZ1 on top of the floor at y 2, so the floor and base must
    // already be in place.
    timberWalls(level, box, HX0, HZ0, HX1, HZ1, 3, 7, 3, BENGARA, POST);
    // the shoji front between the posts, open at the entrance
    for (int x = 5; x < 21; x++) {
      // Skips the wall posts at x = 7, 10, 13, 16 and 19 on the front.
      if ((x - 4) % 3 != 0) {
        // x = 19 is a post, so the open entrance is x 17–18 and lines up with the steps at x
        // 17–19.
        boolean genkan = x >= 17 && x <= 19;
        for (int y = 4; y <= 5; y++) {
          set(level, box, x, y, 22, genkan ? AIR : SHOJI);
        }
        set(level, box, x, 3, 22, genkan ? AIR : BOARD);
        set(level, box, x, 6, 22, s(Blocks.DARK_OAK_FENCE));
      }
    }
    // the entry steps
    for (int x = 17; x <= 19; x++) {
      set(level, box, x, 1, 20, bottom(Blocks.STONE_BRICK_SLAB));
      set(level, box, x, 1, 21, s(Blocks.STONE_BRICKS));
      set(level, box, x, 2, 21, step(Blocks.DARK_OAK_STAIRS, FWD));
    }
    set(level, box, 18, 6, 21,
        Blocks.WALL_BANNER.black().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
    // window slats in the side walls
    for (int z = 23; z < 32; z++) {
      // Skips the posts every third block from z = 22.
      if ((z - 22) % 3 != 0) {
        for (int x : new int[] {4, 21}) {
          set(level, box, x, 5, z, s(Blocks.DARK_OAK_FENCE));
        }
      }
    }
    // openings to the altar passage and to the east side
    for (int x = 9; x <= 11; x++) {
      for (int y = 3; y <= 5; y++) {
        set(level, box, x, y, 32, AIR);
      }
    }
    for (int z = 26; z <= 27; z++) {
      for (int y = 3; y <= 5; y++) {
        set(level, box, 21, y, z, AIR);
      }
    }
    // veranda posts, leaving the entrance clear
    for (int x = 3; x <= 22; x += 3) {
      // Leaves out the post at x = 18, in front of the entrance.
      if (x < 16 || x > 20) {
        for (int y = 3; y <= 7; y++) {
          set(level, box, x, y, 21, POST);
        }
      }
    }
    // the ceiling
    for (int x = 3; x <= 22; x++) {
      for (int z = 21; z <= 33; z++) {
        // The outer two rings of the ceiling are boards, and the inner field is top slabs.
        boolean rim = x == 3 || x == 22 || z == 21 || z == 33 || x == 4 || x == 21 || z == 22 || z == 32;
        set(level, box, x, 8, z, rim ? BOARD : top(Blocks.DARK_OAK_SLAB));
      }
    }
    for (int x = 5; x <= 20; x += 4) {
      set(level, box, x, 7, 21, hanging(Blocks.LANTERN));
    }
    // The roof goes on before the interior fittings, so nothing it places can overwrite them.
    irimoya(level, box, 1, 19, 24, 35, 9, 3, Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILE_SLAB,
        s(Blocks.DEEPSLATE_TILES), BENGARA, log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.Z), true);
    int fl = FY + 1;                    // standing level on the floor
    // the partition across the middle, open in the centre
    for (int x = 5; x < 21; x++) {
      // Leaves x 11–13 open, centred on HC = 12, to make the passage to the dais.
      boolean open = Math.abs(x - 12) <= 1;
      for (int y = fl; y <= fl + 3; y++) {
        // From the floor up: a stripped-wood sill, then alternating red and black wool panels with
        // posts at every fourth x, under a board lintel at fl + 3.
        BlockState st = y == fl + 3 ? BOARD
            : open ? AIR : x % 4 == 0 ? POST : y == fl ? s(Blocks.STRIPPED_DARK_OAK_WOOD)
                : x % 2 == 0 ? s(Blocks.WOOL.red()) : s(Blocks.WOOL.black());
        set(level, box, x, y, 27, st);
      }
    }
    for (int x : new int[] {9, 11, 13, 15}) {
      set(level, box, x, fl, 24, Blocks.CARPET.red());
    }
    // bows and an arrow on the west wall
    for (int z : new int[] {23, 25}) {
      // Frames on x = 5, inside the west wall at x = 4, facing east into the room.
      frame(level, box, 5, fl + 2, z, RIGHT, new ItemStack(Items.BOW), false);
    }
    frame(level, box, 5, fl + 1, 24, RIGHT, new ItemStack(Items.ARROW), false);
    byobu(level, box, 14, 16, fl, 25, s(Blocks.WOOL.black()), s(Blocks.WOOL.red()),
        bottom(Blocks.DARK_OAK_SLAB));
    // the dais at the back under the crest
    for (int x = 11; x <= 13; x++) {
      set(level, box, x, fl, 31, top(Blocks.DARK_OAK_SLAB));
    }
    crest(level, box, 12, fl + 3, 31, BACK);
    set(level, box, 11, fl + 1, 31, s(Blocks.DECORATED_POT));
    set(level, box, 13, fl + 1, 31, Blocks.POTTED_RED_TULIP);
    frame(level, box, 12, fl + 1, 31, Direction.UP, new ItemStack(Items.BOW), true);
    set(level, box, 12, fl, 30, Blocks.CARPET.red());
    set(level, box, 11, fl, 30, trapdoor(Blocks.DARK_OAK_TRAPDOOR, BACK, false, Half.BOTTOM));
    set(level, box, 12, fl, 29, trapdoor(Blocks.DARK_OAK_TRAPDOOR, BACK, false, Half.TOP));
    for (int x : new int[] {9, 15}) {
      set(level, box, x, fl, 29, Blocks.CARPET.black());
    }
    // Lamps go in the four inner corners, at x 5 and 20 and z 23 and 31.
    for (int[] a : new int[][] {{5, 23}, {20, 23}, {5, 31}, {20, 31}}) {
      andon(level, box, a[0], fl, a[1], Blocks.STRIPPED_DARK_OAK_WOOD);
    }
    chest(level, box, 18, fl, 31, BACK, HOUSE);
    set(level, box, 19, fl, 31,
        s(Blocks.CHISELED_BOOKSHELF).setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
    set(level, box, 7, fl, 31,
        s(Blocks.CHISELED_BOOKSHELF).setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
    set(level, box, 8, fl, 31,
        s(Blocks.CHISELED_BOOKSHELF).setValue(BlockStateProperties.HORIZONTAL_FACING, BACK));
    set(level, box, 12, fl + 4, 30, hanging(Blocks.LANTERN));
    set(level, box, 12, fl + 4, 24, hanging(Blocks.LANTERN));
  }

  /**
   * The altar room behind the main hall, reached by a covered passage: the ancestral altar with its memorial
   * tablets, candles and offerings under a hipped roof.
   */
  private void altarRoom(WorldGenLevel level, BoundingBox box) {
    // the covered passage from the main hall
    for (int x = 9; x <= 11; x++) {
      // Bridges the gap from the hall's back wall, at z = 32 and its rim at 33, to the altar room
      // base starting at z = 35.
      for (int z = 33; z < 36; z++) {
        set(level, box, x, 0, z, s(Blocks.COBBLESTONE));
        set(level, box, x, 1, z, x == 10 ? s(Blocks.COBBLESTONE) : POST);
        set(level, box, x, 2, z, BOARD);
        for (int y = 3; y <= 6; y++) {
          set(level, box, x, y, z, x == 10 ? AIR : (z % 2 == 0 ? POST : AIR));
        }
        // Fence rails stand on the odd z between the posts on even z, and x = 10 stays a clear
        // walkway.
        if (x != 10 && z % 2 != 0) {
          set(level, box, x, 3, z, s(Blocks.DARK_OAK_FENCE)); // railing between the posts
        }
        set(level, box, x, 7, z, BOARD);
      }
    }
    // base and floor of the room
    for (int x = 6; x <= 15; x++) {
      for (int z = 35; z <= 42; z++) {
        set(level, box, x, 0, z, s(Blocks.COBBLESTONE));
        set(level, box, x, 1, z, s(Blocks.STONE_BRICKS));
        set(level, box, x, 2, z, x >= 7 && x <= 14 && z >= 36 && z <= 41 ? s(Blocks.DARK_OAK_PLANKS) : BOARD);
        for (int y = 3; y <= 6; y++) {
          set(level, box, x, y, z, AIR);
        }
      }
    }
    // Rebuilds walls on a floor and cleared air laid just above, so the walls must come after
    // them.
    timberWalls(level, box, AX0, AZ0, AX1, AZ1, 3, 6, 3, BENGARA, POST);
    // the doorway from the passage
    for (int x = 9; x <= 11; x++) {
      // Cuts the doorway in the wall that timberWalls has just placed.
      for (int y = 3; y <= 5; y++) {
        set(level, box, x, y, 36, AIR);
      }
    }
    for (int x = 7; x <= 14; x++) {
      for (int z = 36; z <= 41; z++) {
        set(level, box, x, 7, z, BOARD);
      }
    }
    hipRoof(level, box, 6, 35, 15, 42, 8, Blocks.DEEPSLATE_TILE_STAIRS,
        Blocks.DEEPSLATE_TILE_SLAB, s(Blocks.DEEPSLATE_TILES), false);
    // The standing level, one above the plank floor at y 2.
    int fl = 3;
    int bz = 40;                        // the altar row
    for (int y = fl; y <= fl + 2; y++) {
      set(level, box, 9, y, bz, s(Blocks.POLISHED_BLACKSTONE_BRICKS));
      set(level, box, 11, y, bz, s(Blocks.POLISHED_BLACKSTONE_BRICKS));
      set(level, box, 10, y, bz + 1, y == fl ? s(Blocks.POLISHED_BLACKSTONE) : s(Blocks.GOLD_BLOCK));
    }
    set(level, box, 10, fl, bz, s(Blocks.POLISHED_BLACKSTONE));
    // Rotation 0 faces the tablets at the centre and on the shelves the same way. The Noritoshi
    // tablet below uses 8, the opposite way.
    tablet(level, box, 10, fl + 1, bz, Blocks.DARK_OAK_SIGN, 0, "", "jjk.world.sign.kamo",
        "jjk.world.sign.ancestors");
    for (int x = 9; x <= 11; x++) {
      set(level, box, x, fl + 3, bz, bottom(Blocks.POLISHED_BLACKSTONE_SLAB));
    }
    set(level, box, 8, fl + 1, bz, trapdoor(Blocks.DARK_OAK_TRAPDOOR, LEFT, true, Half.BOTTOM));
    set(level, box, 12, fl + 1, bz, trapdoor(Blocks.DARK_OAK_TRAPDOOR, RIGHT, true, Half.BOTTOM));
    // shelves for the memorial tablets either side
    for (int x = 12; x <= 13; x++) {
      set(level, box, x, fl, bz, top(Blocks.DARK_OAK_SLAB));
    }
    for (int x = 7; x <= 8; x++) {
      set(level, box, x, fl, bz, top(Blocks.DARK_OAK_SLAB));
    }
    tablet(level, box, 13, fl + 1, bz, Blocks.DARK_OAK_SIGN, 0, "", "jjk.world.sign.kamo");
    tablet(level, box, 12, fl + 1, bz, Blocks.DARK_OAK_SIGN, 0, "", "jjk.world.sign.kamo");
    tablet(level, box, 7, fl + 1, bz, Blocks.DARK_OAK_SIGN, 0, "", "jjk.world.sign.kamo");
    tablet(level, box, 8, fl + 1, bz - 1, Blocks.DARK_OAK_SIGN, 8, "", "jjk.world.sign.noritoshi",
        "jjk.world.sign.meiji");
    set(level, box, 9, fl + 3, bz - 1, AIR);
    // offerings before the altar
    set(level, box, 10, fl, bz - 1, top(Blocks.DARK_OAK_SLAB));
    set(level, box, 9, fl, bz - 1, candles(Blocks.DYED_CANDLE.white(), 2, true));
    set(level, box, 11, fl, bz - 1, candles(Blocks.DYED_CANDLE.red(), 2, true));
    set(level, box, 10, fl + 1, bz - 1, s(Blocks.FLOWER_POT));
    set(level, box, 10, fl, 38, Blocks.CARPET.red());
    set(level, box, 8, fl, 37, Blocks.POTTED_WHITE_TULIP);
    set(level, box, 13, fl, 37, Blocks.POTTED_WHITE_TULIP);
    set(level, box, 10, fl + 3, 38, hanging(Blocks.LANTERN));
  }

  /**
   * The {@code 蔵} storehouse: banded plaster walls on a stone plinth, a tile skirt, an iron door sealed with
   * chains and talismans, and inside the shelves, tools and chest of the stores.
   */
  private void storehouse(WorldGenLevel level, BoundingBox box) {
    int fy = 1; // floor level
    // plinth, floor, walls and ceiling
    for (int x = SX0; x <= SX1; x++) {
      for (int z = SZ0; z <= SZ1; z++) {
        boolean ex = z == SZ0 || z == SZ1;
        boolean ez = x == SX0 || x == SX1;
        set(level, box, x, 0, z, s(Blocks.STONE_BRICKS));
        set(level, box, x, fy, z, !ex && !ez ? s(Blocks.DARK_OAK_PLANKS)
            : s(Blocks.POLISHED_BLACKSTONE));
        for (int y = fy + 1; y <= fy + 7; y++) {
          BlockState st;
          if (!ex && !ez) {
            st = AIR;
          } else if (ex && ez) {
            st = GRAY;
          } else if (y <= fy + 2) {
            st = ((ex ? x : z) + y) % 2 == 0 ? BLACK : GRAY; // chequered lower band
          } else {
            st = roll(x, y, z, 18) ? GRAY : LGRAY; // mottled plaster
          }
          set(level, box, x, y, z, st);
        }
        set(level, box, x, fy + 8, z, !ex && !ez ? BOARD : LGRAY);
      }
    }
    // the tile skirt around the walls
    for (int x = SX0 - 1; x <= SX1 + 1; x++) {
      for (int z = SZ0 - 1; z <= SZ1 + 1; z++) {
        boolean ring = x == SX0 - 1 || x == SX1 + 1 || z == SZ0 - 1 || z == SZ1 + 1;
        if (ring) {
          boolean corner = (x == SX0 - 1 || x == SX1 + 1) && (z == SZ0 - 1 || z == SZ1 + 1);
          set(level, box, x, fy + 3, z, corner ? bottom(Blocks.DEEPSLATE_TILE_SLAB)
              : step(Blocks.DEEPSLATE_TILE_STAIRS,
                  z == SZ0 - 1 ? FWD : z == SZ1 + 1 ? BACK : x == SX0 - 1 ? RIGHT : LEFT));
        }
      }
    }
    // barred windows high in the back wall
    for (int x : new int[] {SX0 + 2, SX0 + 5}) {
      set(level, box, x, fy + 6, SZ1, s(Blocks.IRON_BARS));
    }
    // the iron double door, its step, the chain across it and the sealing talismans
    for (int x = 20; x <= 21; x++) {
      // Both halves are placed in the front wall SZ0 = 37, after the wall loop has filled it.
      door(level, box, x, fy + 1, 37, Blocks.IRON_DOOR, BACK, false);
    }
    for (int x = 20; x <= 21; x++) {
      set(level, box, x, 1, 36, step(Blocks.STONE_BRICK_STAIRS, FWD));
      set(level, box, x, fy + 3, 37, s(Blocks.POLISHED_BLACKSTONE));
    }
    for (int x = 19; x <= 22; x++) {
      set(level, box, x, fy + 2, 36, log(Blocks.IRON_CHAIN, Direction.Axis.X));
    }
    // Pairs of x and height above fy on the outer face of the door at z = 36.
    for (int[] t : new int[][] {{19, 2}, {19, 3}, {22, 2}, {22, 3}, {20, 4}, {21, 4}, {19, 4}, {22, 4}}) {
      talisman(level, box, t[0], fy + t[1], 36, BACK);
    }
    // ferns and moss around the base
    for (int x = 16; x <= 25; x++) {
      for (int z = 35; z <= 44; z++) {
        // Only the one-block ring outside the walls qualifies, and only where y = 1 is still air,
        // so the step and talismans at z = 36 are kept.
        if ((z < 37 || z > 43 || x < 17 || x > 24) && roll(x, 1, z, 30) && get(level, box, x, 1, z).isAir()) {
          set(level, box, x, 1, z, roll(x, 2, z, 50) ? s(Blocks.FERN) : s(Blocks.MOSS_CARPET));
        }
      }
    }
    irimoya(level, box, 16, 36, 25, 44, fy + 9, 0, Blocks.DEEPSLATE_TILE_STAIRS,
        Blocks.DEEPSLATE_TILE_SLAB, s(Blocks.DEEPSLATE_TILES), BOARD, BOARD, false);
    int fl = fy + 1; // inside floor level
    // shelves of pots and talismans along the back wall
    for (int x = 18; x < 24; x++) {
      set(level, box, x, fl + 1, 42, top(Blocks.DARK_OAK_SLAB));
      set(level, box, x, fl + 3, 42, top(Blocks.DARK_OAK_SLAB));
    }
    for (int x : new int[] {19, 21, 23}) {
      for (int y : new int[] {fl, fl + 2, fl + 4}) {
        set(level, box, x, y, 42, s(Blocks.DECORATED_POT));
      }
    }
    for (int x : new int[] {20, 22}) {
      for (int y : new int[] {fl, fl + 2, fl + 4}) {
        talisman(level, box, x, y, 42, BACK);
      }
    }
    // the work bench with brewing gear and tools
    for (int z = 39; z <= 41; z++) {
      set(level, box, 18, fl, z, upside(Blocks.DARK_OAK_STAIRS, RIGHT));
    }
    set(level, box, 18, fl + 1, 39, s(Blocks.BREWING_STAND));
    frame(level, box, 18, fl + 1, 40, Direction.UP, new ItemStack(Items.GLASS_BOTTLE), true);
    frame(level, box, 18, fl + 1, 41, Direction.UP, new ItemStack(Items.SHEARS), true);
    frame(level, box, 18, fl + 2, 40, RIGHT, new ItemStack(Items.PAPER), true);
    frame(level, box, 18, fl + 2, 41, RIGHT, new ItemStack(Items.PAPER), true);
    set(level, box, 18, fl + 1, 38, s(Blocks.CAULDRON));
    set(level, box, 23, fl, 38, s(Blocks.LECTERN).setValue(BlockStateProperties.HORIZONTAL_FACING, LEFT));
    for (int x = 22; x <= 23; x++) {
      set(level, box, x, fl, 40, top(Blocks.SMOOTH_STONE_SLAB));
      set(level, box, x, fl + 1, 40, Blocks.CARPET.white());
    }
    chest(level, box, 23, fl, 41, LEFT, STORE);
    for (int[] c : new int[][] {{18, 42}, {23, 38}, {18, 38}}) {
      set(level, box, c[0], fl + 5, c[1], s(Blocks.COBWEB));
    }
    set(level, box, 23, fl + 4, 42, s(Blocks.COBWEB));
    set(level, box, 20, fl + 5, 40, s(Blocks.IRON_CHAIN));
    set(level, box, 20, fl + 4, 40, hanging(Blocks.SOUL_LANTERN));
  }

  /**
   * The archery range on the east side: a bamboo fence, the shooting field with a sand backstop and targets at
   * the north end, and the covered shooting hall at the south end with bows and arrows on the wall.
   */
  private void range(WorldGenLevel level, BoundingBox box) {
    // The gap at z 26–28 matches the gravel strip and the stepping stones that lead into the
    // range.
    for (int z = 9; z <= 44; z++) { // the bamboo fence, open in the middle
      if (z < 26 || z > 28) {
        set(level, box, 27, 1, z, s(Blocks.BAMBOO_FENCE));
        set(level, box, 27, 2, z, s(Blocks.BAMBOO_FENCE));
      }
    }
    for (int x = 28; x <= 44; x++) { // the field
      for (int z = 13; z <= 33; z++) {
        set(level, box, x, 0, z, x == 44 ? s(Blocks.GRAVEL) : s(Blocks.GRASS_BLOCK));
      }
    }
    for (int x = 28; x <= 43; x++) { // the sand backstop under a small tiled roof
      set(level, box, x, 0, 9, s(Blocks.SAND));
      for (int y = 1; y <= 3; y++) {
        set(level, box, x, y, 9, s(Blocks.SAND));
      }
      for (int y = 1; y <= 2; y++) {
        set(level, box, x, y, 10, s(Blocks.SAND));
      }
      set(level, box, x, 1, 11, s(Blocks.SAND));
      set(level, box, x, 0, 12, s(Blocks.SAND));
      set(level, box, x, 4, 9, s(Blocks.DEEPSLATE_TILES));
      set(level, box, x, 4, 10, step(Blocks.DEEPSLATE_TILE_STAIRS, BACK));
      set(level, box, x, 3, 11, step(Blocks.DEEPSLATE_TILE_STAIRS, BACK));
      set(level, box, x, 3, 12, bottom(Blocks.DEEPSLATE_TILE_SLAB));
    }
    // Each target is sunk into the backstop face at z = 11 with air cleared above it.
    for (int x : new int[] {31, 34, 37, 40}) { // targets set into the backstop
      set(level, box, x, 1, 11, s(Blocks.TARGET));
      set(level, box, x, 2, 11, AIR);
    }
    for (int x : new int[] {28, 43}) {
      for (int y = 1; y <= 2; y++) {
        set(level, box, x, y, 12, POST);
      }
    }
    for (int x = 28; x <= 42; x++) { // the shooting hall floor
      for (int z = 34; z <= 40; z++) {
        set(level, box, x, 0, z, s(Blocks.STONE_BRICKS));
        set(level, box, x, 1, z, z == 34 ? s(Blocks.STRIPPED_DARK_OAK_WOOD) : s(Blocks.DARK_OAK_PLANKS));
        for (int y = 2; y <= 6; y++) {
          set(level, box, x, y, z, AIR);
        }
      }
    }
    for (int x = 28; x <= 42; x++) { // closed back wall, open front with posts
      for (int y = 2; y <= 6; y++) {
        // Posts every fourth x from 28, plus x = 42 so the last span is closed.
        boolean post = (x - 28) % 4 == 0 || x == 42;
        set(level, box, x, y, 40, post ? POST
            : y == 2 ? BOARD : y == 6 ? log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.X) : BENGARA);
        if (post) {
          set(level, box, x, y, 34, y == 6 ? log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.X) : POST);
        } else if (y == 6) {
          set(level, box, x, y, 34, log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.X));
        }
      }
    }
    // The side walls run only from z = 37 back. z 35–36 stay open like the front.
    for (int z = 37; z < 40; z++) { // the rear halves of the side walls
      for (int x : new int[] {28, 42}) {
        for (int y = 2; y <= 6; y++) {
          set(level, box, x, y, z, z == 37 ? POST : y == 2 ? BOARD : y == 6 ? BOARD : BENGARA);
        }
      }
    }
    for (int x = 28; x <= 42; x++) {
      for (int z = 34; z <= 40; z++) {
        set(level, box, x, 7, z, BOARD);
      }
    }
    irimoya(level, box, 27, 32, 43, 42, 8, 2, Blocks.DEEPSLATE_TILE_STAIRS,
        Blocks.DEEPSLATE_TILE_SLAB, s(Blocks.DEEPSLATE_TILES), BENGARA,
        log(Blocks.STRIPPED_DARK_OAK_LOG, Direction.Axis.Z), true);
    // bows and arrows along the back wall, between the posts
    for (int x = 29; x < 42; x++) {
      if ((x - 28) % 4 != 0) {
        // Even x get a bow, odd x an arrow, and the post columns are skipped.
        frame(level, box, x, 4, 39, BACK, new ItemStack(x % 2 == 0 ? Items.BOW : Items.ARROW), false);
      }
    }
    set(level, box, 35, 5, 39, top(Blocks.DARK_OAK_SLAB));
    set(level, box, 35, 6, 39, candles(Blocks.DYED_CANDLE.white(), 2, true));
    crest(level, box, 34, 5, 39, BACK);
    crest(level, box, 36, 5, 39, BACK);
    set(level, box, 30, 2, 38, s(Blocks.DARK_OAK_FENCE));
    set(level, box, 30, 3, 38, s(Blocks.HAY_BLOCK));
    set(level, box, 41, 2, 38, s(Blocks.BARREL));
    set(level, box, 40, 2, 38, s(Blocks.BARREL));
    for (int x : new int[] {32, 38}) {
      set(level, box, x, 6, 36, hanging(Blocks.LANTERN));
    }
  }

  /**
   * Places the members of the roster who are present: the Kamo head in the shooting hall, the others at the
   * guard posts by the gate, the hall entrance and the altar passage, as far as the posts go.
   */
  private void people(WorldGenLevel level, BoundingBox box) {
    // A separate stream from roster(), so placement draws never shift which people are on the
    // roster.
    RandomSource rot = RandomSource.create(seed ^ 0x7A13L); // seeded per site

    // present() receives the shooting hall position together with the full roster, and only what
    // it returns is placed.
    List<NpcKind> who = present(level, worldPos(35, 2, 36), roster(seed));
    int[][] posts = {{21, 1, 10}, {25, 1, 10}, {8, 3, 21}, {21, 1, 35}};
    int i = 0;
    for (NpcKind k : who) {
      // Any kind that reports kamo() goes into the shooting hall. The others fill the posts in
      // order, and anyone past the fourth post is not placed.
      if (k.kamo()) {
        npcAt(level, box, 35, 2, 36, k, rot, null, null);
      } else if (i < posts.length) {
        int[] p = posts[i++];
        npcAt(level, box, p[0], p[1], p[2], k, rot, null, null);
      }
    }
  }

}
