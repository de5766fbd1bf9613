package com.melberel.jjk.entity.npc;

import com.melberel.jjk.entity.ai.SmartAi;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.util.FastRun;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Shared body movement: quick repositioning to a safe spot with cloud puffs and a dust trail. */
public final class NpcMove {

    private NpcMove() {
    }

    /** Fast reposition to a safe spot near {@code to}: cloud puff out, dust trail, puff on landing, and a sound unless quiet. */
    public static boolean flashStep(PathfinderMob mob, Vec3 to, @Nullable LivingEntity look, boolean quiet) {
        // Effects and chunk-safe spot lookup need a server level; on the client this does nothing
        // and reports no move.
        if (!(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        // Searches within a radius of 2 around the requested block. When no safe spot exists, the
        // step is skipped, with no effects and no navigation stop.
        BlockPos spot = SmartAi.safeSpotNear(level, mob, BlockPos.containing(to), 2);
        if (spot == null) {
            return false;
        }
        Vec3 from = mob.position();
        Vec3 land = Vec3.atBottomCenterOf(spot);
        // The take-off puff and trail are spawned before the move, so they mark the old position
        // even if the run later fails.
        Fx.spawn(level, ParticleTypes.CLOUD, from.add(0, 0.1, 0), 5, 0.3, 0.02);
        Fx.line(level, Fx.dust(0x3A3A40, 0.7f),
                from.add(0, mob.getBbHeight() * 0.5, 0), land.add(0, mob.getBbHeight() * 0.5, 0), 2, 0.01f);
        // Clears any active path so navigation does not steer the mob back toward its old goal
        // during or after the run.
        mob.getNavigation().stop();
        // The callback fires on arrival. Facing and the landing puff therefore use the position
        // after the move.
        boolean moved = FastRun.run(mob, land, () -> {
            if (look != null) {
                // Minecraft yaw 0 faces +Z, and atan2 gives 0 along +X, hence the -90. A target
                // straight along +Z gives atan2(1,0) = 90°, so yaw is 0.
                float yaw = (float) Math.toDegrees(Math.atan2(look.getZ() - mob.getZ(), look.getX() - mob.getX())) - 90f;
                mob.setYRot(yaw);
                // Previous-tick rotations are set too, so the client does not interpolate a spin
                // from the old facing.
                mob.yRotO = yaw;
                mob.setYHeadRot(yaw);
                mob.yBodyRot = yaw;
                mob.getLookControl().setLookAt(look, 180f, 90f);
            }
            Fx.spawn(level, ParticleTypes.CLOUD, mob.position().add(0, 0.1, 0), 4, 0.3, 0.02);
        });
        // The sound plays only on a completed move, at the landing spot.
        if (moved && !quiet) {
            Fx.sound(level, land, SoundEvents.BREEZE_JUMP, 0.4f, 1.3f);
        }
        return moved;
    }

    /** Step away from a foe; {@code side} 0 = straight away, 1 or -1 = to either side, angled slightly away. */
    public static boolean stepAway(PathfinderMob mob, LivingEntity from, double dist, int side, boolean quiet) {
        // Flattened to the horizontal plane, so height differences never tilt the step up or down.
        Vec3 away = mob.position().subtract(from.position()).multiply(1, 0, 1);
        // When the mob and foe stand on the same spot, the direction is undefined; this falls back
        // to +X instead of normalizing a zero vector.
        if (away.lengthSqr() < 1e-4) {
            away = new Vec3(1, 0, 0);
        }
        away = away.normalize();
        // A sideways step is the left perpendicular times side, plus a quarter of "away". For away
        // (1,0,0) and side 1: (0,0,1)+(0.25,0,0), normalized to about (0.24,0,0.97), roughly 14°
        // off a pure sidestep. Sides other than 0, 1 and -1 still normalize to unit length.
        Vec3 dir = side == 0 ? away : new Vec3(-away.z, 0, away.x).scale(side).add(away.scale(0.25)).normalize();
        return flashStep(mob, mob.position().add(dir.scale(dist)), from, quiet);
    }
}
