package com.melberel.jjk.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;

/**
 * Builds a hinoki or momiji tree in code. Logs and leaves are planned first, then written.
 * Each leaf's distance is flooded out from the nearest log and capped at {@code 6}; leaves
 * farther than that are not placed.
 */
public record JTreeFeature(String kind, int size) implements Feature {
  /**
   * size is limited to 0 or 1 and defaults to 1 when absent; 0 selects the smaller variant in
   * every measurement below.
   */
  public static final MapCodec<JTreeFeature> CODEC =
      RecordCodecBuilder.mapCodec(i -> i.group(
          Codec.STRING.fieldOf("kind").forGetter(JTreeFeature::kind),
          Codec.intRange(0, 1).optionalFieldOf("size", 1).forGetter(JTreeFeature::size)
      ).apply(i, JTreeFeature::new));

  public MapCodec<JTreeFeature> codec() {
    return CODEC;
  }

  private JWood wood() {
    // Any kind other than "hinoki" builds momiji wood.
    return this.kind.equals("hinoki") ? WorldBlocks.HINOKI : WorldBlocks.MOMIJI;
  }

  /** Collects one tree's logs and leaves before anything is written. */
  private final class Plan {
    final Map<BlockPos, BlockState> logs = new LinkedHashMap<>();
    final Set<BlockPos> leaves = new LinkedHashSet<>();
    final RandomSource r;

    Plan(RandomSource r) {
      this.r = r;
    }

    /**
     * A log always wins over a leaf at the same spot, whichever was planned first, because pad
     * also skips known logs.
     */
    void log(BlockPos p, Direction.Axis axis) {
      this.logs.put(p, wood().log.get().defaultBlockState()
          .setValue(RotatedPillarBlock.AXIS, axis));
      this.leaves.remove(p);
    }

    /**
     * Lays logs along a direction in half-block steps and returns the tip position.
     */
    double[] branch(double x, double y, double z, double dx, double dy, double dz, double len) {
      // The direction is normalised, so len is in blocks.
      double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
      dx /= n;
      dy /= n;
      dz /= n;
      // The axis is vertical once the direction is more than 75% upward; otherwise it is whichever
      // horizontal component is larger.
      Direction.Axis axis = Math.abs(dy) > 0.75 ? Direction.Axis.Y
          : Math.abs(dx) > Math.abs(dz) ? Direction.Axis.X : Direction.Axis.Z;
      // Steps start at 0.5, so the start point itself is not logged; len 3.0 gives 6 samples, and
      // several of them may land in the same block.
      for (double t = 0.5; t <= len; t += 0.5) {
        this.log(BlockPos.containing(x + dx * t, y + dy * t, z + dz * t), axis);
      }
      return new double[]{x + dx * len, y + dy * len, z + dz * len};
    }

    /** Adds a vertically squashed ellipsoid of leaves around a point, ragged at the rim. */
    void pad(double cx, double cy, double cz, double rad, double squash, float ragged) {
      int ri = Mth.ceil(rad);
      for (int dx = -ri; dx <= ri; dx++) {
        for (int dy = -ri; dy <= ri; dy++) {
          for (int dz = -ri; dz <= ri; dz++) {
            // d is the normalised ellipsoid distance; a squash below 1 makes the vertical radius
            // rad * squash.
            double d = (dx * dx + dz * dz) / (rad * rad)
                + (dy * dy) / (rad * rad * squash * squash);
            if (d > 1.0) {
              continue;
            }
            // The rim is thinned at random so the outline looks ragged.
            if (d > 0.6 && this.r.nextFloat() < ragged) {
              continue;
            }
            BlockPos p = BlockPos.containing(cx + dx, cy + dy, cz + dz);
            if (!this.logs.containsKey(p)) {
              this.leaves.add(p);
            }
          }
        }
      }
    }
  }

  @Override
  public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource r, BlockPos o) {
    JWood w = wood();
    BlockState sapling = w.sapling.get().defaultBlockState();
    if (!sapling.canSurvive(level, o)) {
      return false;
    }
    Plan plan = new Plan(r);
    double cx = o.getX() + 0.5;
    double cz = o.getZ() + 0.5;

    if (this.kind.equals("hinoki")) {
      // A straight trunk with leaf layers and short branches above a bare lower third.
      int h = (this.size == 0 ? 11 : 15) + r.nextInt(6);
      // Headroom for the trunk plus the top pad. Height ranges from 11 to 16 for size 0, and from
      // 15 to 20 for size 1.
      if (o.getY() + h + 3 > level.getMaxY()) {
        return false;
      }
      for (int y = 0; y < h; y++) {
        plan.log(o.above(y), Direction.Axis.Y);
      }
      for (BlockPos p : plan.logs.keySet()) {
        // The origin is exempt, since it is the sapling spot itself.
        if (!p.equals(o) && !TreeFeature.validTreePos(level, p)) {
          return false;
        }
      }
      // Leaf layers narrow toward the top; every third layer is a little wider.
      int bare = h / 3;
      for (int y = bare; y <= h; y++) {
        // f falls from 1 at the first leafy layer to 1/(h - bare + 1) at the top, and never
        // reaches 0.
        double f = 1.0 - (double) (y - bare) / (h - bare + 1);
        double rad = 0.9 + f * (this.size == 0 ? 2.4 : 3.3) + (y % 3 == 0 ? 0.6 : 0.0);
        plan.pad(cx, o.getY() + y, cz, rad, 0.35, 0.18F);
        // Every third layer in the lower, wider part gets a short, slightly drooping branch.
        if (y % 3 == 1 && f > 0.25) {
          double a = r.nextDouble() * Math.PI * 2.0;
          plan.branch(cx, o.getY() + y, cz, Math.cos(a), -0.1, Math.sin(a), rad * 0.7);
        }
      }
      plan.pad(cx, o.getY() + h + 1, cz, 0.9, 1.4, 0.0F);
    } else {
      // A short trunk that splits into rising limbs, each with leaf pads at its tip.
      int h = (this.size == 0 ? 3 : 4) + r.nextInt(2);
      // The limbs rise and carry pads, so more headroom is required than the trunk alone. The
      // trunk is 3 to 4 blocks for size 0 and 4 to 5 for size 1.
      if (o.getY() + h + 8 > level.getMaxY()) {
        return false;
      }
      for (int y = 0; y < h; y++) {
        plan.log(o.above(y), Direction.Axis.Y);
      }
      for (BlockPos p : plan.logs.keySet()) {
        if (!p.equals(o) && !TreeFeature.validTreePos(level, p)) {
          return false;
        }
      }
      // There are 3 to 4 limbs for size 0 and 3 to 5 for size 1.
      int limbs = 3 + r.nextInt(size == 0 ? 2 : 3);
      double a = r.nextDouble() * Math.PI * 2.0;
      double top = o.getY() + h;
      for (int i = 0; i < limbs; i++) {
        // The limbs are spread evenly around a random start angle, with a Gaussian jitter.
        a += Math.PI * 2.0 / limbs + r.nextGaussian() * 0.3;
        double len = (this.size == 0 ? 3.2 : 4.5) + r.nextDouble() * 1.5;
        // Each limb climbs steeply while reaching outward.
        double[] tip = plan.branch(cx, o.getY() + h - 1, cz, Math.cos(a), 0.9 + r.nextDouble() * 0.4, Math.sin(a), len);
        double rad = (this.size == 0 ? 2.2 : 2.9) + r.nextDouble() * 0.6;
        plan.pad(tip[0], tip[1] + 0.3, tip[2], rad, 0.42, 0.3F);
        // A second, smaller pad sits lower and further out along the limb's direction.
        plan.pad(tip[0] + Math.cos(a) * 1.2, tip[1] - 0.8, tip[2] + Math.sin(a) * 1.2, rad * 0.8, 0.35, 0.35F);
        top = Math.max(top, tip[1]);
      }
      // The crown pad sits above the highest limb tip, or above the trunk if every tip is lower.
      plan.pad(cx, top + 0.6, cz, this.size == 0 ? 2.0 : 2.8, 0.35, 0.3F);
    }

    // Drop planned logs where a tree may not grow, unless that block is already this log.
    plan.logs.keySet().removeIf(p -> !p.equals(o) && !TreeFeature.validTreePos(level, p)
        && !level.getBlockState(p).is(w.log.get()));
    // Leaf distance to the nearest log, by BFS over the planned leaves, up to 6.
    Map<BlockPos, Integer> dist = new HashMap<>();
    // Every log seeds the search at distance 0, so each leaf gets its distance to the nearest log.
    ArrayDeque<BlockPos> queue = new ArrayDeque<>(plan.logs.keySet());
    for (BlockPos p : queue) {
      dist.put(p, 0);
    }
    while (!queue.isEmpty()) {
      BlockPos p = queue.poll();
      int d = dist.get(p) + 1;
      // Nodes at distance 6 are not expanded. That keeps every stored leaf distance within 1..6,
      // inside the range of LeavesBlock.DISTANCE.
      if (d > 6) {
        continue;
      }
      for (Direction dir : Direction.values()) {
        BlockPos q = p.relative(dir);
        if (plan.leaves.contains(q) && !dist.containsKey(q)) {
          dist.put(q, d);
          queue.add(q);
        }
      }
    }
    // Logs are written before leaves, so leaves are never placed where a log belongs.
    for (Map.Entry<BlockPos, BlockState> e : plan.logs.entrySet()) {
      level.setBlock(e.getKey(), e.getValue(), Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
    }
    BlockState leaf = w.leaves.get().defaultBlockState();
    for (BlockPos p : plan.leaves) {
      Integer d = dist.get(p);
      // Leaves not reached within 6 steps are skipped, as are spots where a tree may not grow.
      if (d == null || !TreeFeature.validTreePos(level, p)) {
        continue;
      }
      level.setBlock(p, leaf.setValue(LeavesBlock.DISTANCE, d), Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
    }
    // Turn grass under the trunk into dirt.
    if (level.getBlockState(o.below()).is(Blocks.GRASS_BLOCK)) {
      level.setBlock(o.below(), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
    }
    return true;
  }
}
