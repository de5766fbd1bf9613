package com.melberel.jjk.technique.shrine;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.common.EventBusSubscriber;

/** Shrine's small details: the air-step and landing cues, passive grass mowing,
 *  the night shadow, the heartbeat and the pumpkin/melon carving handler. */
public final class ShrineDetails {

  public static final float STEP_COST = 6f;
  private static final net.minecraft.world.phys.Vec3 UP = new net.minecraft.world.phys.Vec3(0, 1, 0);

  static final com.melberel.jjk.fx.Sfx.Cue AIR_STEP = com.melberel.jjk.fx.Sfx.cue("shrine_air_step",
      com.melberel.jjk.fx.Sfx.layer(net.minecraft.sounds.SoundEvents.WIND_CHARGE_THROW, 0.45f, 1.45f),
      com.melberel.jjk.fx.Sfx.layer(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, 0.28f, 1.9f),
      com.melberel.jjk.fx.Sfx.layer(net.minecraft.sounds.SoundEvents.WARDEN_ATTACK_IMPACT, 0.16f, 1.7f),
      com.melberel.jjk.fx.Sfx.layer(net.minecraft.sounds.SoundEvents.BREEZE_JUMP, 0.25f, 0.8f));
  static final com.melberel.jjk.fx.Sfx.Cue LAND = com.melberel.jjk.fx.Sfx.cue("shrine_land",
      com.melberel.jjk.fx.Sfx.layer(net.minecraft.sounds.SoundEvents.WARDEN_ATTACK_IMPACT, 0.45f, 1.1f),
      com.melberel.jjk.fx.Sfx.layer(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, 0.25f, 1.5f),
      com.melberel.jjk.fx.Sfx.layer(net.minecraft.sounds.SoundEvents.DEEPSLATE_BREAK, 0.35f, 0.7f, 1));

  private ShrineDetails() {}

  /** Air-step: cancels fall distance, kicks the user up (and forward, unless the client
   *  already moved) and leaves a ring under the feet. Free in creative or with Six Eyes,
   *  otherwise costs {@link #STEP_COST}. */
  public static boolean airStep(LivingEntity user) {
    if (!user.hasData(ModAttachments.SORCERER)) return false;
    return airStep(user, user.getData(ModAttachments.SORCERER), false);
  }

  public static boolean airStep(LivingEntity user, SorcererData d, boolean clientMoved) {
    if (!(user.level() instanceof ServerLevel level)) return false;
    if (user.isPassenger() || user.isInLiquid()) return false;
    boolean freeCreative = user instanceof Player p && p.isCreative();
    // Creative players and Six Eyes holders skip the cost; everyone else must afford STEP_COST,
    // and a failed spend aborts the step with no motion or effects.
    if (!freeCreative && !d.hasTechnique("six_eyes") && !d.trySpend(STEP_COST)) return false;

    user.resetFallDistance();
    // When the client already applied the motion, pushing again here would double the kick.
    if (!clientMoved) {
      net.minecraft.world.phys.Vec3 v = user.getDeltaMovement();
      net.minecraft.world.phys.Vec3 look = user.getLookAngle();
      net.minecraft.world.phys.Vec3 f = new net.minecraft.world.phys.Vec3(look.x, 0, look.z);
      // A small forward nudge along the look direction plus a fixed upward kick.
      f = f.lengthSqr() < 1.0e-4 ? net.minecraft.world.phys.Vec3.ZERO : f.normalize().scale(0.22);
      // Horizontal speed keeps 60% of its current value plus the nudge, and vertical speed is
      // replaced outright by 0.55, so a step works the same whether the user was rising or
      // falling.
      com.melberel.jjk.util.Aim.push(user, new net.minecraft.world.phys.Vec3(v.x * 0.6 + f.x, 0.55, v.z * 0.6 + f.z));
    }

    net.minecraft.world.phys.Vec3 feet = user.position().add(0, 0.05, 0);
    stepFx(level, feet);
    com.melberel.jjk.fx.Sfx.play(level, feet, AIR_STEP, 0.9f, 0.95f + level.getRandom().nextFloat() * 0.1f);
    return true;
  }

  /** A clean white ring + dark bloom + brief sweep-arc tick — small, crisp, readable. */
  static void stepFx(ServerLevel level, net.minecraft.world.phys.Vec3 feet) {
    Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(0x6A0610).to(0x0A0002).size(0.15f, 1.25f).life(9)
        .flat(UP).easeOut().flash().dark().build(), feet, net.minecraft.world.phys.Vec3.ZERO);
    Fx.one(level, Fx.particle(FxKind.RING).color(0xFFFFFF).to(0xD4182B).size(0.1f, 1.05f).life(7)
        .flat(UP).easeOut().flash().build(), feet.add(0, 0.02, 0), net.minecraft.world.phys.Vec3.ZERO);
    Fx.ring(level, Fx.dust(0xD4182B, 0.7f), feet, UP, 0.55, 8, 0.12f);
    Fx.ring(level, net.minecraft.core.particles.ParticleTypes.SMOKE, feet, UP, 0.35, 5, 0.04f);
    Fx.spawn(level, net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK, feet.add(0, -0.1, 0), 1, 0, 0);
  }

  /** Long-fall mitigation: pays CE to cancel the fall damage, with a landing cue. */
  static float fall(LivingEntity user, SorcererData d, float amount) {
    if (amount <= 0 || !(user.level() instanceof ServerLevel level)) return amount;
    // Players and non-infinite users need at least 1 CE to cancel the fall; below that the damage
    // passes through unchanged. Mobs and infinite-CE users always cancel it for free.
    if (!d.mob() && !d.infiniteCe() && d.ce() < 1f) return amount;
    // The cost is 1 + 0.75 per point of damage, capped at the CE on hand, so CE never goes
    // negative. A 10-damage fall costs 8.5 CE, and with 5 CE it takes all 5 and still cancels the
    // fall.
    if (!d.mob() && !d.infiniteCe()) d.setCe(Math.max(0f, d.ce() - Math.min(d.ce(), 1f + amount * 0.75f)));

    // Cue scale grows with damage and is clamped to 0.4..1.6: 2 damage gives 0.6, 12 or more gives
    // 1.6.
    float s = Math.min(1.6f, 0.4f + amount / 10f);
    net.minecraft.world.phys.Vec3 at = user.position();
    com.melberel.jjk.technique.feel.Feel.groundKick(level, at.add(0, 0.2, 0), 0xD4182B, s);
    Fx.one(level, Fx.particle(FxKind.RING).color(0xFFFFFF).to(0xD4182B).size(0.2f, 0.8f + s).life(9)
        .flat(UP).easeOut().flash().build(), at.add(0, 0.06, 0), net.minecraft.world.phys.Vec3.ZERO);
    if (amount >= 4f) Fx.cracks(level, Fx.dust(0x6A0610, 0.8f), at.add(0, 0.05, 0), 1.2 + s, 5);
    com.melberel.jjk.fx.Sfx.play(level, at, LAND, 0.6f + s * 0.3f);
    return 0f;
  }

  /** Per-player tick: grass mowing, the occasional heartbeat and the night shadow. */
  static void tick(LivingEntity user, SorcererData d) {
    if (!(user.level() instanceof ServerLevel level) || !(user instanceof ServerPlayer sp)) return;

    // Moving fast on the ground clears grass and ripe crops underfoot.
    if ((sp.isSprinting() || com.melberel.jjk.technique.feel.Feel.speed(sp) > 0.24) && sp.onGround()) mow(level, sp);

    // Dread tell: rare, a distant deep heartbeat.
    if (sp.tickCount % 200 == 37) stir(level, sp, d);

    // Standing still at night under a bright moon and open sky draws a four-armed shadow.
    if (sp.tickCount % 80 == 51 && com.melberel.jjk.technique.feel.Feel.stillTicks(sp) > 100
        && level.isDarkOutside() && level.getMoonBrightness(sp.blockPosition()) >= 0.5f
        && level.canSeeSky(sp.blockPosition().above())) fourArmedShadow(level, sp);
  }

  /** A dark shadow stretching behind the player: a trunk, a head and four arms built
   *  from dark GLOW particles. Purely visual. */
  private static void fourArmedShadow(ServerLevel level, ServerPlayer sp) {
    net.minecraft.world.phys.Vec3 look = sp.getLookAngle();
    net.minecraft.world.phys.Vec3 back = new net.minecraft.world.phys.Vec3(-look.x, 0, -look.z);
    // Looking straight up or down leaves no horizontal direction, so the shadow falls back to +Z
    // instead of normalizing a zero vector.
    back = back.lengthSqr() < 1e-4 ? new net.minecraft.world.phys.Vec3(0, 0, 1) : back.normalize();
    // Perpendicular to back in the horizontal plane, used to spread the arms sideways.
    net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(-back.z, 0, back.x);
    net.minecraft.world.phys.Vec3 feet = sp.position().add(0, 0.04, 0);
    // The trunk trailing behind the feet, then the head at its end.
    com.melberel.jjk.fx.FxOptions ink = Fx.particle(FxKind.GLOW).color(0x0A0204).size(0.20f, 0.26f).life(46).flat(UP).hold().dark().build();
    for (int i = 1; i <= 5; i++) Fx.one(level, ink, feet.add(back.scale(0.28 * i)), net.minecraft.world.phys.Vec3.ZERO);
    Fx.one(level, Fx.particle(FxKind.GLOW).color(0x0A0204).size(0.26f, 0.32f).life(46).flat(UP).hold().dark().build(),
        feet.add(back.scale(1.75)), net.minecraft.world.phys.Vec3.ZERO);
    // 2 upper arms from the shoulders, 2 lower arms a little further down the trunk,
    // alternating sides.
    net.minecraft.world.phys.Vec3 shoulders = feet.add(back.scale(1.3));
    for (int arm = 0; arm < 4; arm++) {
      double sgn = arm % 2 == 0 ? 1 : -1;
      // Upper arms angle further back along the trunk and lower arms angle toward the feet, while
      // the sign alternates sides, so arms 0/1 and 2/3 form mirrored pairs.
      net.minecraft.world.phys.Vec3 dir = side.scale(sgn).add(back.scale(arm < 2 ? 0.55 : -0.35)).normalize();
      net.minecraft.world.phys.Vec3 root = arm < 2 ? shoulders : shoulders.subtract(back.scale(0.3));
      for (int k = 1; k <= 3; k++) {
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0x0A0204).size(0.12f, 0.15f).life(46)
            .flat(UP).hold().dark().build(), root.add(dir.scale(0.25 * k)), net.minecraft.world.phys.Vec3.ZERO);
      }
    }
  }

  /** Cuts grass and ripe crops touching the player's footprint, at most two blocks per tick. */
  private static void mow(ServerLevel level, ServerPlayer sp) {
    int cut = 0;
    net.minecraft.core.BlockPos feet = sp.blockPosition();
    for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.betweenClosed(
        feet.offset(-1, 0, -1), feet.offset(1, 1, 1))) {
      // Caps the work at two blocks per tick, however many plants the 3x2x3 scan finds.
      if (cut >= 2) break;
      // Only what's inside the player's own footprint — no carpet-mowing the yard.
      if (!sp.getBoundingBox().inflate(0.35, 0, 0.35).intersects(
          new net.minecraft.world.phys.AABB(p))) continue;
      net.minecraft.world.level.block.state.BlockState st = level.getBlockState(p);
      boolean grass = st.is(net.minecraft.world.level.block.Blocks.SHORT_GRASS) || st.is(net.minecraft.world.level.block.Blocks.TALL_GRASS)
          || st.is(net.minecraft.world.level.block.Blocks.FERN) || st.is(net.minecraft.world.level.block.Blocks.LARGE_FERN)
          || st.is(net.minecraft.world.level.block.Blocks.DEAD_BUSH);
      boolean ripe = st.getBlock() instanceof net.minecraft.world.level.block.CropBlock crop && crop.isMaxAge(st);
      if (!grass && !ripe) continue;
      // betweenClosed reuses one mutable position across iterations, so a copy is taken before it
      // is handed to the world.
      net.minecraft.core.BlockPos at = p.immutable();
      level.destroyBlock(at, true, sp);
      // Replant harvested crops as a seedling.
      if (ripe && st.getBlock() instanceof net.minecraft.world.level.block.CropBlock crop2
          && level.getBlockState(at).isAir()) {
        level.setBlock(at, crop2.getStateForAge(0), 3);
      }
      net.minecraft.world.phys.Vec3 c = net.minecraft.world.phys.Vec3.atCenterOf(at);
      Fx.spawn(level, net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK, c.add(0, -0.2, 0), 1, 0.05, 0);
      Fx.spawn(level, com.melberel.jjk.fx.Fx.dust(0xD4182B, 0.5f), c, 2, 0.2, 0.01);
      cut++;
    }
    // The mowing sound is rate-limited by a cooldown so continuous sprinting doesn't spam it.
    if (cut > 0 && com.melberel.jjk.technique.Passive.ready(sp, "shrine_mow"))
      {
        com.melberel.jjk.technique.Passive.cooldown(sp, "shrine_mow", 4);
          com.melberel.jjk.fx.Fx.sound(level, sp.position(),
              net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, 0.22f, 1.9f);
      }
  }

  /** A distant warden heartbeat heard only by the player, at night and only with
   *  at least one finger. */
  private static void stir(ServerLevel level, ServerPlayer sp, SorcererData d) {
    int fingers = d.fingers();
    boolean earned = fingers > 0 && level.isDarkOutside();
    if (!earned) return;
    // More fingers = more often. Still uncommon.
    if (level.getRandom().nextInt(Math.max(2, 10 - fingers / 2)) != 0) return;
    // Two beats, 9 ticks apart.
    for (int i = 0; i < 2; i++) {
      com.melberel.jjk.util.Scheduler.later(i * 9, () -> {
        // The second beat runs 9 ticks later, by which time the player may have died.
        if (!sp.isAlive()) return;
        com.melberel.jjk.technique.feel.Feel.soundTo(sp,
            net.minecraft.sounds.SoundEvents.WARDEN_HEARTBEAT, 0.55f, 0.55f);
      });
    }
  }

  /** Kitchen passive: an empty-handed left click carves a pumpkin (dropping seeds) or
   *  smashes a melon. */
  @EventBusSubscriber(modid = "jjk")
  public static final class Events {
    private Events() {}

    @net.neoforged.bus.api.SubscribeEvent
    public static void onLeftClick(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock event) {
      // Only the initial press counts, not the repeated progress updates while holding, so one
      // click carves at most once.
      if (event.getAction() != net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action.START) return;
      if (!(event.getEntity() instanceof ServerPlayer sp) || !(sp.level() instanceof ServerLevel level)) return;
      // Only a reach-in-and-rip gesture: empty main hand, not creative tool-work.
      if (!sp.getMainHandItem().isEmpty() || sp.isCreative()) return;
      var d = sp.getData(ModAttachments.SORCERER);
      if (!d.awakened() || !d.hasTechnique("shrine")) return;

      net.minecraft.core.BlockPos pos = event.getPos();
      net.minecraft.world.level.block.state.BlockState st = level.getBlockState(pos);
      boolean pumpkin = st.is(net.minecraft.world.level.block.Blocks.PUMPKIN);
      boolean melon = st.is(net.minecraft.world.level.block.Blocks.MELON);
      if (!pumpkin && !melon) return;
      // The cooldown is checked only after the block is known to be a pumpkin or melon, so
      // clicking other blocks never consumes it.
      if (!com.melberel.jjk.technique.Passive.ready(sp, "shrine_kitchen"))
          return;
      com.melberel.jjk.technique.Passive.cooldown(sp, "shrine_kitchen", 8);
      event.setCanceled(true); // don't start breaking; we carve/smash directly
      net.minecraft.world.phys.Vec3 c = net.minecraft.world.phys.Vec3.atCenterOf(pos);
      if (pumpkin) {
        // Top or bottom clicks have no horizontal facing, so the carved face turns toward the
        // player instead.
        net.minecraft.core.Direction face = event.getFace() != null && event.getFace().getAxis().isHorizontal()
            ? event.getFace() : sp.getDirection().getOpposite();
        level.setBlock(pos, net.minecraft.world.level.block.Blocks.CARVED_PUMPKIN.defaultBlockState()
            .setValue(net.minecraft.world.level.block.CarvedPumpkinBlock.FACING, face), 3);
        net.minecraft.world.level.block.Block.popResourceFromFace(level, pos, face,
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.PUMPKIN_SEEDS, 4));
        com.melberel.jjk.fx.Fx.sound(level, c, net.minecraft.sounds.SoundEvents.PUMPKIN_CARVE, 1.0f, 1.0f);
      } else {
        level.destroyBlock(pos, true, sp); // melon slices drop
      }
      Fx.spawn(level, net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK, c, 1, 0, 0);
      Fx.spawn(level, com.melberel.jjk.fx.Fx.dust(0xD4182B, 0.6f), c, 5, 0.35, 0.02);
      com.melberel.jjk.fx.Fx.sound(level, c, net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 1.7f);
    }
  }
}
