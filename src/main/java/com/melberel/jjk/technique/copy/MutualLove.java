package com.melberel.jjk.technique.copy;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainManager.Domain;
import com.melberel.jjk.domain.opening.OpeningDirector;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Mutual Love, Rika's domain: a field of katana, each bound to one technique. The imbued technique
 * is the held copied move's, else the most recent one in the copy history, else a random pick.
 */
public final class MutualLove {

  public static final int P_IMBUED = 0; // synced param: the imbued technique's color

  // techniques favored when picking one for a blade
  static final String[] CANON = {"cursed_speech", "jacobs_ladder", "shrine", "sky_manipulation"};
  static final String HISTORY = "copy_history"; // SorcererData.extra: recent technique ids, oldest→newest

  static final int FIELD = 60; // field katana planted at open
  static final int STONE_DARK = 0x6A6670, ASH = 0xC9C4D0;

  // two heartbeats, about 10 ticks apart at first, converging over the charge
  static final Sfx.Cue HEART_YUTA = Sfx.cue("copy_love_heart_yuta",
      Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.0f, 1.05f));
  static final Sfx.Cue HEART_RIKA = Sfx.cue("copy_love_heart_rika",
      Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.2f, 0.6f));
  static final Sfx.Cue PLANT = Sfx.cue("copy_love_plant", // a sword biting the ground: dull ring
      Sfx.layer(SoundEvents.ANVIL_LAND, 0.35f, 2.0f),
      Sfx.layer(SoundEvents.BELL_BLOCK, 0.4f, 1.8f),
      Sfx.layer(SoundEvents.TRIDENT_HIT, 0.5f, 1.4f));
  // played in mirrored pairs around the rim as the domain opens
  static final Sfx.Cue CINCH = Sfx.cue("copy_love_cinch",
      Sfx.layer(SoundEvents.LEAD_TIED, 0.8f, 0.6f), Sfx.layer(SoundEvents.BAMBOO_WOOD_HIT, 0.6f, 0.5f));
  // the knot's release at open
  static final Sfx.Cue KNOT = Sfx.cue("copy_love_knot",
      Sfx.layer(SoundEvents.LEAD_TIED, 1.4f, 0.5f),
      Sfx.layer(SoundEvents.CROSSBOW_LOADING_END.value(), 0.8f, 0.6f),
      Sfx.layer(SoundEvents.BAMBOO_WOOD_HIT, 1.0f, 0.4f, 2));
  // a blade being drawn
  static final Sfx.Cue DRAW = Sfx.cue("copy_love_draw",
      Sfx.layer(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 1.4f),
      Sfx.layer(SoundEvents.TRIDENT_RETURN, 0.8f, 1.2f),
      Sfx.layer(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9f, 0.8f, 3));

  /** Charge-up: Rika appears behind the owner, a ring pulses at the chest, and two heartbeats
   *  converge until the charge ends. */
  static void charge(Domain d, LivingEntity owner, int tick) {
    ServerLevel level = d.level;
    Vec3 chest = owner.position().add(0, owner.getBbHeight() * 0.6, 0);
    // Clamped to at least 1 so the charge maths never divides by zero when chargeTicks is 0 or
    // negative.
    int total = Math.max(1, d.spec.chargeTicks);
    // once: Rika steps in behind the owner
    if (d.extra.putIfAbsent("love_sign", true) == null && owner.hasData(ModAttachments.SORCERER)) {
      Shikigami r = RikaTechnique.rika(owner);
      if (r != null) {
        Vec3 behind = CopyTechnique.overShoulder(owner, 1.6);
        r.teleportTo(behind.x, owner.getY(), behind.z);
        r.getLookControl().setLookAt(chest);
        r.playSpecial();
        Fx.aura(r, 0xFF7AC8, total + 10, 1.4f);
      }
      Fx.aura(owner, 0xFF7AC8, total + 6, 0.9f);
    }
    // a ring pulsing at the chest
    if (tick % 4 == 0) Fx.one(level, Fx.particle(FxKind.RING).color(0xFF7AC8).to(0xFFFFFF)
        .size(3.0f, 0.6f).life(8).easeIn().flat(Fx.UP).build(), chest, Vec3.ZERO);
    if (tick % 3 == 0) Fx.gather(level, chest, tick % 6 == 0 ? 0xFF7AC8 : 0xECEAF2, 2.2, 5, 6);
    // two heartbeats, the second one's lag shrinking to nothing towards the end of the charge
    int gap = Math.max(0, Math.round(10 * (1 - tick / (float) (total - 10))));
    if (tick % 16 == 2) Sfx.play(level, chest, HEART_YUTA, 1.2f);
    // The tick < total bound keeps the second beat from sounding after the charge has ended.
    if (tick % 16 == 2 + gap && tick < total) Sfx.play(level, chest, HEART_RIKA, 1.3f);
    // a slash flickering somewhere near the owner
    if (tick % 10 == 5) {
      RandomSource r = d.random();
      double a = r.nextDouble() * Math.PI * 2;
      double dist = 2 + r.nextDouble() * 3;
      Vec3 at = owner.position().add(Math.cos(a) * dist, 0.1, Math.sin(a) * dist);
      Fx.slash(level, at.add(0, 0.9, 0), Fx.UP, (float) Math.toDegrees(a), 0xE8E0F0, 1.1f, 5);
    }
  }

  /** At tick 32 a katana drops into the ground just ahead of the owner. */
  static void hush(Domain d, LivingEntity owner, int t) {
    if (t != 32) return;
    Vec3 f = CopyTechnique.flat(owner.getLookAngle());
    BlockPos s = d.surface(owner.getX() + f.x * 2.2, owner.getZ() + f.z * 2.2);
    Vec3 at = s != null ? Vec3.atBottomCenterOf(s) : owner.position().add(f.scale(2.2));
    DomainProp k = d.prop(PropKind.KATANA, at.add(0, 9, 0), owner.getYRot(), 0.8f);
    k.setTilt(3);
    k.glideTo(at.add(0, -0.5, 0), 4);
    k.lifetime(22);
    Scheduler.later(4, () -> {
      // The domain may have closed or been replaced in the 4 ticks since scheduling. The id lookup
      // must still return this same instance, otherwise the cue plays for a dead domain.
      if (DomainManager.byId(d.id) != d) return;
      OpeningDirector.playCue(d, PLANT, at, 1.6f);
      Fx.shockwave(d.level, at.add(0, 0.05, 0), Fx.UP, 0xE8E0F0, 1.4, 8);
    });
  }

  /** A ring sweeps out across the floor while sweep sounds climb in pitch. */
  static void burst(Domain d, LivingEntity owner, int t) {
    // The ring lasts 60% of the expand time, but never less than 10 ticks.
    int life = Math.max(10, Math.round(d.spec.expandTicks * 0.6f));
    if (t == 0) {
      Fx.one(d.level, Fx.particle(FxKind.RING).color(0xFFFFFF).to(0xFF7AC8)
          .size(0.4f, (float) d.radius / 0.8f).life(life).flat(Fx.UP).easeOut().build(),
          new Vec3(d.center.x, d.groundY() + 0.08, d.center.z), Vec3.ZERO);
    }
    // Every third tick up to 21 gives 8 sweeps, with pitch rising from 0.6 to about 1.21.
    if (t % 3 == 0 && t < 24) { // pitch climbing
      Fx.sound(d.level, d.center, SoundEvents.PLAYER_ATTACK_SWEEP, 1.6f, 0.6f + 0.7f * t / 24.0f);
    }
  }

  /**
   * Blocks near the arm (crossing true) become chiseled a third of the time. Otherwise the split
   * is 60% tuff bricks, 25% polished tuff and 15% cracked stone bricks.
   */
  private static BlockState stone(RandomSource r, boolean crossing) {
    if (crossing && r.nextInt(3) == 0) return Blocks.CHISELED_TUFF_BRICKS.defaultBlockState();
    float f = r.nextFloat();
    return f < 0.6f ? Blocks.TUFF_BRICKS.defaultBlockState()
        : f < 0.85f ? Blocks.POLISHED_TUFF.defaultBlockState()
        : Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
  }

  private static BlockState hay(Direction.Axis axis) {
    return Blocks.HAY_BLOCK.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis);
  }

  /** One stone cross: a shaft, an arm at 70% height, hay bales at the crossing, and ruin variants
   *  (1 broken arm, 2 toppled, 3 leaning), with scattered ground cover around the base. */
  private static void cross(Domain d, Map<BlockPos, BlockState> out, BlockPos base,
      Vec3 side, int h, int span, int w, int ruin, RandomSource r) {
    Vec3 fwd = new Vec3(-side.z, 0, side.x);
    int armY = Math.round(h * 0.7f);
    // For ruin 2 the shaft is built only to 45% height. The rest is laid on the ground in the else
    // branch below, so top < h means the cross is toppled.
    int top = ruin == 2 ? Math.round(h * 0.45f) : h; // topple: snap and fall from here
    for (int y = 0; y < top; y++) {
      // The offset grows by one block every 5 courses. Example: the course at y = 12 is shifted 2
      // blocks along side.
      int lean = ruin == 3 ? y / 5 : 0; // lean: the top courses slide out of true
      for (int a = 0; a < w; a++) for (int b = 0; b < w; b++) {
        Vec3 p = Vec3.atCenterOf(base).add(side.scale(a - (w - 1) / 2.0 + lean))
            .add(fwd.scale(b - (w - 1) / 2.0));
        out.put(BlockPos.containing(p.x, base.getY() + y, p.z), stone(r, y >= armY - 1 && y <= armY + 1));
      }
    }
    // Only a cross that still stands to full height gets an arm. A toppled one has its arm drawn
    // lying down instead.
    if (top >= h) { // standing: the arm and the hay bales
      int lean = ruin == 3 ? armY / 5 : 0;
      int left = ruin == 1 ? span / 3 : span; // broken: one arm cut down to a third
      int right = span;
      // The arm is w rows thick when w is at least 2, and 2 rows when w is 1. It starts one course
      // below armY.
      for (int k = -left; k <= right; k++) for (int t = 0; t < Math.max(1, w - 1) + 1; t++)
        for (int b = 0; b < w; b++) {
          Vec3 p = Vec3.atCenterOf(base).add(side.scale(k + lean)).add(fwd.scale(b - (w - 1) / 2.0));
          out.put(BlockPos.containing(p.x, base.getY() + armY + t - 1, p.z),
              stone(r, Math.abs(k) <= w));
        }
      // hay bales flanking the shaft at the crossing
      for (int y = armY - 2; y <= armY + 1; y++) for (int sign : new int[]{-1, 1}) {
        Vec3 p = Vec3.atCenterOf(base).add(side.scale(lean)).add(fwd.scale(sign * ((w + 1) / 2.0)));
        out.put(BlockPos.containing(p.x, base.getY() + y, p.z), hay(Direction.Axis.Y));
      }
      // the broken-off arm lying on the ground
      if (ruin == 1) {
        Vec3 at = Vec3.atCenterOf(base).add(side.scale(-span * 0.5)).add(fwd.scale(3 + r.nextInt(3)));
        // The fallen piece is exactly what was cut from the left arm: span minus span/3 blocks.
        for (int k = 0; k < span - span / 3; k++) {
          Vec3 p = at.add(side.scale(-k));
          BlockPos g = d.surface(p.x, p.z);
          if (g != null) out.put(g, stone(r, false));
        }
      }
    } else { // toppled: the upper part lies out on the ground
      Vec3 dir = fwd.scale(r.nextBoolean() ? 1 : -1);
      // Fallen blocks start 2 out from the base and cover the missing h - top courses.
      for (int k = 2; k < h - top + 2; k++) {
        Vec3 p = Vec3.atCenterOf(base).add(dir.scale(k));
        BlockPos g = d.surface(p.x, p.z);
        if (g != null) {
          out.put(g, stone(r, false));
          // This index is where the arm course lands once the shaft has fallen, so the lying arm
          // crosses the fallen shaft at the right point.
          if (k == armY - top + 2) // the arm lying flat
            for (int s = -span / 2; s <= span / 2; s++) {
              Vec3 q = p.add(side.scale(s));
              BlockPos gq = d.surface(q.x, q.z);
              if (gq != null) out.put(gq, stone(r, true));
            }
        }
      }
    }
    // ground cover around the base: gravel, coarse dirt, tuff, the odd stone or flower
    for (int i = 0; i < 10; i++) {
      double a = r.nextDouble() * Math.PI * 2;
      double dist = w * 0.7 + r.nextDouble() * 3;
      // Ground cover goes straight to d.place instead of the staged map, so it appears at once
      // rather than with the cross.
      BlockPos g = d.groundAt(base.getX() + 0.5 + Math.cos(a) * dist, base.getZ() + 0.5 + Math.sin(a) * dist);
      if (g != null) {
        int k = r.nextInt(5);
        d.place(g, k == 0 ? Blocks.GRAVEL.defaultBlockState()
            : k == 1 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.TUFF.defaultBlockState());
        if (k == 2 && r.nextInt(3) == 0)
          d.place(g.above(), Blocks.COBBLED_DEEPSLATE.defaultBlockState());
        else if (k > 2 && r.nextInt(3) == 0)
          d.place(g.above(), (r.nextBoolean() ? Blocks.LILY_OF_THE_VALLEY : Blocks.WHITE_TULIP).defaultBlockState());
      }
    }
  }

  /** A hay-bale knot: three loops with red wool on the facing side, a core, and two stems down to the floor. */
  private static void knot(Map<BlockPos, BlockState> out, Vec3 k, Vec3 side, Vec3 toward, double groundY) {
    BlockState red = Blocks.WOOL.red().defaultBlockState();
    Direction.Axis along = Math.abs(side.x) > Math.abs(side.z) ? Direction.Axis.X : Direction.Axis.Z;
    // two loops left/right plus one above
    double[][] loops = {{-4.2, -0.8, 3.2}, {4.2, -0.8, 3.2}, {0.0, 3.6, 2.8}};
    for (double[] l : loops) {
      // About 10 points per block of radius. Example: a radius of 3.2 gives 32 points.
      int n = (int) (l[2] * 10);
      for (int i = 0; i < n; i++) {
        double a = Math.PI * 2 * i / n;
        double x = l[0] + Math.cos(a) * l[2];
        double y = l[1] + Math.sin(a) * l[2];
        Vec3 p = k.add(side.scale(x)).add(0, y, 0);
        // Points near the top and bottom of a loop (|sin| > 0.7) run horizontally, along the side
        // axis. The others stand upright.
        out.put(BlockPos.containing(p), hay(Math.abs(Math.sin(a)) > 0.7 ? along : Direction.Axis.Y));
        if (i % 3 != 0) out.put(BlockPos.containing(p.add(toward.scale(1.0))), red); // red wool, skipping every third
      }
    }
    // the knot core itself
    for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++)
      out.put(BlockPos.containing(k.add(side.scale(dx)).add(0, dy, 0)), hay(along));
    // the downward stems until they reach the floor, red wool on every other block
    for (int s : new int[]{-1, 1}) for (double y = -1.5; k.y + y > groundY + 0.5; y -= 1) {
      Vec3 p = k.add(side.scale(s * (1.2 + (-1.5 - y) * 0.18))).add(0, y, 0);
      out.put(BlockPos.containing(p), hay(Direction.Axis.Y));
      // Casting truncates toward zero, so y = -1.5, -2.5, -3.5 gives -1, -2, -3. Red wool lands on
      // every other step of the stem.
      if (((int) y & 1) == 0) out.put(BlockPos.containing(p.add(toward)), red);
    }
  }

  /** Builds the interior: stone crosses with the knot behind the owner, a hay rope ring, the
   *  katana field, fallen and sinking blades, and pale moss over the floor. */
  static void interior(Domain d, LivingEntity owner) {
    RandomSource r = d.random();
    Vec3 back = CopyTechnique.flat(owner.getLookAngle()).scale(-1);
    Vec3 side = new Vec3(-back.z, 0, back.x);
    // Saved so that open() can aim the rim cinches and the knot release. open() falls back to
    // (0,0,-1) when this entry is missing.
    d.extra.put("love_back", back);
    double R = d.radius;

    // all crosses are collected first, then placed staged
    Map<BlockPos, BlockState> crosses = new LinkedHashMap<>();
    // The knot anchor is built from this same 0.72 R and 3-block offset. open() repeats that
    // offset when it places the release effect, so the two must change together.
    Vec3 cc = d.center.add(back.scale(R * 0.72)); // the main cross, behind the owner
    BlockPos cb = d.surface(cc.x, cc.z);
    if (cb != null) {
      // About 47% of the radius. Example: radius 40 gives h 18. The cap applies once the radius
      // reaches about 64.
      int h = (int) Math.min(30, R * 0.47); // capped at 30 blocks
      cross(d, crosses, cb, side, h, 12, 3, 0, r);
      // the knot hangs in front of the main cross at arm height
      Vec3 k = new Vec3(cb.getX() + 0.5, cb.getY() + Math.round(h * 0.7f) - 0.5, cb.getZ() + 0.5)
          .subtract(back.scale(3));
      knot(crosses, k, side, back.scale(-1), d.groundY());
    }
    // seven smaller crosses around the field, most of them ruined
    for (int i = 0; i < 7; i++) {
      // The seven crosses are spread evenly, starting half a step off the back direction so none
      // sits on the main cross, with about ±0.15 rad of jitter.
      double a = Math.atan2(back.z, back.x) + Math.PI * 2 * (i + 0.5) / 7 + (r.nextDouble() - 0.5) * 0.3;
      double dist = R * (0.4 + r.nextDouble() * 0.38);
      BlockPos b = d.surface(d.center.x + Math.cos(a) * dist, d.center.z + Math.sin(a) * dist);
      if (b == null) continue;
      double yaw = r.nextDouble() * Math.PI;
      int h = 14 + r.nextInt(11);
      cross(d, crosses, b, new Vec3(Math.cos(yaw), 0, Math.sin(yaw)), h, 4 + r.nextInt(3), 2,
          i % 4 == 0 ? 0 : i == 1 ? 2 : i == 5 ? 3 : 1, r);
    }
    // crosses go up bottom first, nearer ones slightly earlier
    d.placeStaged(crosses, 0, 22, pos -> pos.getY() * 4
        + Vec3.atCenterOf(pos).distanceTo(d.center) * 0.1);
    Map<BlockPos, BlockState> rope = new LinkedHashMap<>();
    double rr = R - 3.5; // a ring just inside the rim
    double backA = Math.atan2(back.z, back.x);
    int anchors = 12;
    // About 1.6 samples per block of arc, so adjacent samples leave no gaps in the rope.
    int per = (int) (rr * Math.PI * 2 / anchors * 1.6);
    for (int i = 0; i < anchors; i++) for (int j = 0; j <= per; j++) {
      double t = j / (double) per;
      double a = backA + Math.PI * 2 * (i + t) / anchors;
      // The parabola is 13 above the floor at each anchor (t = 0 or 1) and sags to 9 at the
      // midpoint (t = 0.5).
      double y = d.floorY + 13 - 16.0 * t * (1 - t); // sagging between anchors
      double x = d.center.x + Math.cos(a) * rr;
      double z = d.center.z + Math.sin(a) * rr;
      Direction.Axis ax = Math.abs(Math.sin(a)) > 0.7 ? Direction.Axis.X : Direction.Axis.Z;
      BlockPos p = BlockPos.containing(x, y, z);
      // a second strand just inside the first
      BlockPos in = BlockPos.containing(x - Math.cos(a) * 1.2, y, z - Math.sin(a) * 1.2);
      for (BlockPos q : new BlockPos[]{p, p.below(), in, in.below()}) rope.put(q, hay(ax));
      if (j % 7 == 3) rope.put(in.below(2), Blocks.PALE_HANGING_MOSS.defaultBlockState());
    }
    d.extra.put("love_rope", rope.size());
    d.placeStaged(rope, 10, 30,
        pos -> { // by angle away from the back, then by height
          double angle = Math.atan2(pos.getZ() + 0.5 - d.center.z, pos.getX() + 0.5 - d.center.x) - backA;
          // Wraps the angle to [-π, π] and takes its magnitude, so the rope builds outward from
          // the back symmetrically on both sides.
          angle = Math.abs(Math.atan2(Math.sin(angle), Math.cos(angle)));
          return angle * 100 + pos.getY();
        });
    // Created here so that the map exists before any katana is planted. Both tick() and draw()
    // read it.
    techMap(d); // create the map up front

    SorcererData data = owner.hasData(ModAttachments.SORCERER)
        ? owner.getData(ModAttachments.SORCERER) : null;
    // a row of seven large katana behind the owner
    for (int i = 0; i < 7; i++) {
      double t = (i - 3) / 3.0; // -1..1 across the row
      // The row curves: the end blades (|t| = 1) stand 11 blocks back and the centre one 9.5.
      Vec3 spot = d.center.add(back.scale(9.5 + Math.abs(t) * 1.5)).add(side.scale(t * 7));
      BlockPos s = d.surface(spot.x, spot.z);
      if (s == null) continue;
      DomainProp k = rise(d, Vec3.atBottomCenterOf(s), r.nextFloat() * 360,
          1.3f + r.nextFloat() * 0.5f, 4 + r.nextFloat() * 10, 6 + i * 2);
      plant(d, owner, k, pick(data, r));
    }
    for (int i = 0; i < FIELD; i++) { // the field, rising in a wave out from the center
      // Taking the square root of a uniform number spreads the blades evenly by area between 4.5
      // and R - 2.5, instead of crowding them at the centre.
      DomainProp k = fieldKatana(d, r, 4.5 + Math.sqrt(r.nextDouble()) * (R - 7), true);
      if (k != null) plant(d, owner, k, pick(data, r));
    }
    // fallen blades lying flat, bound to no technique
    for (int i = 0; i < 8; i++) {
      double a = r.nextDouble() * Math.PI * 2, dist = 6 + r.nextDouble() * (R - 10);
      BlockPos s = d.surface(d.center.x + Math.cos(a) * dist, d.center.z + Math.sin(a) * dist);
      if (s == null) continue;
      DomainProp k = d.prop(PropKind.KATANA, Vec3.atBottomCenterOf(s).add(0, 0.05, 0),
          r.nextFloat() * 360, 0.6f);
      k.setTilt(86 + r.nextFloat() * 4);
    }
    // blades hanging point-down overhead, slowly sinking
    for (int i = 0; i < 9; i++) {
      double a = r.nextDouble() * Math.PI * 2, dist = 6 + Math.sqrt(r.nextDouble()) * (R * 0.5);
      Vec3 at = new Vec3(d.center.x + Math.cos(a) * dist,
          d.groundY() + 16 + r.nextDouble() * R * 0.25, d.center.z + Math.sin(a) * dist);
      // Skipped if the start of the glide would sit outside the domain.
      if (!d.contains(at.add(0, 6, 0))) continue;
      DomainProp k = d.prop(PropKind.KATANA, at.add(0, 12, 0), r.nextFloat() * 360, 0.8f + r.nextFloat() * 0.6f);
      k.setTilt(180 + (r.nextFloat() - 0.5f) * 14);
      k.glideTo(at, 30 + r.nextInt(30));
    }
    // pale moss across the floor
    BlockState moss = Blocks.PALE_MOSS_CARPET.defaultBlockState();
    d.scatter((int) (R * 1.5), 1.5, R, (pos, ringRadius) -> d.place(pos, moss));
  }

  /** One katana rising at a random angle, dist from the center, mostly small and leaning; null
   *  when the spot hits no ground. In a wave its rise is delayed by its distance. */
  @Nullable
  static DomainProp fieldKatana(Domain d, RandomSource r, double dist, boolean wave) {
    double a = r.nextDouble() * Math.PI * 2;
    BlockPos s = d.surface(d.center.x + Math.cos(a) * dist, d.center.z + Math.sin(a) * dist);
    if (s == null) return null;
    Vec3 base = Vec3.atBottomCenterOf(s).add((r.nextDouble() - 0.5) * 0.6, 0,
        (r.nextDouble() - 0.5) * 0.6);
    float scale = r.nextInt(8) == 0 ? 1.0f + r.nextFloat() * 0.4f : 0.5f + r.nextFloat() * 0.45f;
    float tilt = r.nextInt(4) == 0 ? r.nextFloat() * 4f : 5 + r.nextFloat() * 30;
    return rise(d, base, r.nextFloat() * 360, scale, tilt,
        wave ? 2 + (int) (dist / d.radius * d.spec.expandTicks * 0.7) + r.nextInt(3) : 12);
  }

  /** A katana gliding up out of the ground to base. */
  private static DomainProp rise(Domain d, Vec3 base, float yaw, float scale, float tilt, int ticks) {
    DomainProp p = d.prop(PropKind.KATANA, base.add(0,
        -(PropKind.KATANA.height * 0.65 * scale + 0.6), 0), yaw, scale);
    p.setTilt(tilt);
    // Glides for at least 4 ticks; a replacement blade takes 18.
    p.glideTo(base, Math.max(4, ticks + 6));
    return p;
  }

  // ------------------------------------------------------------------
  // techniques bound to the field's katana
  // ------------------------------------------------------------------

  /** Per-domain map from katana prop id to technique id. */
  public static Map<Integer, String> techMap(Domain d) {
    // Shared through d.extra under "katana_tech", so it lives as long as the domain and is rebuilt
    // empty for each new domain.
    return (Map<Integer, String>) d.extra.computeIfAbsent("katana_tech", k -> new HashMap<Integer, String>());
  }

  static List<String> history(@Nullable SorcererData data) {
    List<String> out = new ArrayList<>();
    if (data == null) return out;
    for (net.minecraft.nbt.Tag t : data.extra().getListOrEmpty(HISTORY)) {
      t.asString().ifPresent(out::add);
    }
    return out;
  }

  /** Records a technique in the copy history, keeping the 16 most recent. */
  static void remember(SorcererData data, String techId) {
    List<String> h = history(data);
    // Removing the id before adding it keeps each id once and moves a repeat to the newest end.
    h.remove(techId);
    h.add(techId);
    while (h.size() > 16) h.remove(0);
    net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
    for (String s : h) list.add(net.minecraft.nbt.StringTag.valueOf(s));
    data.extra().put(HISTORY, list);
    data.markExtraChanged();
  }

  /** A technique for a blade: a quarter of the time one from the history, otherwise often a
   *  canon one, else any registered technique. Only techniques with drawable moves count. */
  static String pick(@Nullable SorcererData data, RandomSource r) {
    List<String> h = history(data);
    // History entries whose technique is no longer registered or copyable are dropped before
    // picking.
    h.removeIf(id -> drawable(id).isEmpty());
    float roll = r.nextFloat();
    // Canon techniques are tried only when the roll is under 0.5. With history present, that means
    // rolls 0.25–0.5. The pool then falls back to all techniques.
    if (!h.isEmpty() && roll < 0.25f) return h.get(r.nextInt(h.size()));
    List<String> pool = new ArrayList<>();
    if (roll < 0.5f) {
      for (String id : CANON) if (!drawable(id).isEmpty()) pool.add(id);
    }
    if (pool.isEmpty()) { // fall back to every registered technique
      for (CursedTechnique t : TechniqueRegistry.all()) if (!drawable(t.id()).isEmpty()) pool.add(t.id());
    }
    // "shrine" is returned even if it is not drawable, when no technique qualifies.
    return pool.isEmpty() ? "shrine" : pool.get(r.nextInt(pool.size()));
  }

  /** The copyable moves of a technique, at most two, highest unlock first. Empty when there are none. */
  static List<MoveRef> drawable(String techId) {
    CursedTechnique t = TechniqueRegistry.get(techId);
    List<MoveRef> out = new ArrayList<>();
    if (t == null) return out;
    List<Move> ms = new ArrayList<>();
    for (Move m : t.moves()) if (CopyTechnique.copyable(techId, m)) ms.add(m);
    // Sorts by descending unlock ordinal, keeping the two highest.
    ms.sort((a, b) -> b.unlock().ordinal() - a.unlock().ordinal());
    for (int i = 0; i < Math.min(2, ms.size()); i++) out.add(new MoveRef(techId, ms.get(i).id()));
    return out;
  }

  /** Binds a technique to this blade; the owner hitting it draws it. */
  static void plant(Domain d, LivingEntity owner, DomainProp k, String techId) {
    techMap(d).put(k.getId(), techId);
    k.onHit((source, amount) -> {
      if (source.getEntity() != owner || !owner.hasData(ModAttachments.SORCERER)) return;
      // The domain must still be live and must be the owner's own ready domain with the owner
      // inside it.
      if (DomainManager.byId(d.id) != d || ownDomain(owner) != d) return;
      drawKatana(d, owner, owner.getData(ModAttachments.SORCERER), k);
    });
  }

  // ------------------------------------------------------------------
  // opening
  // ------------------------------------------------------------------

  /** The opening: cinch sounds around the rim, the knot's release, Rika appearing behind the owner,
   *  and the imbued technique chosen, its color synced shortly after. */
  static void open(Domain d, LivingEntity owner) {
    ServerLevel level = d.level;
    Sfx.play(level, d.center, CopyTechnique.MUTUAL_LOVE_OPEN, 3);
    // Falls back to a fixed direction when interior() has not stored one.
    Vec3 back = d.extra.get("love_back") instanceof Vec3 v ? v : new Vec3(0, 0, -1);
    // cinch sounds in mirrored pairs, mirrored across the back direction
    for (int i = 0; i < 8; i++) {
      int at = 10 + i * 4;
      double a = Math.atan2(back.z, back.x) + Math.PI * (i + 1) / 8;
      Vec3 left = d.center.add(Math.cos(a) * d.radius * 0.8, 9, Math.sin(a) * d.radius * 0.8);
      // The angle is reflected across the back direction, -a + 2·back, so each pair mirrors around
      // the main cross. Pairs sound 4 ticks apart from tick 10 to tick 38.
      Vec3 right = d.center.add(Math.cos(-a + 2 * Math.atan2(back.z, back.x)) * d.radius * 0.8, 9,
          Math.sin(-a + 2 * Math.atan2(back.z, back.x)) * d.radius * 0.8);
      Scheduler.later(at, () -> {
        if (DomainManager.byId(d.id) != d) return;
        Sfx.play(level, left, CINCH, 2);
        Sfx.play(level, right, CINCH, 2);
      });
    }
    // the knot's release
    Scheduler.later(40, () -> {
      if (DomainManager.byId(d.id) != d) return;
      // This must track the knot's placement in interior(): 0.72 R back, less 3, at roughly arm
      // height.
      Vec3 k = d.center.add(back.scale(d.radius * 0.72 - 3)).add(0, d.radius * 0.33, 0);
      Sfx.play(level, k, KNOT, 4);
      Fx.flash(level, k, 0xFF7AC8, 4, 12);
      Fx.burst(level, Fx.dust(0xC8322E, 1.4f), k, 24, 0.6f);
    });

    // Rika, stepping out from behind the owner
    Shikigami r = RikaTechnique.rika(owner);
    if (r != null) {
      Vec3 behind = CopyTechnique.overShoulder(owner, 3.2);
      r.teleportTo(behind.x, owner.getY(), behind.z);
      r.getLookControl().setLookAt(owner.getEyePosition().add(owner.getLookAngle().scale(8)));
      r.playSpecial();
      Sfx.play(level, r.position().add(0, r.getBbHeight() * 0.8, 0), CopyTechnique.RIKA_SCREAM, 2);
      Fx.aura(r, 0xFF7AC8, 60, 1.6f);
    }

    SorcererData data = owner.hasData(ModAttachments.SORCERER)
        ? owner.getData(ModAttachments.SORCERER) : null;
    String held = data == null ? "" : data.extra().getStringOr("copied_move", "");
    MoveRef heldRef = MoveRef.parse(held);
    List<String> h = history(data);
    // Priority order: the held copied move's technique, then the newest history entry, then a
    // random pick. Each of the first two is used only if it is still registered.
    String imbued = heldRef != null && TechniqueRegistry.get(heldRef.tech()) != null ? heldRef.tech()
        : !h.isEmpty() && TechniqueRegistry.get(h.get(h.size() - 1)) != null
            ? h.get(h.size() - 1) : pick(null, d.random());
    d.extra.put("imbued", imbued);

    // the imbued color arrives 46 ticks later with a ring out to the walls
    CursedTechnique it = TechniqueRegistry.get(imbued);
    // Only the RGB bits are kept, so the synced value is positive whenever the colour is
    // non-black. tick() treats 0 as "not yet synced".
    int col = it != null ? (it.color() & 0xFFFFFF) : 0xFF7AC8;
    Scheduler.later(46, () -> {
      if (DomainManager.byId(d.id) != d) return;
      d.syncParam(P_IMBUED, col);
      Fx.one(level, Fx.particle(FxKind.RING).color(0xFFFFFF).to(col)
          .size(0.4f, (float) d.radius / 0.8f).life(30).flat(Fx.UP).easeOut().build(),
          new Vec3(d.center.x, d.groundY() + 0.1, d.center.z), Vec3.ZERO);
    });
    if (Boolean.getBoolean("jjk.autotest")) JJK.devLog("[Love] imbued {}", imbued);
  }

  // ------------------------------------------------------------------
  // field rules
  // ------------------------------------------------------------------

  static void tick(Domain d, LivingEntity owner, List<LivingEntity> inside) {
    ServerLevel level = d.level;
    RandomSource r = level.getRandom();
    SorcererData data = owner.hasData(ModAttachments.SORCERER)
        ? owner.getData(ModAttachments.SORCERER) : null;
    // cooldowns are cleared inside the field, except Rika's own
    if (data != null && d.every(20)) {
      int rest = data.cooldown("rika/rika");
      // The Rika cooldown is read before the clear and restored after it, so only that one
      // survives.
      data.clearCooldowns();
      if (rest > 0) data.setCooldown("rika/rika", rest);
    }

    // a random blade flares in its technique's color
    if (d.every(8)) {
      Map<Integer, String> tech = techMap(d);
      List<DomainProp> field = d.props(PropKind.KATANA);
      if (!field.isEmpty()) {
        DomainProp k = field.get(r.nextInt(field.size()));
        CursedTechnique t = TechniqueRegistry.get(tech.getOrDefault(k.getId(), ""));
        if (t != null) {
          k.special();
          Fx.flare(level, k.position().add(0, 1.9 * k.scale(), 0), t.color(), 0.7f + 0.4f * k.scale(), 14);
        }
      }
    }
    // drifting dust
    if (d.activeAge() % 3 == 0) {
      double a = r.nextDouble() * Math.PI * 2;
      double dist = Math.sqrt(r.nextDouble()) * d.radius * 0.8;
      Vec3 at = d.center.add(Math.cos(a) * dist, 8 + r.nextDouble() * 6, Math.sin(a) * dist);
      Fx.one(level, Fx.particle(FxKind.MOTE).color(0xF4F2F6).to(0xC9C4D0).size(0.07f, 0.03f)
          .life(90).gravity(0.012f).drag(0.98f).build(), at,
          new Vec3((r.nextDouble() - 0.5) * 0.02, 0, (r.nextDouble() - 0.5) * 0.02));
    }
    // every three seconds a ring in the imbued color
    if (d.activeAge() % 60 == 30 && d.param(P_IMBUED) > 0) {
      Fx.one(level, Fx.particle(FxKind.RING).color((int) d.param(P_IMBUED))
          .size(0.4f, (float) d.radius * 0.6f).life(40).flat(Fx.UP).easeOut().build(),
          new Vec3(d.center.x, d.groundY() + 0.1, d.center.z), Vec3.ZERO);
    }

    // katana plunge beside focused entities, each at most once every 60 ticks, 8 alive at most
    List<DomainProp> plunges = plunges(d);
    // Removed props are pruned here, so the cap of 8 counts only blades that are still live.
    plunges.removeIf(net.minecraft.world.entity.Entity::isRemoved);
    int alive = plunges.size();
    for (LivingEntity e : inside) {
      // Adding the entity id staggers each entity's 60-tick slot. The live count includes plunges
      // added in this same pass.
      if (alive >= 8 || (d.age + e.getId()) % 60 != 0 || !focus(d, owner, e)) continue;
      plunge(d, e, r);
      alive++;
    }
  }

  /** The katana plunged in by the field. */
  private static List<DomainProp> plunges(Domain d) {
    return (List<DomainProp>) d.extra.computeIfAbsent("love_plunges", k -> new ArrayList<DomainProp>());
  }

  private static void plunge(Domain d, LivingEntity e, RandomSource r) {
    ServerLevel level = d.level;
    double ang = r.nextDouble() * Math.PI * 2;
    Vec3 at = e.position().add(Math.cos(ang) * 1.6, 0, Math.sin(ang) * 1.6);
    // a katana dropping down beside the target
    DomainProp k = d.prop(PropKind.KATANA, at.add(0, 7, 0), r.nextFloat() * 360, 0.55f);
    plunges(d).add(k);
    k.setTilt(r.nextFloat() * 12);
    k.glideTo(at.add(0, -0.4, 0), 4);
    k.lifetime(40);
    CursedTechnique t = TechniqueRegistry.get(pick(null, r));
    int col = t != null ? t.color() : 0xECEAF2;
    Fx.streaks(level, at.add(0, 7, 0), at.add(0, 1, 0), col, 3);
    Scheduler.later(4, () -> {
      if (DomainManager.byId(d.id) != d) return;
      Fx.shockwave(level, at.add(0, 0.05, 0), Fx.UP, 0xE8E0F0, 1.6, 8);
      Fx.flare(level, at.add(0, 1, 0), col, 0.6f, 10);
      Sfx.play(level, at, CopyTechnique.SWORD_FALL, 1.0f, 0.9f + r.nextFloat() * 0.2f);
      // no damage, just a brief slow
      if (e.isAlive() && d.contains(e.position())) {
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 2, false, false));
      }
    });
  }

  /** Whether v is hostile to the owner: targeting it, a monster, targeted by it, or having hurt
   *  or been hurt by it within the last 600 ticks. */
  public static boolean focus(Domain d, LivingEntity owner, LivingEntity v) {
    if (v instanceof net.minecraft.world.entity.Mob m && m.getTarget() == owner) return true;
    // any monster counts
    if (v instanceof net.minecraft.world.entity.monster.Enemy) return true;
    if (owner instanceof net.minecraft.world.entity.Mob om && om.getTarget() == v) return true;
    int now = owner.tickCount;
    if (owner.getLastHurtByMob() == v && now - owner.getLastHurtByMobTimestamp() < 600) return true;
    if (owner.getLastHurtMob() == v && now - owner.getLastHurtMobTimestamp() < 600) return true;
    if (v.getLastHurtByMob() == owner && v.tickCount - v.getLastHurtByMobTimestamp() < 600) return true;
    return v instanceof net.minecraft.world.entity.player.Player p
        && p.getLastHurtMob() == owner && p.tickCount - p.getLastHurtMobTimestamp() < 600;
  }

  /** Moves of the imbued technique get 1.3× the amount. */
  static float imbue(Domain d, LivingEntity owner, LivingEntity v, String moveKey, float amount) {
    Object imbued = d.extra.get("imbued");
    // Move keys are matched by the "tech:" prefix, so only moves of the imbued technique get the
    // 1.3× boost.
    return imbued instanceof String s && moveKey.startsWith(s + ":") ? amount * 1.3f : amount;
  }

  // ------------------------------------------------------------------
  // drawing a katana
  // ------------------------------------------------------------------

  /** The caster's own ready Mutual-Love domain, if the caster stands inside it. */
  @Nullable
  static Domain ownDomain(LivingEntity user) {
    Domain d = DomainManager.domainOf(user);
    return d != null && "true_love".equals(d.spec.id) && d.ready()
        && d.level == user.level() && d.contains(user.position()) ? d : null;
  }

  /** Draws the katana best matching the caster's aim, preferring blades within 24 blocks and 25°
   *  of the look direction, else the nearest one. */
  static boolean draw(MoveContext ctx) {
    LivingEntity c = ctx.caster();
    SorcererData data = ctx.data();
    Domain d = ownDomain(c);
    if (d == null) return false;
    Map<Integer, String> tech = techMap(d);
    Vec3 eye = c.getEyePosition(), look = c.getLookAngle();
    DomainProp best = null;
    double bestScore = Double.MAX_VALUE;
    for (DomainProp k : d.props(PropKind.KATANA)) if (tech.containsKey(k.getId()) && !k.isRemoved()) {
      Vec3 mid = k.position().add(0, PropKind.KATANA.height * 0.4 * k.scale(), 0);
      Vec3 to = mid.subtract(eye);
      double dist = to.length();
      // The dot product is clamped to [-1, 1] so that rounding error cannot make acos return NaN.
      double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, to.normalize().dot(look)))));
      // Blades inside the 24-block, 25° cone score by angle alone (0–25). All others score 100
      // plus distance, so any in-cone blade beats every out-of-cone blade.
      double score = dist <= 24 && ang <= 25 ? ang : 100 + dist;
      if (score < bestScore) { bestScore = score; best = k; }
    }
    return best != null && drawKatana(d, c, data, best);
  }

  /** Draws the given katana: holds one of its technique's moves, flies the blade into the hand,
   *  and raises a replacement somewhere on the field. */
  static boolean drawKatana(Domain d, LivingEntity c, SorcererData data, DomainProp best) {
    Map<Integer, String> tech = techMap(d);
    // The entry is removed before the checks below, so a blade that fails them can never be drawn
    // again.
    String techId = tech.remove(best.getId());
    CursedTechnique t = TechniqueRegistry.get(techId);
    if (t == null || best.isRemoved()) return false;
    List<MoveRef> pool = drawable(techId);
    if (pool.isEmpty()) return false;
    ServerLevel level = d.level;
    MoveRef picked = pool.get(level.getRandom().nextInt(pool.size()));
    CopyTechnique.hold(data, picked, false, true);

    int col = t.color();
    DomainProp k = best;
    Vec3 hand = DomainManager.hands(c);
    // the blade flies up into the hand
    k.setTilt(0);
    k.glideTo(hand.subtract(0, PropKind.KATANA.height * 0.5 * k.scale(), 0), 6);
    Fx.streaks(level, k.position().add(0, 1, 0), hand, col, 6);
    Sfx.play(level, k.position(), DRAW, 1.0f);
    Scheduler.later(6, () -> {
      // Discarded even if the caster has died, so the flown blade never lingers.
      k.discard();
      if (!c.isAlive()) return;
      Vec3 chest = c.position().add(0, c.getBbHeight() * 0.6, 0);
      Fx.flare(level, hand, col, 1.4f, 12);
      Fx.streaks(level, hand, chest, col, 6);
      Fx.aura(c, col, 20, 1.1f);
      Sfx.play(level, chest, CopyTechnique.COPY_BITE, 0.7f);
      Sfx.play(level, chest, CopyTechnique.KATANA_CUT, 0.7f);
    });
    // a fresh blade rises somewhere on the field, up to six tries
    Scheduler.later(20, () -> {
      if (DomainManager.byId(d.id) != d) return;
      DomainProp n = null;
      // Each try picks a fresh random spot; if all six hit no ground, no replacement rises.
      for (int i = 0; i < 6 && n == null; i++)
        n = fieldKatana(d, level.getRandom(),
            4.5 + Math.sqrt(level.getRandom().nextDouble()) * (d.radius - 7), false);
      if (n != null) plant(d, c, n, pick(data, level.getRandom()));
      JJK.devLog("[Love] a new katana rises: {}", n == null ? "none" : n.getId());
    });
    JJK.devLog("[Love] draw {} -> {}", c.getName().getString(), picked.key());
    return true;
  }

  /** Closing: the katana sink back into the ground, those farthest from the owner first, and
   *  Rika bursts into motes. */
  static void close(Domain d, @Nullable LivingEntity owner) {
    Vec3 c = owner != null ? owner.position() : d.center;
    for (DomainProp k : d.props(PropKind.KATANA)) { // the blades go back into the earth
      // The blade nearest to c waits up to 10 ticks and blades at a full radius or farther sink at
      // once. Example: at half the radius the delay is 5.
      int delay = (int) Math.max(0, 10 - k.position().distanceTo(c) / d.radius * 10);
      Scheduler.later(delay, () -> {
        if (!k.isRemoved()) k.glideTo(k.position().subtract(0, PropKind.KATANA.height * k.scale() + 0.6, 0), 8);
      });
    }
    Fx.sound(d.level, d.center, SoundEvents.PLAYER_ATTACK_SWEEP, 2.0f, 0.5f);
    Shikigami r = owner != null ? RikaTechnique.rika(owner) : null;
    if (r != null) {
      r.playSpecial();
      Fx.burst(d.level, Fx.particle(FxKind.MOTE).color(0xFF7AC8).size(0.12f, 0.03f)
          .life(30).gravity(-0.02f).glowing().build(), r.position().add(0, r.getBbHeight() * 0.6, 0), 24, 0.3f);
    }
  }

  private MutualLove() {}
}
