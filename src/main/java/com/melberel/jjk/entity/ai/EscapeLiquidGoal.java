package com.melberel.jjk.entity.ai;

import com.melberel.jjk.entity.Minions;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Gets a mob out of lava, and out of deep water when it is drowning or has
 * nothing to fight. A summon whose owner is swimming close by stays in the
 * water with them.
 */
public class EscapeLiquidGoal extends Goal {
  private final PathfinderMob mob;
  private @Nullable BlockPos land;
  private int searchCooldown;
  private int ticks;
  private boolean lava;

  public EscapeLiquidGoal(PathfinderMob mob) {
    this.mob = mob;
    setFlags(EnumSet.of(Flag.MOVE));
    // Floating on the surface keeps path following possible while swimming.
    mob.getNavigation().setCanFloat(true);
  }

  @Override public boolean canUse() {
    if (mob.isNoGravity()) return false; // fliers manage their own position
    if (mob.isInLava()) return true;
    // Shallow water below the jump threshold is ignored entirely.
    if (!mob.isInWater() || mob.getFluidHeight(FluidTags.WATER) <= mob.getFluidJumpThreshold()) return false;
    if (mob.onGround() && !mob.isEyeInFluid(FluidTags.WATER)) return false; // wading, head clear: steps out on its own
    if (drowning()) return true;
    LivingEntity target = mob.getTarget();
    if (target != null && target.isAlive()) return false; // a live fight: keep fighting rather than swim off
    LivingEntity owner = Minions.owner(mob);
    // A summon stays only while its owner is swimming within 24 blocks. Ownerless mobs always
    // leave idle water.
    return owner == null || !owner.isInWater() || mob.distanceToSqr(owner) > 24 * 24; // stay in only near a swimming owner
  }

  @Override public boolean canContinueToUse() {
    if (ticks >= 400) return false; // 20s without getting out: give up
    LivingEntity target = mob.getTarget();
    // Once a water escape has started, gaining a live target ends it unless the mob is drowning.
    // Lava escapes ignore targets.
    if (!lava && !mob.isInLava() && target != null && target.isAlive() && !drowning()) return false;
    // After leaving the liquid, the mob keeps walking to land for only the first 60 ticks, until
    // within about 1.2 blocks.
    return SmartAi.inLiquid(mob) || (land != null && mob.distanceToSqr(Vec3.atBottomCenterOf(land)) > 1.5 && ticks < 60);
  }

  private boolean drowning() {
    return !mob.canBreatheUnderwater() && mob.isEyeInFluid(FluidTags.WATER)
      && mob.getAirSupply() < mob.getMaxAirSupply() / 3;
  }

  @Override public void start() {
    land = null;
    searchCooldown = 0;
    ticks = 0;
    lava = mob.isInLava();
    SmartAi.noteEscape(mob);
  }

  @Override public void stop() { land = null; mob.getNavigation().stop(); }
  @Override public boolean requiresUpdateEveryTick() { return true; }

  @Override public void tick() {
    ticks++;
    if (!(mob.level() instanceof ServerLevel level)) return;
    boolean inLiquid = SmartAi.inLiquid(mob);
    // The landing spot is re-searched at most once per 20 ticks, and only if it is missing or no
    // longer standable.
    if (--searchCooldown <= 0 && (land == null || !SmartAi.standable(level, mob, land))) {
      land = findLand(level);
      searchCooldown = 20;
    }
    if (land == null) return;
    Vec3 goal = Vec3.atBottomCenterOf(land);
    // Re-paths every 10 ticks, starting on the first tick.
    if (ticks % 10 == 1)
      mob.getNavigation().moveTo(goal.x, goal.y, goal.z,
        mob.isInLava() ? 1.5 : (drowning() ? 1.3 : 1.0));
    if (inLiquid) {
      Vec3 dir = goal.subtract(mob.position());
      Vec3 flat = new Vec3(dir.x, 0, dir.z);
      if (flat.lengthSqr() > 1e-4) {
        flat = flat.normalize().scale(mob.isInLava() ? 0.06 : 0.02); // gentle push toward land
        mob.setDeltaMovement(mob.getDeltaMovement().add(flat.x, 0, flat.z));
        mob.getLookControl().setLookAt(goal.x, goal.y + 1, goal.z);
      }
      if (mob.isInLava() && mob.horizontalCollision) {
        // against a lava ledge: kick up to climb it
        mob.setDeltaMovement(mob.getDeltaMovement().add(0, 0.12, 0));
      }
    }
  }

  private @Nullable BlockPos findLand(ServerLevel level) {
    BlockPos here = mob.blockPosition();
    LivingEntity target = mob.getTarget();
    BlockPos best = null;
    double bestScore = Double.MAX_VALUE;
    int radius = 16;
    for (int r = 1; r <= radius; r++) {
      for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
        // Columns are scanned from 3 below to 5 above. The first standable height in each column
        // is scored.
        for (int dy = -3; dy <= 5; dy++) {
          BlockPos p = here.offset(dx, dy, dz);
          if (!SmartAi.standable(level, mob, p)) continue;
          double score = p.distSqr(here);
          // With a target, the score adds 0.35 of the squared distance to it. A nearer-to-fight
          // shore can win over a slightly closer one.
          if (target != null) score += 0.35 * p.distSqr(target.blockPosition()); // prefer the shore nearest the fight
          if (score < bestScore) { bestScore = score; best = p; }
          break; // lowest standable spot in this column
        }
      }
      // The search stops early from ring 4 on, once the best score is under 2r². Otherwise it
      // scans all 16 rings.
      if (best != null && r >= 4 && bestScore < (double) r * r * 2) break; // shore found close enough
    }
    return best;
  }
}
