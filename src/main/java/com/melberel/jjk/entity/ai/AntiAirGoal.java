package com.melberel.jjk.entity.ai;

import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.TempBlocks;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Counters a target that hovers out of reach above the mob. Once the target
 * has stayed airborne overhead for a while, the mob picks a tactic by its max
 * health:
 *
 * <ul>
 *   <li>{@code ≥100 HP}: 65% DRAG the target out of the sky with a chain,
 *       otherwise ROCKS.</li>
 *   <li>{@code 30–100 HP}: 40% ROCKS, 35% CLIMB, otherwise COVER.</li>
 *   <li>{@code <30 HP}: 70% COVER, otherwise ROCKS; falls back to rocks if no
 *       cover spot is found nearby.</li>
 * </ul>
 * Toji-like sorcerer NPCs and Maki never use this goal.
 */
public class AntiAirGoal extends Goal {
  private enum Tactic { COVER, ROCKS, CLIMB, DRAG }

  private final PathfinderMob mob;
  private int airTime;
  private @Nullable Tactic tactic;
  private int actionCooldown;
  private int pillar;
  private @Nullable BlockPos cover;

  public AntiAirGoal(PathfinderMob mob) {
    this.mob = mob;
    setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
  }

  private @Nullable LivingEntity airborneTarget() {
    LivingEntity t = mob.getTarget();
    // Only walking mobs counter a target overhead; a mob with no gravity is never given a target
    // here.
    if (t == null || !t.isAlive() || mob.isNoGravity()) return null; // flyers have their own problems
    if (mob instanceof SorcererNpc n && (n.kind().tojiLike() || n.kind() == NpcKind.MAKI)) return null;
    // Height is measured from the top of the mob's box, so the target must hover more than 2.5
    // blocks above its head, within 28 blocks horizontally.
    double above = t.getY() - (mob.getY() + mob.getBbHeight());
    double flat = Math.hypot(t.getX() - mob.getX(), t.getZ() - mob.getZ());
    return above > 2.5 && !t.onGround() && flat < 28 ? t : null;
  }

  @Override public boolean canUse() {
    // Hover time builds by 1 per tick up to 400 and drains by 3 per tick, so a target that lands
    // briefly does not reset the count at once, but a long landing soon clears it.
    if (airborneTarget() != null) airTime = Math.min(airTime + 1, 400);
    else airTime = Math.max(0, airTime - 3);
    // The goal keeps running only while the count stays above 50. A target that leaves the air
    // winds it back down and ends the goal.
    return airTime > 50; // ~2.5s of watching them hover before bothering
  }
  @Override public boolean canContinueToUse() { return canUse(); }
  @Override public boolean requiresUpdateEveryTick() { return true; }

  @Override public void start() {
    tactic = pick();
    // A short delay before the first throw, jump or chain.
    actionCooldown = 10;
    pillar = 0;
    cover = null;
  }
  @Override public void stop() { tactic = null; mob.getNavigation().stop(); }

  /**
   * The tactic is picked once per start and kept for the whole run, except when cover falls back
   * to rocks.
   */
  private Tactic pick() {
    float hp = mob.getMaxHealth();
    RandomSource r = mob.getRandom();
    if (hp >= 100) return r.nextFloat() < 0.65f ? Tactic.DRAG : Tactic.ROCKS;
    if (hp < 30) return r.nextFloat() < 0.7f ? Tactic.COVER : Tactic.ROCKS;
    float f = r.nextFloat(); // 30–100 HP: balanced
    return f < 0.4f ? Tactic.ROCKS : f < 0.75f ? Tactic.CLIMB : Tactic.COVER;
  }

  @Override public void tick() {
    LivingEntity t = airborneTarget();
    // The goal may still be running for a few ticks after the target lands, because the count
    // drains slowly. Ticks with no airborne target do nothing.
    if (t == null || !(mob.level() instanceof ServerLevel level) || tactic == null) return;
    mob.getLookControl().setLookAt(t, 30f, 30f);
    if (actionCooldown > 0) actionCooldown--;
    switch (tactic) {
      case ROCKS -> {
        // Re-paths only every 10 ticks and only when farther than 14 blocks, so rocks are thrown
        // from range.
        if (mob.distanceTo(t) > 14 && mob.tickCount % 10 == 0) mob.getNavigation().moveTo(t.getX(), t.getY(), t.getZ(), 1.2);
        if (actionCooldown == 0) {
          throwRock(level, mob, t);
          actionCooldown = 30 + mob.getRandom().nextInt(20);
        }
      }
      case COVER -> takeCover(level, t);
      case CLIMB -> climb(level, t);
      case DRAG -> {
        if (actionCooldown == 0) {
          // The chain needs reach under 26 and line of sight. Either way, the 90-tick cooldown
          // applies.
          if (mob.distanceTo(t) < 26 && mob.getSensing().hasLineOfSight(t)) drag(level, mob, t);
          else throwRock(level, mob, t); // out of chain reach or sight: throw a rock instead
          actionCooldown = 90;
        }
      }
    }
  }

  /** Moves the mob to a spot with a roof overhead; switches to rocks if none is found nearby. */
  private void takeCover(ServerLevel level, LivingEntity t) {
    // Every 40 ticks, if the mob already stands under a roof, it re-anchors cover to its current
    // block rather than walking to the old spot.
    if (cover == null || (mob.tickCount % 40 == 0 && !level.canSeeSky(mob.blockPosition()))) {
      if (!level.canSeeSky(mob.blockPosition()) && SmartAi.standable(level, mob, mob.blockPosition()))
        cover = mob.blockPosition();
      else if (cover == null) {
        cover = findCover(level);
        // The tactic changes permanently for this run, so the search is not repeated every tick.
        if (cover == null) { tactic = Tactic.ROCKS; return; } // nowhere to hide: throw instead
      }
    }
    if (cover != null && mob.tickCount % 10 == 0)
      mob.getNavigation().moveTo(cover.getX() + 0.5, cover.getY(), cover.getZ() + 0.5, 1.4);
  }

  /** Nearest standable spot with a roof overhead, within a moderate radius. */
  private @Nullable BlockPos findCover(ServerLevel level) {
    BlockPos here = mob.blockPosition();
    // The search walks outward ring by ring (Chebyshev distance), so the first hit is among the
    // nearest columns. Rings up to 14 check about 29×29 columns, with 6 heights each.
    for (int r = 1; r <= 14; r++) {
      for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
        // Skips the inner square, which was searched at a smaller r.
        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
        for (int dy = -2; dy <= 3; dy++) {
          BlockPos p = here.offset(dx, dy, dz);
          if (!level.canSeeSky(p) && SmartAi.standable(level, mob, p)) return p;
        }
      }
    }
    return null;
  }

  private void climb(ServerLevel level, LivingEntity t) {
    double above = t.getY() - mob.getY();
    // Written as !(above < 2.5) so that a NaN height counts as still below. The pillar is capped
    // at 15 blocks; after that the mob leaps regardless.
    if (!(above < 2.5) && pillar <= 14) {
      // Still below them: hop up, then drop a block under our feet to build a pillar.
      if (mob.onGround() && actionCooldown == 0) {
        mob.getJumpControl().jump();
        Aim.push(mob, new Vec3(0, 0.45, 0));
        actionCooldown = 8;
      } else if (mob.getDeltaMovement().y < 0.05 && !mob.onGround()) {
        // top of the hop: place the next pillar block
        BlockPos below = mob.blockPosition().below();
        // Placed blocks are temporary (400 ticks). pillar counts only successful placements, so a
        // blocked spot does not use up the cap.
        if (TempBlocks.place(level, below, Blocks.COBBLED_DEEPSLATE.defaultBlockState(), 400)) {
          pillar++;
          Fx.spawn(level, ParticleTypes.SQUID_INK, Vec3.atCenterOf(below), 4, 0.3, 0.02);
          Fx.sound(level, Vec3.atCenterOf(below), SoundEvents.DEEPSLATE_PLACE, 1f, 0.8f);
        }
      }
      return;
    }
    if (mob.onGround() && actionCooldown == 0) { // high enough (or pillar maxed out): leap toward them
      Vec3 d = t.position().subtract(mob.position());
      // The leap scales horizontal distance by 0.22, with an upward boost that grows 0.05 per
      // block of height. A target 10 up and 5 across gets (1.1, 1.2, ·).
      Aim.push(mob, new Vec3(d.x * 0.22, 0.70 + Math.max(0, d.y) * 0.05, d.z * 0.22));
      Fx.sound(level, mob.position(), SoundEvents.GOAT_LONG_JUMP, 1f, 0.8f);
      actionCooldown = 40;
    }
  }

  /**
   * Lobs a rock in an arc that leads a moving target; gravity is applied to
   * the projectile each tick in {@code onTick}.
   */
  public static void throwRock(ServerLevel level, PathfinderMob mob, LivingEntity t) {
    Vec3 from = mob.position().add(0, mob.getBbHeight() + 0.4, 0);
    // Aims where the target will be in 8 ticks at its current velocity, then at mid-body.
    Vec3 aim = t.position().add(t.getDeltaMovement().scale(8)).add(0, t.getBbHeight() * 0.5, 0);
    Vec3 d = aim.subtract(from);
    double flat = Math.hypot(d.x, d.z), speed = 1.4;
    // Flight time is flat distance over 1.4 blocks per tick, with at least 4 ticks so near throws
    // still arc. At 14 blocks flat, time is 10.
    double time = Math.max(4, flat / speed);
    final double g = 0.04;
    // The added vertical 0.5·g·t cancels the drop from the per-tick gravity in onTick. For t = 10,
    // that adds 0.2.
    Vec3 v = new Vec3(d.x / time, d.y / time + 0.5 * g * time, d.z / time);
    // Damage is 1.1× the mob's attack damage, but never below 4. The attribute must exist on the
    // mob.
    final float dmg = (float) Math.max(4.0, mob.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.1);
    final BlockState state = Blocks.COBBLESTONE.defaultBlockState();
    TechniqueProjectile.spawn(mob, TechniqueProjectile.Visual.NONE, 0x6A6A70, 0.9f, from, v, 80,
      new TechniqueProjectile.Behavior() {
        @Override public void onTick(TechniqueProjectile p, ServerLevel lvl) {
          p.setDeltaMovement(p.getDeltaMovement().add(0, -g, 0));
          Fx.spawn(lvl, Fx.block(state), p.position(), 4, 0.25, 0);
        }
        @Override public boolean onHitEntity(TechniqueProjectile p, ServerLevel lvl, LivingEntity hit) {
          Aim.hurt(hit, mob.damageSources().mobAttack(mob), dmg);
          Aim.knockFrom(hit, p.position(), 0.8, 0.2);
          return true; // one good hit then it shatters
        }
        @Override public void onExpire(TechniqueProjectile p, ServerLevel lvl) {
          Fx.spawn(lvl, Fx.block(state), p.position(), 30, 0.5, 0.15);
          Fx.sound(lvl, p.position(), SoundEvents.STONE_BREAK, 1.5f, 0.6f);
        }
      });
    Fx.spawn(level, Fx.block(state), mob.position(), 20, 0.5, 0.1);
    Fx.sound(level, mob.position(), SoundEvents.RAVAGER_ATTACK, 1f, 0.8f);
  }

  /**
   * Pulls an airborne target down with a chain: grounds them, yanks them
   * toward the mob and downward, strips levitation and slow falling, and
   * stuns sorcerer players.
   */
  public static void drag(ServerLevel level, PathfinderMob mob, LivingEntity t) {
    Vec3 from = mob.position().add(0, mob.getBbHeight() * 0.7, 0);
    Vec3 to = t.position().add(0, t.getBbHeight() * 0.5, 0);
    Fx.line(level, Fx.dust(0x1A0F24, 1.6f), from, to, 4, 0f);
    Fx.line(level, Fx.dust(0x8A5CFF, 0.8f), from, to, 2, 0.02f);
    Fx.sound(level, to, SoundEvents.CHAIN_BREAK, 1.5f, 0.6f);
    Fx.sound(level, from, SoundEvents.EVOKER_CAST_SPELL, 1.2f, 0.6f);
    Vec3 pull = from.subtract(to).normalize();
    CursedFlight.ground(t, 12);
    // Motion is horizontal toward the mob plus a strong downward kick. The ground call comes first
    // so the push is not undone by flight.
    Aim.push(t, new Vec3(pull.x * 1.1, -1.4, pull.z * 1.1));
    t.removeEffect(MobEffects.LEVITATION);
    t.removeEffect(MobEffects.SLOW_FALLING);
    if (t instanceof ServerPlayer sp && sp.hasData(ModAttachments.SORCERER)) {
      sp.getData(ModAttachments.SORCERER).setStun(12);
      Fx.actionBar(sp, "Dragged out of the sky!", 0xB06060);
    }
  }
}
