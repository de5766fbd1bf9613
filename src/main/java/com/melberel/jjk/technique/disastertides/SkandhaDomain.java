package com.melberel.jjk.technique.disastertides;

import static com.melberel.jjk.technique.disastertides.DisasterTidesTechnique.SWELL;
import static com.melberel.jjk.technique.disastertides.DisasterTidesTechnique.UP;

import com.melberel.jjk.domain.DomainManager.Domain;
import com.melberel.jjk.domain.DomainPalettes;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.opening.BurstStyle;
import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Horizon of the Captivating Skandha ({@code endless_shore}).
 *
 * <p>The domain splits into a sea on the side the caster faces and a beach behind it, with a palm grove
 * and a small resort. After a calm the sea turns, the tide rises over the beach in steps, swimmers are
 * pushed toward the sea, and fish dart at or glide over those inside.
 */
final class SkandhaDomain {

  private SkandhaDomain() {
  }

  static final int RADIUS = 64;

  private static final int CALM = 60;
  private static final int TIDE_EVERY = 100;
  private static final int TIDE_STEPS = 4;
  private static final int TIDE_STEP = 5;
  /** Past this distance along the facing the ground becomes sea. */
  private static final double SHORE_AT = 5.0;
  /** Behind this distance along the facing the ground becomes grove. */
  private static final double GROVE_AT = -16.0;

  private static final String LAGOON = "lagoon", SHORE = "shore";
  private static final String SCHOOLS = "schools", BIG = "big", SWARM = "swarm";
  private static final String TIDE = "tide", GROVE = "grove", FACING = "facing";

  static DomainSpec.Builder spec() {
    return DomainSpec
        .builder("endless_shore", "Horizon of the Captivating Skandha")
        .subtitle("\u8569\u860a\u5e73\u7dda")
        .style(DomainStyle.TIDE)
      .radius(RADIUS)
        .seconds(20.0f)
        .outside(34250)
      .insideLook(ShellLook.HORIZON).sky(0x1E7FE8, 0xCDF3FF)
      .fog(0xCDF3FF, 170.0f)
      .floor(Blocks.SAND.defaultBlockState(), Blocks.SANDSTONE.defaultBlockState())
      .light(13)
      .anim("domain_dagon")
      .timing(10, 14, 24)
      .opening(OpeningScript.builder()
          .burst(BurstStyle.WAVE)
          .burstCue(DisasterTidesTechnique.WAVES)
          .onHush(SkandhaDomain::hush)
          .build())
        .onCharge(SkandhaDomain::charge)
      .interior(SkandhaDomain::build)
        .onOpen(SkandhaDomain::open)
        .onTick(SkandhaDomain::tick)
        .onClose(SkandhaDomain::close)
        .sureHitVisual(SkandhaDomain::deathSwarm);
  }

  private static void charge(Domain d, LivingEntity owner, int t) {
    ServerLevel level = d.level;
    Vec3 feet = owner.position().add(0, 0.1, 0);
    if (t == 1) Sfx.play(level, feet, SWELL, 1.4f, 0.8f);
    // The ripple grows by 0.25 blocks per charge tick, starting from 3.
    if (t % 4 == 1)
      Fx.one(level, DisasterTidesTechnique.ripple(UP, 3 + t * 0.25, 18), feet, Vec3.ZERO);
    if (t % 3 == 0)
      Fx.ring(level, DisasterTidesTechnique.foam(0.08f), feet, UP, 1.2 + t * 0.1, 12, 0.08f);
    if (t % 5 == 0)
      Fx.one(level, DisasterTidesTechnique.bubble(),
          owner.position().add(0, owner.getBbHeight() * 0.6, 0),
          new Vec3(0, 0.04, 0));
    // The gather fires six ticks before charging ends.
    if (t == d.spec.chargeTicks - 6)
      Fx.gather(level, owner.position().add(0, 1.0, 0), 0x7FE3F0, 6.0, 30, 6);
  }

  /** The facing direction comes from the caster's look yaw once and is cached for the whole domain. */
  static Vec3 facing(Domain d) {
    // The first call fixes the facing, so later changes to lookYaw have no effect.
    if (d.extra.get(FACING) instanceof Vec3 cached) return cached;
    double y = Math.toRadians(d.lookYaw);
    // Yaw 0 points toward +Z, and yaw 90° toward -X.
    Vec3 f = new Vec3(-Math.sin(y), 0.0, Math.cos(y));
    d.extra.put(FACING, f);
    return f;
  }

  /** Signed distance from the center along the facing axis: + = toward the sea, − = toward the beach and grove. */
  static double side(Domain d, double x, double z) {
    Vec3 f = facing(d);
    // This is a dot product with the unit facing. For example, facing +Z, a point 10 blocks south
    // of center gives 10 and one 10 north gives -10.
    return (x - d.center.x) * f.x + (z - d.center.z) * f.z;
  }

  private static void build(Domain d, LivingEntity owner) {
    RandomSource r = d.random();
    double radius = d.radius;
    Vec3 f = facing(d);
    int rr = (int) Math.ceil(radius);

    Set<BlockPos> water = new HashSet<>();
    // water depth per surface cell; the sea gets deeper further out
    Map<BlockPos, Integer> depth = new HashMap<>();
    List<BlockPos> groveGround = new ArrayList<>();
    List<BlockPos> beach = new ArrayList<>();
    for (int x = -rr; x <= rr; x++)
      for (int z = -rr; z <= rr; z++) {
        // A 2-block margin keeps terrain changes off the shell wall.
        if (Math.sqrt(x * x + z * z) > radius - 2.0) continue;
        BlockPos g = d.groundAt(d.center.x + x, d.center.z + z);
        if (g == null) continue;
        double sd = side(d, d.center.x + x, d.center.z + z);
        if (sd > SHORE_AT) {
          // Water depth grows one block per 9 blocks past the shoreline and is capped at 4. For
          // example, sd 5 to 13.9 gives 1, sd 14 gives 2, sd 23 gives 3, and sd 32 or more gives
          // 4.
          int dep = (int) Math.min(4, 1 + (sd - SHORE_AT) / 9.0);
          for (int k = 0; k < dep; k++) water.add(g.below(k));
          depth.put(g, dep);
        } else if (sd < GROVE_AT + DomainPalettes.hash(g.getX(), g.getZ(), 9) * 3) {
          groveGround.add(g);
        } else if (g.getY() == d.floorY && sd > GROVE_AT + 1) {
          beach.add(g);
        }
      }
    // Sealing runs before any water is placed, so cells it drops never get water. The depth map
    // still lists their columns, which is why the ocean loop checks the water set again.
    sealFluid(d, water);

    // ── ocean: water, sea bed, kelp, coral and seagrass ──
    List<Vec3> lagoon = new ArrayList<>();
    List<Vec3> shore = new ArrayList<>();
    Map<BlockPos, BlockState> sea = new LinkedHashMap<>();
    BlockState still = Blocks.WATER.defaultBlockState();
    BlockState sand = Blocks.SAND.defaultBlockState();
    BlockState[] bed = {
        sand, sand, sand, Blocks.GRAVEL.defaultBlockState(), Blocks.PRISMARINE.defaultBlockState(),
        Blocks.CLAY.defaultBlockState()
    };
    Block[] coralBlocks = {
        Blocks.TUBE_CORAL_BLOCK, Blocks.BRAIN_CORAL_BLOCK, Blocks.BUBBLE_CORAL_BLOCK,
        Blocks.FIRE_CORAL_BLOCK, Blocks.HORN_CORAL_BLOCK
    };
    Block[] corals = {
        Blocks.TUBE_CORAL, Blocks.BRAIN_CORAL, Blocks.BUBBLE_CORAL, Blocks.FIRE_CORAL, Blocks.HORN_CORAL,
        Blocks.TUBE_CORAL_FAN, Blocks.BRAIN_CORAL_FAN, Blocks.HORN_CORAL_FAN, Blocks.FIRE_CORAL_FAN
    };
    for (BlockPos g : depth.keySet()) {
      int dep = depth.get(g);
      // Skips columns whose surface cell was removed by sealing.
      if (!water.contains(g)) continue;
      clearAbove(d, g);
      // Each lower cell is checked on its own, since sealing may have dropped only part of a
      // column.
      for (int k = 0; k < dep; k++) if (water.contains(g.below(k))) sea.put(g.below(k), still);
      BlockPos floor = g.below(dep);
      sea.put(floor, dep >= 3 && r.nextInt(5) == 0
          ? coralBlocks[r.nextInt(coralBlocks.length)].defaultBlockState()
          : bed[r.nextInt(bed.length)]);
      // points on the water surface for foam near the shore and sparkles on the lagoon
      Vec3 top = Vec3.atBottomCenterOf(g).add(0, 0.95, 0);
      double sd = side(d, top.x, top.z);
      if (sd < SHORE_AT + 4) shore.add(top);
      if (r.nextFloat() < 0.12f) lagoon.add(top);
      BlockPos above = floor.above();
      if (dep >= 3 && r.nextInt(7) == 0 && water.contains(above)) {
        // Kelp height h is between 1 and dep-1. For example, dep 3 gives h 1 or 2. When h is 1,
        // the loop places no kelp plant and only the kelp tip goes directly above the floor.
        int h = Math.min(dep - 1, 1 + r.nextInt(dep));
        for (int k = 0; k < h - 1; k++) sea.put(above.above(k), Blocks.KELP_PLANT.defaultBlockState());
        sea.put(above.above(Math.max(0, h - 1)), Blocks.KELP.defaultBlockState());
      } else if (dep >= 2 && r.nextInt(6) == 0 && water.contains(above)) {
        sea.put(above, corals[r.nextInt(corals.length)].defaultBlockState());
      } else if (r.nextInt(5) == 0 && water.contains(above) && dep >= 2) {
        sea.put(above, Blocks.SEAGRASS.defaultBlockState());
      } else if (dep == 1 && r.nextInt(40) == 0) {
        // Only one-block-deep cells get a sea pickle, and it replaces the surface water entry at g
        // itself.
        sea.put(g, Blocks.SEA_PICKLE.defaultBlockState());
      }
    }
    // The staging key is the negated side distance, so cells far out at sea get the smallest keys.
    d.placeStaged(sea, 0, 40, p -> -side(d, p.getX() + 0.5, p.getZ() + 0.5));
    d.extra.put(LAGOON, lagoon);
    d.extra.put(SHORE, shore);

    // ── the resort; driftwood, tide and palms keep clear of it ──
    Set<BlockPos> resort = resort(d, f);

    // ── driftwood on the dry sand ──
    for (int i = 0; i < radius / 12; i++) {
      BlockPos g = beach.isEmpty() ? null : beach.get(r.nextInt(beach.size()));
      // Driftwood goes only at sd of -3 or less and at least 4 cells from the resort. A rejected
      // try is not retried, so fewer than radius/12 logs may appear (5 tries at radius 64).
      if (g == null || side(d, g.getX() + 0.5, g.getZ() + 0.5) > -3 || near(resort, g, 4)) continue;
      // a log lying along X or Z
      boolean alongX = r.nextBoolean();
      BlockState log = Blocks.STRIPPED_OAK_LOG.defaultBlockState()
          .setValue(RotatedPillarBlock.AXIS, alongX ? Direction.Axis.X : Direction.Axis.Z);
      for (int k = 0; k < 2 + r.nextInt(2); k++)
        d.place(g.above().offset(alongX ? k : 0, 0, alongX ? 0 : k), log);
    }
    // dry grass tufts on the back of the beach
    for (BlockPos g : beach) {
      double sd = side(d, g.getX() + 0.5, g.getZ() + 0.5);
      // Grass tufts only behind sd -10, one chance in 14, and two cells clear of the resort.
      if (sd < -10 && r.nextInt(14) == 0 && !near(resort, g, 2))
        d.place(g.above(), Blocks.SHORT_DRY_GRASS.defaultBlockState());
    }

    // ── tide queue: beach cells not under the resort, seaward first ──
    List<BlockPos> tide = new ArrayList<>();
    for (BlockPos g : beach)
      if (!near(resort, g, 0)) tide.add(g);
    // Sorted by descending side distance, so cells nearest the sea come first in the queue.
    tide.sort(Comparator.comparingDouble(p -> -side(d, p.getX() + 0.5, p.getZ() + 0.5)));
    d.extra.put(TIDE, tide);

    // ── palm grove: grass ground behind the beach with undergrowth, then the palms ──
    BlockState[] soil = {
        Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState(),
        Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.PODZOL.defaultBlockState(),
        Blocks.COARSE_DIRT.defaultBlockState()
    };
    for (BlockPos g : groveGround) {
      double sd = side(d, g.getX() + 0.5, g.getZ() + 0.5);
      // the grove thins out toward the beach
      if (sd > GROVE_AT - 5 && r.nextFloat() < (sd - GROVE_AT + 5) / 8.0) continue;
      d.place(g, soil[r.nextInt(soil.length)]);
      int roll = r.nextInt(1000);
      BlockPos up = g.above();
      if (roll < 140) d.place(up, Blocks.SHORT_GRASS.defaultBlockState());
      else if (roll < 210) d.place(up, Blocks.FERN.defaultBlockState());
      else if (roll < 235) tall(d, up, Blocks.LARGE_FERN.defaultBlockState());
      else if (roll < 255) d.place(up, Blocks.BUSH.defaultBlockState());
      else if (roll < 261) d.place(up, Blocks.FIREFLY_BUSH.defaultBlockState());
      else if (roll < 265) d.place(up, Blocks.TORCHFLOWER.defaultBlockState());
      else if (roll < 272) d.place(up, Blocks.PINK_PETALS.defaultBlockState());
    }
    List<Vec3> palms = new ArrayList<>();
    // At radius 64 this asks for 18 palms, with at most 180 placement tries.
    int wantPalms = (int) (radius / 3.5);
    for (int tries = 0; tries < wantPalms * 10 && palms.size() < wantPalms; tries++) {
      double a = r.nextDouble() * Math.PI * 2;
      // The square root spreads points evenly by area instead of crowding the center.
      double dist = Math.sqrt(r.nextDouble()) * radius * 0.88;
      double x = d.center.x + Math.cos(a) * dist;
      double z = d.center.z + Math.sin(a) * dist;
      double sd = side(d, x, z);
      // Palms never stand at sd above -3. Between the grove edge and -3, a palm is allowed only
      // while the count is a multiple of 4, which keeps the beach sparse.
      if (sd > -3 || (sd > GROVE_AT && palms.size() % 4 != 0)) continue;
      BlockPos s0 = d.surface(x, z);
      if (s0 == null || near(resort, s0, 4)) continue;
      Vec3 at = Vec3.atBottomCenterOf(s0);
      boolean crowded = false;
      for (Vec3 p : palms) crowded |= p.distanceTo(at) < 6;
      if (crowded) continue;
      // This is the vertical room under the dome at that horizontal distance, less the ground's
      // height above the center and a 5-block margin. For example, radius 64, dist 40 and ground
      // at center height give about 50 - 0 - 5 = 44.
      int roomUp = (int) (Math.sqrt(Math.max(0, radius * radius - dist * dist))
          - (s0.getY() - d.center.y) - 5);
      if (roomUp < 10) continue;
      // Trunk height is 9 to 13, lowered to the room available.
      palms.add(palm(d, s0, Math.min(roomUp, 9 + r.nextInt(5)), r));
    }
    d.extra.put(GROVE, palms);

    // ── fish schools circling the sea ──
    Vec3 seaC = d.center.add(f.scale(radius * 0.5));
    List<DomainProp> schools = new ArrayList<>();
    double ground = d.groundY() + 1.0;
    addSchool(d, schools, 16, seaC, radius * 0.32, ground + 1.2, 0.02, 0.6, 0.6f, 0.9f, r);
    addSchool(d, schools, 14, seaC, radius * 0.20, ground + 3.8, -0.03, 0.8, 0.55f, 0.85f, r);
    addSchool(d, schools, 12, seaC, radius * 0.38, ground + 8.0, 0.016, 1.2, 0.8f, 1.1f, r);
    d.extra.put(SCHOOLS, schools);

    // ── big fish: a few huge slow swimmers high over the sea ──
    List<DomainProp> big = new ArrayList<>();
    addSchool(d, big, 5, seaC, radius * 0.30, ground + radius * 0.30, -0.008, 2.0, 3.0f, 4.2f, r);
    d.extra.put(BIG, big);

    // ── empty list for the sure-hit swarm ──
    d.extra.put(SWARM, new ArrayList<DomainProp>());
  }

  private static boolean near(Set<BlockPos> cells, BlockPos g, int dist) {
    for (BlockPos c : cells)
      if (Math.abs(c.getX() - g.getX()) <= dist && Math.abs(c.getZ() - g.getZ()) <= dist) return true;
    return false;
  }

  /**
   * The resort: a red and white wool parasol on a birch pole, two sunbeds and a towel. Returns the ground
   * cells under it, which the driftwood, tide and palms keep clear of.
   */
  private static Set<BlockPos> resort(Domain d, Vec3 f) {
    // The facing is snapped to the nearest cardinal direction. A tie goes to north or south.
    Direction toSea = Math.abs(f.x) > Math.abs(f.z)
        ? (f.x > 0 ? Direction.EAST : Direction.WEST)
        : (f.z > 0 ? Direction.SOUTH : Direction.NORTH);
    Direction across = toSea.getClockWise();
    // The pole stands 7 blocks to the side of the center and 4 blocks landward, on the floor level
    // plus one.
    BlockPos pole = new BlockPos(d.centerBlock().getX(), d.floorY + 1, d.centerBlock().getZ())
        .relative(across, 7).relative(toSea, -4); // to the side and up the beach from the center

    // pole, then a two-tier parasol of wool with carpet at its rim
    BlockState log = Blocks.STRIPPED_BIRCH_LOG.defaultBlockState();
    Set<BlockPos> ground = new HashSet<>();
    for (int y = 0; y < 3; y++) d.place(pole.above(y), log);
    BlockState red = Blocks.WOOL.red().defaultBlockState(), white = Blocks.WOOL.white().defaultBlockState();
    for (int dx = -2; dx <= 2; dx++)
      for (int dz = -2; dz <= 2; dz++) {
        int m = Math.abs(dx) + Math.abs(dz);
        // The parasol is a diamond of Manhattan radius 3. The top tier (m ≤ 1) sits at +3, and the
        // ring at +2 ends in carpet at m == 3.
        if (m > 3) continue;
        BlockState cloth = (dx > 0) == (dz > 0) ? red : white; // se and nw quarters red, the others white
        if (m <= 1) d.place(pole.offset(dx, 3, dz), cloth);
        else d.place(pole.offset(dx, 2, dz),
            m == 3 ? (cloth == red ? Blocks.CARPET.red() : Blocks.CARPET.white()).defaultBlockState() : cloth);
      }
    // Only the block under the pole is recorded, not the parasol's footprint, so neighbours may
    // still take the tide under the canopy.
    ground.add(pole.below());

    // two sunbeds: a stair head and two slabs each
    for (int k : new int[] {-1, 1}) {
      BlockPos back = pole.relative(across, k).relative(toSea, -1);
      d.place(back, Blocks.BIRCH_STAIRS.defaultBlockState().setValue(StairBlock.FACING, toSea.getOpposite()));
      for (int s = 1; s <= 2; s++) d.place(back.relative(toSea, s), Blocks.BIRCH_SLAB.defaultBlockState());
      for (int s = 0; s <= 2; s++) ground.add(back.relative(toSea, s).below());
    }
    // a towel beside them
    for (int s = 0; s < 3; s++) {
      BlockPos t = pole.relative(across, 3).relative(toSea, s - 1);
      d.place(t, Blocks.CARPET.lightBlue().defaultBlockState());
      ground.add(t.below());
    }
    return ground;
  }

  private static void tall(Domain d, BlockPos at, BlockState lower) {
    d.place(at, lower.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER));
    d.place(at.above(), lower.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER));
  }

  /** A leaning palm: jungle-log trunk, persistent-leaf crown, cocoa pods. Returns the center of the trunk's top. */
  private static Vec3 palm(Domain d, BlockPos base, int h, RandomSource r) {
    double lean = r.nextDouble() * Math.PI * 2; // the direction the trunk tips over toward
    double lx = Math.cos(lean), lz = Math.sin(lean);
    BlockState log = Blocks.JUNGLE_LOG.defaultBlockState();
    BlockPos top = base, prev = null;
    for (int i = 0; i < h; i++) {
      // The offset is 3·(i/h)². For example, h 10 and i 9 give 2.43, which rounds to a 2-block
      // shift just under the crown.
      double k = (i * i) / (double) (h * h) * 3.0; // lean grows near the crown
      top = base.offset((int) Math.round(lx * k), i, (int) Math.round(lz * k));
      // keep the trunk connected where it shifts sideways
      if (prev != null && (prev.getX() != top.getX() || prev.getZ() != top.getZ()))
        d.place(new BlockPos(top.getX(), prev.getY(), top.getZ()), log);
      d.place(top, log);
      prev = top;
    }
    BlockState leaves = Blocks.JUNGLE_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
    d.place(top.above(), leaves);
    int fronds = 8 + r.nextInt(2);
    for (int fr = 0; fr < fronds; fr++) {
      double a = Math.PI * 2 * fr / fronds + r.nextGaussian() * 0.12;
      int len = 4 + r.nextInt(2);
      for (int s = 1; s <= len; s++) {
        // For s of 1 and 2, dy is +1. Then dy is 0, -1 and -2 for s 3, 4 and 5.
        int dy = s <= 2 ? 1 : 1 - (s - 2); // fronds rise, then droop
        d.place(top.offset((int) Math.round(Math.cos(a) * s), dy, (int) Math.round(Math.sin(a) * s)), leaves);
      }
    }
    for (int c = 0; c < 2 + r.nextInt(2); c++) {
      Direction dir = Direction.Plane.HORIZONTAL.getRandomDirection(r);
      // The pod faces back toward the top log it hangs on. Repeated random directions may
      // overwrite the same pod.
      d.place(top.relative(dir), Blocks.COCOA.defaultBlockState()
          .setValue(CocoaBlock.FACING, dir.getOpposite()).setValue(CocoaBlock.AGE, 2));
    }
    return Vec3.atCenterOf(top);
  }

  private static void addSchool(Domain d, List<DomainProp> out, int n, Vec3 around, double radius,
      double y, double speed, double bob, float minScale, float maxScale, RandomSource r) {
    double start = r.nextDouble() * Math.PI * 2;
    Vec3 c = new Vec3(around.x, y, around.z);
    for (int i = 0; i < n; i++) {
      // Fish spread over 0.6π (108°) of the circle starting at a random angle, so they form a
      // group.
      double a = start + (i / (double) n) * Math.PI * 0.6 + r.nextGaussian() * 0.08; // a school, not a ring
      double lane = radius + r.nextGaussian() * 1.5;
      Vec3 pos = c.add(Math.cos(a) * lane, r.nextGaussian() * 0.6, Math.sin(a) * lane);
      // Positions outside the domain are dropped, so a school can hold fewer than n fish.
      if (!d.contains(pos)) continue;
      DomainProp fish = d.prop(PropKind.FISH, pos, 0f, minScale + r.nextFloat() * (maxScale - minScale));
      fish.orbit(new Vec3(c.x, pos.y, c.z), lane, speed * (0.9 + r.nextDouble() * 0.2), bob);
      out.add(fish);
    }
  }

  /** Over a few passes, drops water cells outside the shell, without a solid floor, or with an open side. */
  private static void sealFluid(Domain d, Set<BlockPos> cells) {
    ServerLevel level = d.level;
    for (int pass = 0; pass < 6; pass++) {
      List<BlockPos> leak = new ArrayList<>();
      for (BlockPos g : cells) {
        // Cells outside the shell or without a solid block below always leak. Removing cells can
        // expose their neighbours, which is why this repeats for up to six passes.
        if (!d.insideShell(g) || !solid(level, g.below())) {
          leak.add(g);
          continue;
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
          BlockPos n = g.relative(dir);
          // A horizontal neighbour seals only if it is another water cell or solid.
          if (!cells.contains(n) && !solid(level, n)) {
            leak.add(g);
            break;
          }
        }
      }
      if (leak.isEmpty()) return;
      leak.forEach(cells::remove);
    }
  }

  private static boolean solid(ServerLevel level, BlockPos p) {
    BlockState s = level.getBlockState(p);
    // Solid here means no fluid and a non-empty collision shape.
    return s.getFluidState().isEmpty() && !s.getCollisionShape(level, p).isEmpty();
  }

  private static void clearAbove(Domain d, BlockPos g) {
    BlockState above = d.level.getBlockState(g.above());
    // Only replaceable non-air blocks such as plants are cleared. Anything else above is left in
    // place.
    if (!above.isAir() && above.canBeReplaced()) d.clear(g.above());
  }

  /** Hush: a single water drip at tick 30. */
  private static void hush(Domain d, LivingEntity owner, int t) {
    if (t == 30)
      Fx.sound(d.level, owner.position().add(0, 1.6, 0), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER,
          1.6f, 0.9f);
  }

  /**
   * Opening effects: rings on the ground, the sun's glow, a foam front running in from the sea toward the
   * shore, then rising xylophone notes, a bell and waves.
   */
  private static void open(Domain d, LivingEntity owner) {
    ServerLevel level = d.level;
    double radius = d.radius;
    Vec3 ground = new Vec3(d.center.x, d.groundY() + 1.05, d.center.z);
    Sfx.play(level, d.center, DisasterTidesTechnique.SKANDHA_OPEN, 3.0f);
    Fx.one(level, Fx.particle(FxKind.RING).color(0xEAFBFF).to(0x7FE3F0)
        .size((float) (radius / 0.8), (float) (radius * 0.6 / 0.8)).life(34).flat(UP).easeOut().build(), ground, Vec3.ZERO);
    Fx.ring(level, Fx.particle(FxKind.FLARE).color(0xFFFFFF).to(0x7FE3F0).size(0.3f, 0).life(16).flash().build(), ground, UP, radius * 0.8, 40, 0);
    Fx.glow(level, sun(d), 0xFFF6D8, 9.0f, 40);
    // a foam front runs toward the shore in ten steps
    Vec3 f = facing(d);
    Vec3 across = new Vec3(-f.z, 0, f.x);
    for (int s = 0; s < 10; s++) {
      final int k = s;
      Scheduler.later(s * 4, () -> {
        // The front runs from radius-3 toward the shoreline. For example, at radius 64, step 0 is
        // at 61 and step 9 is at about 10.6.
        double along = (radius - 3) * (1 - k / 10.0) + (SHORE_AT * k / 10.0); // from the far sea to the shoreline
        double half = Math.sqrt(Math.max(1, radius * radius - along * along)) * 0.9;
        Vec3 mid = ground.add(f.scale(along)).add(0, 0.4, 0);
        for (double x = -half; x <= half; x += 2.5)
          Fx.one(level, DisasterTidesTechnique.foam(0.14f), mid.add(across.scale(x)),
              f.scale(-0.1).add(0, 0.06, 0));
      });
    }
    // rising xylophone notes, then a bell
    float[] notes = {1.0f, 1.26f, 1.5f, 2.0f};
    for (int i = 0; i < notes.length; i++) {
      float p = notes[i];
      Scheduler.later(30 + i * 3, () ->
          Fx.sound(level, d.center, SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE.value(), 1.6f, p));
    }
    Scheduler.later(44, () -> Fx.sound(level, d.center, SoundEvents.NOTE_BLOCK_BELL.value(), 1.6f, 1.5f));
    Scheduler.later(36, () -> Sfx.play(level, d.center.add(f.scale(radius * 0.4)), DisasterTidesTechnique.WAVES, 2.5f));
  }

  /** Close: an inward foam ring and splash sounds at the center. */
  private static void close(Domain d, @Nullable LivingEntity owner) {
    Vec3 ground = new Vec3(d.center.x, d.groundY() + 1.0, d.center.z);
    Fx.ring(d.level, DisasterTidesTechnique.foam(0.14f), ground, UP, d.radius * 0.6, 80, -0.3f);
    Fx.sound(d.level, d.center, SoundEvents.BUCKET_FILL, 2.0f, 0.5f);
    Fx.sound(d.level, d.center, SoundEvents.GENERIC_SPLASH, 2.0f, 0.5f);
  }

  private static void tick(Domain d, LivingEntity owner, List<LivingEntity> inside) {
    ServerLevel level = d.level;
    RandomSource r = level.getRandom();
    int t = d.activeAge();
    ambience(d, t, r);

    // the owner swims faster and heals while in the water
    if (t % 20 == 0 && owner.isInWater()) {
      owner.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 30, 0, false, false, true));
      owner.addEffect(new MobEffectInstance(MobEffects.SPEED, 30, 1, false, false, true));
      owner.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 30, 0, false, false, true));
    }

    if (t < CALM) return;
    // The turn fires exactly once, on the first tick after the calm.
    if (t == CALM) turn(d, inside);

    int since = t - CALM;
    // Tide steps 1 to 4 fire at ages 160, 260, 360 and 460. After step 4, no more fire.
    if (since > 0 && since % TIDE_EVERY == 0 && since / TIDE_EVERY <= TIDE_STEPS) tide(d, since / TIDE_EVERY);

    // current: everyone in the water is slowed and pushed toward the sea
    if (t % 40 == 0) {
      Vec3 f = facing(d);
      for (LivingEntity e : Aim.around(level, d.center, d.radius, owner)) {
        // Entities within a block of the wall are left alone.
        if (!e.isInWater() || !d.affects(e) || e.position().distanceTo(d.center) > d.radius - 1) continue;
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 1, false, false, true));
        Aim.addPush(e, f.scale(0.3));
        Fx.ring(level, DisasterTidesTechnique.foam(0.08f), e.position().add(0, 0.3, 0), UP, 1.2, 14, 0.06f);
        Fx.one(level, DisasterTidesTechnique.ripple(UP, 2.4, 16), e.position().add(0, 0.2, 0), Vec3.ZERO);
      }
    }

    // a school darts at a random target inside
    if (t % 40 == 20 && !inside.isEmpty()) {
      List<DomainProp> schools = props(d, SCHOOLS);
      LivingEntity prey = inside.get(r.nextInt(inside.size()));
      // With no schools left, the dart starts from a random point on the wall.
      Vec3 from = schools.isEmpty() ? edge(d, r) : schools.get(r.nextInt(schools.size())).position().add(0, 0.4, 0);
      Sfx.play(level, from, DisasterTidesTechnique.SCHOOL, 1.2f, 0.9f);
      Fx.streaks(level, from, prey.position().add(0, prey.getBbHeight() * 0.6, 0), 0x7FE3F0, 6);
    }

    // a big fish glides over a target, bites, then returns to its orbit
    if (t % 100 == 60 && !inside.isEmpty()) {
      List<DomainProp> big = props(d, BIG);
      if (!big.isEmpty()) {
        DomainProp giant = big.get(r.nextInt(big.size()));
        LivingEntity e = inside.get(r.nextInt(inside.size()));
        Vec3 home = giant.position();
        Vec3 seaC = d.center.add(facing(d).scale(d.radius * 0.5));
        // This is the horizontal distance from the sea center, used as the orbit radius on return.
        double lane = Math.sqrt(Math.pow(home.x - seaC.x, 2) + Math.pow(home.z - seaC.z, 2));
        Vec3 over = e.position().add(0, e.getBbHeight() + 3.5, 0);
        giant.setYRot(DisasterTidesTechnique.yaw(over.subtract(home)));
        // The bite lands at tick 22, just before the 24-tick glide ends. The return starts at 34
        // and the orbit resumes 31 ticks later, once the 30-tick glide back is done.
        giant.glideTo(over, 24);
        Scheduler.later(22, () -> {
          if (giant.isRemoved()) return;
          giant.special();
          Sfx.play(level, over, DisasterTidesTechnique.BITE, 1.6f, 0.5f);
          Fx.sound(level, over, SoundEvents.ELDER_GUARDIAN_AMBIENT, 1.2f, 0.6f);
        });
        Scheduler.later(34, () -> {
          if (giant.isRemoved()) return;
          giant.glideTo(home, 30);
          Scheduler.later(31, () -> {
            if (!giant.isRemoved()) giant.orbit(new Vec3(seaC.x, home.y, seaC.z), lane, -0.02, 2.0);
          });
        });
      }
    }
  }

  // ── tide: each step floods the beach further inland ──
  static void tide(Domain d, int step) {
    ServerLevel level = d.level;
    // The shoreline line moves 5 blocks inland per step: 0, -5, -10, then -15.
    double line = SHORE_AT - step * TIDE_STEP; // the shoreline moves inland as the sea rises
    // Without a stored queue, the tide does nothing.
    List<BlockPos> path = d.extra.get(TIDE) instanceof List<?> l ? cast(l) : List.of();
    Set<BlockPos> wet = new HashSet<>();
    for (BlockPos g : path) {
      if (side(d, g.getX() + 0.5, g.getZ() + 0.5) <= line) continue; // not reached by this step
      BlockState above = level.getBlockState(g.above());
      // Skips cells that already hold fluid or have a non-replaceable block above.
      if ((!above.isAir() && !above.canBeReplaced()) || !level.getBlockState(g).getFluidState().isEmpty()) continue;
      wet.add(g);
    }
    // drop cells the water would leak out of
    for (int pass = 0; pass < 6; pass++) {
      List<BlockPos> leak = new ArrayList<>();
      for (BlockPos g : wet) {
        if (!solid(level, g.below())) {
          leak.add(g);
          continue;
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
          BlockPos n = g.relative(dir);
          // Unlike sealFluid, existing water next to a cell counts as a seal here.
          if (!wet.contains(n) && !solid(level, n) && !level.getFluidState(n).is(FluidTags.WATER)) {
            leak.add(g);
            break;
          }
        }
      }
      if (leak.isEmpty()) break;
      leak.forEach(wet::remove);
    }
    Vec3 f = facing(d);
    Vec3 across = new Vec3(-f.z, 0, f.x);
    BlockState still = Blocks.WATER.defaultBlockState();
    for (BlockPos g : wet) {
      double lat = (g.getX() + 0.5 - d.center.x) * across.x + (g.getZ() + 0.5 - d.center.z) * across.z;
      // The delay maps lateral position from -radius to +radius onto 0 to 20 ticks. The center
      // gets 10.
      int delay = (int) ((lat + d.radius) / (2 * d.radius) * 20); // the tide sweeps across as a wave
      clearAbove(d, g);
      d.placeLater(delay, g, still);
    }
    // foam front + wave sounds
    Vec3 mid = new Vec3(d.center.x, d.groundY() + 0.4, d.center.z).add(f.scale(line + 2.5));
    // This is half the chord width at the shoreline. Math.max keeps the root defined when the line
    // lies beyond the radius.
    double half = Math.sqrt(Math.max(1, d.radius * d.radius - line * line)) * 0.9;
    for (double s = -half; s <= half; s += 2.2) {
      int delay = (int) ((s + d.radius) / (2 * d.radius) * 20);
      Vec3 p = mid.add(across.scale(s));
      Scheduler.later(delay, () ->
          Fx.one(level, DisasterTidesTechnique.foam(0.14f), p, f.scale(-0.08).add(0, 0.06, 0)));
    }
    for (int k = -1; k <= 1; k++)
      Sfx.play(level, mid.add(across.scale(k * half * 0.6)), DisasterTidesTechnique.WAVES, 2.2f);
    // Holds the last step that ran.
    d.extra.put("tide_step", step);
  }

  @SuppressWarnings("unchecked")
  private static <T> List<T> cast(List<?> l) {
    return (List<T>) l;
  }

  // ── sure-hit visual: a swarm of fish lunges at the victim ──
  private static void deathSwarm(Domain d, LivingEntity owner, LivingEntity victim, String key) {
    ServerLevel level = d.level;
    RandomSource r = level.getRandom();
    boolean swarm = key != null && key.contains("fish_swarm");
    Vec3 c = victim.position().add(0, victim.getBbHeight() * 0.55, 0);
    Sfx.play(level, c, DisasterTidesTechnique.BITE, 1.4f);
    Fx.burst(level, DisasterTidesTechnique.foam(0.1f), c, swarm ? 24 : 12, 0.35f);
    Fx.spawn(level, ParticleTypes.SPLASH, c, swarm ? 30 : 16, 0.6, 0.1);
    // Makes sure a swarm list exists before props() reads it.
    if (!(d.extra.get(SWARM) instanceof List)) d.extra.put(SWARM, new ArrayList<DomainProp>());
    List<DomainProp> alive = props(d, SWARM);
    int n = swarm ? 12 : 7;
    // At most 30 swarm fish may be alive. A batch that would pass this limit is skipped entirely,
    // with no partial spawn.
    if (alive.size() + n > 30) return;
    for (int i = 0; i < n; i++) {
      Vec3 dir = new Vec3(r.nextGaussian(), r.nextGaussian() * 0.6, r.nextGaussian());
      // Guards the normalize against a near-zero random vector.
      dir = dir.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : dir.normalize();
      float scale = 0.4f + r.nextFloat() * 0.3f;
      Vec3 from = c.add(dir.scale(1.6)).subtract(0, 0.69 * scale, 0);
      DomainProp fish = d.prop(PropKind.FISH, from, DisasterTidesTechnique.yaw(dir.scale(-1)), scale);
      fish.lifetime(12);
      // The lunge takes 3 ticks, the bite animation follows at tick 3, and the fish is gone after
      // 12.
      fish.glideTo(c.add(dir.scale(0.35)).subtract(0, 0.69 * scale, 0), 3); // lunge in
      Scheduler.later(3, () -> {
        if (!fish.isRemoved()) fish.special();
      });
      alive.add(fish);
    }
  }

  /**
   * The end of the calm: a shockwave on the ground, the schools move to new orbits around the sea's center,
   * the big fish act, and players inside get a screen shake.
   */
  private static void turn(Domain d, List<LivingEntity> inside) {
    ServerLevel level = d.level;
    Sfx.play(level, d.center, DisasterTidesTechnique.SKANDHA_TURN, 3.0f);
    Vec3 ground = new Vec3(d.center.x, d.groundY() + 1.05, d.center.z);
    Fx.shockwave(level, ground, UP, 0x0B3A6E, d.radius * 0.9, 24);
    // Falls back to +Z when no facing is cached. Build caches the facing through facing().
    Vec3 face = d.extra.get(FACING) instanceof Vec3 cached ? cached : new Vec3(0, 0, 1);
    Vec3 seaC = d.center.add(face.scale(d.radius * 0.5));
    for (DomainProp f : props(d, SCHOOLS)) {
      f.special();
      Vec3 p = f.position();
      double lane = Math.sqrt(Math.pow(p.x - seaC.x, 2) + Math.pow(p.z - seaC.z, 2));
      f.orbit(new Vec3(seaC.x, p.y - 0.4, seaC.z), Math.max(4, lane * 0.85),
          lane < d.radius * 0.25 ? -0.09 : 0.08, 0.4);
    }
    for (DomainProp f : props(d, BIG)) f.special();
    for (LivingEntity e : inside)
      if (e instanceof ServerPlayer p) Fx.shake(p, 12, 0.3f);
  }

  // ── continuous water ambience ──
  private static void ambience(Domain d, int t, RandomSource r) {
    ServerLevel level = d.level;
    List<Vec3> lagoon = vec(d, LAGOON), shore = vec(d, SHORE);
    // sparkles on the lagoon
    if (!lagoon.isEmpty() && t % 2 == 0) {
      Vec3 g = lagoon.get(r.nextInt(lagoon.size()));
      Fx.one(level, Fx.particle(FxKind.FLARE).color(0xFFFFFF).to(0x7FE3F0).size(0.28f, 0).life(10).flash().spin(0.08f).build(), g, Vec3.ZERO);
    }
    // foam at the shore drifting toward the center
    if (!shore.isEmpty() && t % 3 == 0) {
      Vec3 s = shore.get(r.nextInt(shore.size()));
      Vec3 in = new Vec3(d.center.x - s.x, 0, d.center.z - s.z).normalize().scale(0.05);
      Fx.one(level, DisasterTidesTechnique.foam(0.10f), s, in.add(0, 0.04, 0));
    }
    // the sun's glow
    if (t % 20 == 0) Fx.glow(level, sun(d), 0xFFF6D8, 8.0f, 26);
    // a fish leaps from the lagoon
    if (!lagoon.isEmpty() && t % 30 == 15) leap(d, lagoon.get(r.nextInt(lagoon.size())), r);
    // wave sounds at the shore
    if (t % 50 == 0 && !shore.isEmpty()) Sfx.play(level, shore.get(r.nextInt(shore.size())), DisasterTidesTechnique.WAVES, 2.0f);
    // the grove: blossoms drift down from the palms, an occasional parrot call
    List<Vec3> trees = vec(d, GROVE);
    if (!trees.isEmpty() && t % 3 == 0) {
      Vec3 tr = trees.get(r.nextInt(trees.size()));
      Fx.spawn(level, ParticleTypes.FALLING_SPORE_BLOSSOM,
          tr.add(r.nextGaussian() * 3, 1.0 + r.nextDouble() * 2, r.nextGaussian() * 3), 1, 0.5, 0);
    }
    if (!trees.isEmpty() && t % 45 == 7)
      Fx.sound(level, trees.get(r.nextInt(trees.size())), SoundEvents.PARROT_AMBIENT, 1.6f, 0.8f + r.nextFloat() * 0.4f);
  }

  /** A fish leaps out of the water: up, over, down, with splashes at both ends. */
  private static void leap(Domain d, Vec3 at, RandomSource r) {
    ServerLevel level = d.level;
    double a = r.nextDouble() * Math.PI * 2;
    Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
    Vec3 end = at.add(dir.scale(4));
    Vec3 peak = at.add(dir.scale(2)).add(0, 2.2, 0);
    // The leap is cancelled if its peak or landing point falls outside the domain.
    if (!d.contains(end) || !d.contains(peak)) return;
    float scale = 0.6f + r.nextFloat() * 0.3f;
    DomainProp fish = d.prop(PropKind.FISH, at.subtract(0, 0.4, 0), DisasterTidesTechnique.yaw(dir), scale);
    fish.lifetime(18);
    fish.glideTo(peak, 8);
    Fx.one(level, DisasterTidesTechnique.ripple(UP, 1, 10), at, Vec3.ZERO);
    Fx.spawn(level, ParticleTypes.SPLASH, at, 8, 0.3, 0);
    // The fish rises for 8 ticks, falls for 8, and the landing splash at tick 15 comes before its
    // 18-tick lifetime runs out.
    Scheduler.later(8, () -> {
      if (!fish.isRemoved()) fish.glideTo(end.subtract(0, 0.8, 0), 8);
    });
    Scheduler.later(15, () -> {
      Fx.one(level, DisasterTidesTechnique.ripple(UP, 1, 10), end, Vec3.ZERO);
      Fx.spawn(level, ParticleTypes.SPLASH, end, 8, 0.3, 0);
      Fx.sound(level, end, SoundEvents.FISH_SWIM, 0.6f, 1.3f);
    });
  }

  private static Vec3 sun(Domain d) {
    return d.center.add(d.radius * 0.35, d.radius * 0.72, d.radius * 0.20);
  }

  /** A random point on the lower part of the domain's wall, slightly inside it. */
  private static Vec3 edge(Domain d, RandomSource r) {
    double a = r.nextDouble() * Math.PI * 2;
    double up = r.nextDouble() * 0.6;
    // This picks a point on a sphere of 0.85 × radius, with elevation limited to the lower 0.6 of
    // its height.
    double horiz = Math.sqrt(1 - up * up);
    return d.center.add(Math.cos(a) * horiz * d.radius * 0.85, up * d.radius * 0.85, Math.sin(a) * horiz * d.radius * 0.85);
  }

  @SuppressWarnings("unchecked")
  private static List<Vec3> vec(Domain d, String key) {
    return d.extra.get(key) instanceof List<?> l ? (List<Vec3>) l : List.of();
  }

  @SuppressWarnings("unchecked")
  private static List<DomainProp> props(Domain d, String key) {
    if (d.extra.get(key) instanceof List<?> l) {
      List<DomainProp> list = (List<DomainProp>) l;
      // Pruning mutates the list stored in extra, so removed props are dropped for every later
      // caller.
      list.removeIf(Entity::isRemoved); // drop props that are gone
      return list;
    }
    return List.of();
  }
}
