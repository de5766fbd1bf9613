package com.melberel.jjk.entity.npc;

import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.ability.MobSorcery;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.cursemanipulation.CurseManipulationTechnique;
import com.melberel.jjk.technique.cursemanipulation.CurseMount;
import com.melberel.jjk.technique.limitless.InfinityShield;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Flight steering for {@link SorcererNpc} — Gojo boosting through the sky, and Geto's summoned
 * mount flying its rider.
 */
public final class NpcFlight {
    /**
     * Odds per tick of starting a wander flight while idle: a 1-in-800 roll, doubled to 1-in-1600
     * for a curse rider.
     */
    private static final int ROAM_CHANCE = 800;
    /**
     * Upper bound on the random extra added to the 60-tick base between air-or-ground decisions,
     * so each lasts 60 to 179 ticks.
     */
    private static final int FIGHT_RETHINK = 120;
    /**
     * Chance that a re-decision picks fighting from the air.
     */
    private static final float FIGHT_AIR = 0.45F;

    private final SorcererNpc npc;

    private boolean wantAir;
    /**
     * Tick count at which the current air decision or wander flight expires; shared by fight
     * decisions and idle flights, so whichever sets it last wins.
     */
    private int until;
    @Nullable
    private Vec3 wander;
    /**
     * Starts at 100 so a freshly created rider waits 100 ticks before its first mount attempt.
     */
    private int mountCooldown = 100;
    /** Ticks a fighting Gojo has been unable to see its target or has been too far from it. */
    private int lostTicks;
    /** Whether Gojo is currently backing off while his own Infinity re-forms. */
    private boolean backingOff;

    NpcFlight(SorcererNpc npc) {
        this.npc = npc;
    }

    /** Whether the NPC is currently flying or riding its curse mount. */
    public boolean airborne() {
        // A flier counts as airborne only while flight is on; a rider counts only while a mount
        // exists. A kind that does neither is never airborne.
        return npc.kind().flies() ? CursedFlight.isMobFlying(npc)
                : npc.kind().ridesCurse() && CurseMount.mountOf(npc) != null;
    }

    /** True once the target has been out of sight or out of range for more than 160 ticks. */
    public boolean lostLong() {
        return lostTicks > 160;
    }

    /**
     * Forces an air decision for the given number of ticks, unless the next Gojo fight re-decision
     * replaces it.
     */
    public void debugAir(int ticks) {
        wantAir = true;
        until = npc.tickCount + ticks;
    }

    void tick(ServerLevel level) {
        if (npc.kind().flies()) {
            gojo(level);
        } else if (npc.kind().ridesCurse()) {
            geto(level);
        }
    }

    // ------------------------------------------------------------------ Gojo: boost flight

    private void gojo(ServerLevel level) {
        RandomSource r = npc.getRandom();
        LivingEntity t = npc.getTarget();
        // Flight is refused underwater or while riding something; any active flight is ended
        // before returning.
        boolean can = CursedFlight.canMobFly(npc) && !npc.isUnderWater() && !npc.isPassenger();
        boolean flying = CursedFlight.isMobFlying(npc);

        if (!can) {
            if (flying) {
                // Can't fly here: land.
                CursedFlight.setMobFlying(npc, false);
            }
            return;
        }

        if (t != null) {
            double dist = npc.distanceTo(t);
            // Own Infinity is down and re-forming: retreat up and away from the target until it's back.
            boolean down = InfinityShield.isDown(npc) && dist < 24;
            // Traces only on a change of state, so the log gets one line per transition, not one
            // per tick.
            if (down != backingOff) {
                Passive.trace(npc, down ? "backs off while Infinity re-forms" : "stops backing off");
            }
            backingOff = down;
            if (down) {
                Vec3 away = npc.position().subtract(t.position());
                // Flattened to horizontal so the retreat height comes only from the fixed +7.
                away = new Vec3(away.x, 0, away.z);
                // When directly above or below the target the horizontal offset is near zero and
                // cannot be normalized, so +X is used.
                away = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
                CursedFlight.flyToward(npc, t.position().add(away.scale(18)).add(0, 7, 0), 0.6);
                npc.getLookControl().setLookAt(t, 30, 30);
                return;
            }
            // Target out of sight or too far for over 60 ticks: fly back to a point above and beside it.
            boolean inSight = npc.getSensing().hasLineOfSight(t) && !(dist >= 40.0);
            lostTicks = inSight ? 0 : lostTicks + 1;
            // Past 96 blocks no return flight happens and the code falls through to the air
            // decision; lostTicks keeps counting, which lostLong reports after 160.
            if (lostTicks > 60 && dist < 96) {
                // lostTicks rises by one per tick, so 61 is the single first tick of a return
                // flight and the trace fires once.
                if (lostTicks == 61) {
                    Passive.trace(npc, "flies back to a lost target");
                }
                Vec3 back = npc.position().subtract(t.position());
                back = new Vec3(back.x, 0, back.z);
                back = back.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : back.normalize();
                CursedFlight.flyToward(npc, t.position().add(back.scale(8)).add(0, 4, 0), 0.6);
                npc.getLookControl().setLookAt(t, 30, 30);
                return;
            }
            // Re-decide periodically: engage from the air or drop back to the ground.
            if (npc.tickCount >= until) {
                wantAir = r.nextFloat() < FIGHT_AIR;
                until = npc.tickCount + 60 + r.nextInt(FIGHT_RETHINK);
            }
            // Only keep up the air fight while restraint toward the target is below 2.
            boolean worth = MobSorcery.restraint(npc,
                    npc.getData(ModAttachments.SORCERER), t) < 2;
            if (wantAir && worth && dist < 40) {
                // Orbit above the target, roughly 2.5 to 4.5 blocks over it.
                double a = npc.tickCount * 0.03 + npc.getId();
                // Radius drifts between 5 and 8 blocks; the 3.5 ± 1 height gives 2.5 to 4.5 blocks
                // above the target.
                double rad = 6.5 + Math.sin(npc.tickCount * 0.01) * 1.5;
                Vec3 goal = t.position().add(Math.cos(a) * rad,
                        3.5 + Math.sin(npc.tickCount * 0.05), Math.sin(a) * rad);
                CursedFlight.flyToward(npc, goal, 0.45);
                npc.getLookControl().setLookAt(t, 30, 30);
            } else if (flying) {
                CursedFlight.setMobFlying(npc, false);
            }
            return;
        }

        // No target: occasionally take off for a short wander flight, then land.
        if (!flying) {
            // A take-off only happens from ground or water under open sky. If no point is found,
            // until is still set, but flight never starts.
            if ((npc.onGround() || npc.isInWater()) && r.nextInt(ROAM_CHANCE) == 0
                    && level.canSeeSky(npc.blockPosition())) {
                wander = pickWander(level, r);
                until = npc.tickCount + 200 + r.nextInt(300);
                if (wander != null) {
                    CursedFlight.flyToward(npc, wander, 0.3);
                }
            }
            return;
        }

        // Also lands when the wander point is null, as when no chunk was loaded at re-pick.
        if (npc.tickCount >= until || wander == null) {
            CursedFlight.setMobFlying(npc, false);
            wander = null;
            return;
        }
        // Re-picks on arrival within 2 blocks, or at random about once per 160 ticks so the path
        // varies.
        if (npc.position().distanceTo(wander) < 2.0 || r.nextInt(160) == 0) {
            wander = pickWander(level, r);
        }
        if (wander != null) {
            CursedFlight.flyToward(npc, wander, 0.3);
        }
    }

    @Nullable
    private Vec3 pickWander(ServerLevel level, RandomSource r) {
        // Up to 6 attempts; a candidate in an unloaded chunk is skipped, and null means all 6
        // failed.
        for (int i = 0; i < 6; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Candidate is 8 to 22 blocks away horizontally.
            double d = 8 + r.nextDouble() * 14;
            int x = (int) Math.floor(npc.getX() + Math.cos(a) * d);
            int z = (int) Math.floor(npc.getZ() + Math.sin(a) * d);
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) {
                continue;
            }
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Target sits 5 to 9 blocks above the highest motion-blocking block, centred on the
            // block.
            return new Vec3(x + 0.5, ground + 5 + r.nextInt(5), z + 0.5);
        }
        return null;
    }

    // ------------------------------------------------------------------ Geto: curse mount

    private void geto(ServerLevel level) {
        RandomSource r = npc.getRandom();
        LivingEntity t = npc.getTarget();
        boolean riding = CurseMount.mountOf(npc) != null;
        if (mountCooldown > 0) {
            mountCooldown--;
        }

        if (t != null) {
            if (npc.tickCount >= until) {
                wantAir = r.nextFloat() < 0.5f;
                until = npc.tickCount + 160 + r.nextInt(200);
            }
            // Mounting needs the cooldown spent, solid ground and more than 4 blocks to the
            // target; otherwise the NPC stays on foot this tick.
            if (wantAir && !riding && mountCooldown <= 0 && npc.onGround()
                    && npc.distanceTo(t) > 4f) {
                mount(null);
            } else if (!wantAir && riding) {
                // Steering is cleared before the mount is dismissed.
                CurseMount.steer(npc, null);
                dismount();
            }
            return;
        }

        // No target: occasionally mount the curse for a short flight, then land and dismount.
        if (!riding) {
            if (mountCooldown <= 0 && npc.onGround() && r.nextInt(ROAM_CHANCE * 2) == 0
                    && level.canSeeSky(npc.blockPosition())) {
                wander = pickWander(level, r);
                until = npc.tickCount + 300 + r.nextInt(300);
                if (wander != null) {
                    mount(wander);
                }
            }
            return;
        }
        if (npc.tickCount >= until) {
            // Descend, then dismount.
            Vec3 down = new Vec3(npc.getX(),
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING, npc.getBlockX(), npc.getBlockZ()) + 1.5,
                    npc.getZ());
            CurseMount.steer(npc, down);
            // Dismounts within 2.5 blocks of the landing height, or unconditionally 120 ticks past
            // expiry so a blocked descent cannot keep the NPC mounted.
            if (npc.getY() - down.y < 2.5 || npc.tickCount > until + 120) {
                dismount();
            }
            return;
        }
        // Steering is only updated on arrival within 3 blocks or with no point, not every tick.
        if (wander == null || npc.position().distanceTo(wander) < 3.0) {
            wander = pickWander(level, r);
            if (wander != null) {
                CurseMount.steer(npc, wander);
            }
        }
    }

    private void mount(@Nullable Vec3 goal) {
        if (CurseManipulationTechnique.summonMount(npc) == null) {
            // A failed summon also triggers the 200-tick cooldown, so summoning is not retried
            // every tick.
            mountCooldown = 200;
            return;
        }
        npc.getNavigation().stop();
        CurseMount.steer(npc, goal);
    }

    private void dismount() {
        CurseMount.dismissMount(npc);
        mountCooldown = 200;
    }

    /** Holds the move and jump flags and stops navigation while the NPC is airborne by choice. */
    public static final class AirGoal extends Goal {
        private final SorcererNpc npc;

        public AirGoal(SorcererNpc npc) {
            this.npc = npc;
            setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            return npc.isAirborneByChoice();
        }

        @Override
        public void start() {
            npc.getNavigation().stop();
        }
    }
}
