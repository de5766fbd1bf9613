package com.melberel.jjk.world;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jetbrains.annotations.Nullable;

/**
 * Decides where a structure's rectangular pad goes. Works over an abstract {@link Terrain},
 * with adapters for worldgen and for a live level. A pad is its min corner plus its spans.
 */
public final class Ground {

  /** The slice of the world the site search looks at. */
  public interface Terrain {
    /** Y of the block a pad is founded on: the surface, under foliage and loose plants. */
    int ground(int x, int z);
    /** Fluid covers the ground at this column. */
    boolean wet(int x, int z);
    int seaLevel();
  }

  /**
   * Limits a candidate site must meet. The nominal origin is tried first, then eight
   * origins offset around it; {@code force} in {@link #find} bypasses the limits and
   * takes the nominal origin.
   */
  public record Rules(
    int apron,
    int maxSpread,
    int maxRing,
    float maxWet,
    boolean allowBelowSea
  ) {
    public static Rules of(int apron, int maxSpread, int maxRing) {
      return new Rules(apron, maxSpread, maxRing, 0.08f, false);
    }
  }

  /** A placement verdict: base plus the factors it was judged on. */
  public record Site(int x0, int z0, int base, int spanX, int spanZ,
                     int spread, int ring, float wet) {
    public BlockPos center() {
      return new BlockPos(x0 + spanX / 2, base, z0 + spanZ / 2);
    }
  }

  // Nominal origin first, then the surrounding offsets in fixed, deterministic order.
  private static final int[][] OFFSETS = {
    {0, 0}, {8, 0}, {0, 8}, {-8, 0}, {0, -8}, {8, 8}, {-8, -8}, {8, -8}, {-8, 8},
  };

  /**
   * The site to use, or {@code null} when nothing qualifies. Qualifying candidates
   * are ranked by a weighted score of their factors and the lowest wins.
   */
  @Nullable
  public static Site find(Terrain t, int x0, int z0, int spanX, int spanZ, Rules rules, boolean force) {
    Cache cache = new Cache(t);
    Site best = null;
    float bestScore = Float.MAX_VALUE;
    // Force evaluates only the nominal origin and accepts it whatever its factors, so the result
    // is never null when force is true.
    int tries = force ? 1 : OFFSETS.length;
    for (int i = 0; i < tries; i++) {
      Site s = evaluate(cache, x0 + OFFSETS[i][0], z0 + OFFSETS[i][1], spanX, spanZ, rules);
      boolean ok = force || (
        s.spread() <= rules.maxSpread() &&
        s.ring() <= rules.maxRing() &&
        s.wet() <= rules.maxWet() &&
        (rules.allowBelowSea() || s.base() >= t.seaLevel())
      );
      if (!ok) continue;
      // Wetness is a fraction from 0 to 1, so it is weighted by 40 to compete with block counts.
      // For example, spread 3, ring 4 and wet 0.05 gives 3 + 2 + 2 = 7.
      float score = s.spread() + s.ring() * 0.5f + s.wet() * 40;
      if (score < bestScore) {
        bestScore = score;
        best = s;
      }
      // A clean candidate is good enough; stop searching.
      if (!force && s.spread() <= 2 && s.ring() <= 3 && s.wet() == 0) break;
    }
    return best;
  }

  private static Site evaluate(Cache c, int x0, int z0, int spanX, int spanZ, Rules rules) {
    List<Integer> heights = new ArrayList<>();
    int wet = 0, n = 0;
    // Samples every 4 blocks, clamped so the far edge is always sampled. A span of 10 samples x0,
    // x0+4, x0+8 and x0+9, and a span of 1 gives one sample.
    for (int x = x0; ; x = Math.min(x + 4, x0 + spanX - 1)) {
      for (int z = z0; ; z = Math.min(z + 4, z0 + spanZ - 1)) {
        heights.add(c.ground(x, z));
        if (c.wet(x, z)) wet++;
        n++;
        if (z >= z0 + spanZ - 1) break;
      }
      if (x >= x0 + spanX - 1) break;
    }
    int[] h = heights.stream().mapToInt(Integer::intValue).toArray();
    Arrays.sort(h);
    int median = h[h.length / 2];
    // With 16 samples, lo is index 1 and hi is index 14, so one extreme on each side is ignored.
    int lo = h[(int) Math.floor((h.length - 1) * 0.10)];  // trimmed: outliers don't count toward the spread
    int hi = h[(int) Math.ceil((h.length - 1) * 0.90)];

    // The ring: samples every 4 blocks along the apron's perimeter, scored by their
    // 90th-percentile deviation from the median.
    int a = rules.apron();
    List<Integer> dev = new ArrayList<>();
    // The apron perimeter is sampled at a 4-block stride without clamping, so the far corners may
    // be skipped. An apron of 0 samples the pad's own edge.
    for (int x = x0 - a; x <= x0 + spanX - 1 + a; x += 4) {
      dev.add(Math.abs(c.ground(x, z0 - a) - median));
      dev.add(Math.abs(c.ground(x, z0 + spanZ - 1 + a) - median));
    }
    for (int z = z0 - a; z <= z0 + spanZ - 1 + a; z += 4) {
      dev.add(Math.abs(c.ground(x0 - a, z) - median));
      dev.add(Math.abs(c.ground(x0 + spanX - 1 + a, z) - median));
    }
    int[] d = dev.stream().mapToInt(Integer::intValue).sorted().toArray();
    int ring = d.length == 0 ? 0 : d[(int) Math.ceil((d.length - 1) * 0.90)];
    return new Site(x0, z0, median, spanX, spanZ, hi - lo, ring, (float) wet / n);
  }

  /** Per-search memo: each column's ground height and wetness, packed into one long. */
  private static final class Cache {
    private final Terrain t;
    private final Long2LongOpenHashMap map = new Long2LongOpenHashMap();

    Cache(Terrain t) {
      this.t = t;
      map.defaultReturnValue(Long.MIN_VALUE);
    }

    private long get(int x, int z) {
      long key = BlockPos.asLong(x, 0, z);
      long v = map.get(key);
      if (v == Long.MIN_VALUE) {
        // The height is shifted left one bit with wetness in bit 0, and the arithmetic right shift
        // in ground() restores negative heights. Long.MIN_VALUE marks an empty slot and cannot
        // come from a packed int height.
        v = (long) t.ground(x, z) << 1 | (t.wet(x, z) ? 1 : 0);
        map.put(key, v);
      }
      return v;
    }

    int ground(int x, int z) { return (int) (get(x, z) >> 1); }
    boolean wet(int x, int z) { return (get(x, z) & 1L) != 0L; }
  }

  // -- adapters: the terrains a structure can face -----------------------------

  /** Worldgen-time terrain, read from the structure's generation context. */
  public static Terrain worldgen(Structure.GenerationContext ctx) {
    return new Terrain() {
      @Override
      public int ground(int x, int z) {
        return ctx.chunkGenerator().getFirstOccupiedHeight(x, z,
          Heightmap.Types.OCEAN_FLOOR_WG, ctx.heightAccessor(), ctx.randomState());
      }
      @Override
      public boolean wet(int x, int z) {
        int top = ctx.chunkGenerator().getFirstOccupiedHeight(x, z,
          Heightmap.Types.WORLD_SURFACE_WG, ctx.heightAccessor(), ctx.randomState());
        // The world surface rising above the ocean-floor height means fluid or other non-solid
        // cover sits on the ground here.
        return top > ground(x, z);
      }
      @Override
      public int seaLevel() { return ctx.chunkGenerator().getSeaLevel(); }
    };
  }

  /** Terrain read from a loaded level. */
  public static Terrain live(ServerLevel level) {
    return new Terrain() {
      @Override
      public int ground(int x, int z) {
        // The heightmap gives the Y above the top block, so one is subtracted before walking down
        // past loose cover.
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        return groundBelow(level, x, z, top, level.getMinY());
      }
      @Override
      public boolean wet(int x, int z) {
        // Fluid is checked in the block just above the ground, where water would cover the pad.
        return !level.getFluidState(new BlockPos(x, ground(x, z) + 1, z)).isEmpty();
      }
      @Override
      public int seaLevel() { return level.getSeaLevel(); }
    };
  }

  // -- shaping predicates --------------------------------------------------------

  /** True for blocks that don't count as ground: air, fluids, replaceables, and plant,
   *  snow or ice cover. */
  public static boolean isLoose(BlockState s) {
    if (s.isAir() || !s.getFluidState().isEmpty() || s.canBeReplaced()) return true;
    return s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES) || s.is(Blocks.BAMBOO)
      || s.is(Blocks.CACTUS) || s.is(Blocks.SUGAR_CANE)
      || s.is(Blocks.BROWN_MUSHROOM_BLOCK) || s.is(Blocks.RED_MUSHROOM_BLOCK) || s.is(Blocks.MUSHROOM_STEM)
      || s.is(Blocks.BEE_NEST) || s.is(Blocks.VINE) || s.is(Blocks.COCOA) || s.is(Blocks.MOSS_CARPET)
      || s.is(Blocks.SNOW) || s.is(Blocks.POWDER_SNOW)
      || s.is(Blocks.PUMPKIN) || s.is(Blocks.MELON)
      || s.is(Blocks.MANGROVE_ROOTS) || s.is(Blocks.MUDDY_MANGROVE_ROOTS)
      || s.is(Blocks.POINTED_DRIPSTONE)
      || s.is(Blocks.SWEET_BERRY_BUSH)
      || s.is(Blocks.BIG_DRIPLEAF) || s.is(Blocks.BIG_DRIPLEAF_STEM)
      || s.is(Blocks.AZALEA) || s.is(Blocks.FLOWERING_AZALEA)
      || s.is(Blocks.ICE);
  }

  /** Loose solid cover other than ice. */
  public static boolean isVegetation(BlockState s) {
    // Air and fluids are already loose, so they are excluded here, along with ice, to leave plants
    // and snow.
    return !s.isAir() && s.getFluidState().isEmpty() && isLoose(s) && !s.is(Blocks.ICE);
  }

  /** First Y at or below {@code fromY} (and above {@code minY}) whose block is not loose;
   *  {@code minY} if there is none. */
  public static int groundBelow(BlockGetter level, int x, int z, int fromY, int minY) {
    BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, fromY, z);
    // minY itself is never tested. It is returned as a floor value whether or not that block is
    // loose.
    for (int y = fromY; y > minY; y--) {
      p.setY(y);
      if (!Ground.isLoose(level.getBlockState(p))) return y;
    }
    return minY;
  }

  private Ground() {}
}
