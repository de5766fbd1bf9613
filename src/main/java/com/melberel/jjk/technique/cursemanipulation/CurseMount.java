package com.melberel.jjk.technique.cursemanipulation;

import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.util.Scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Riding a summoned Manta curse: summon one under the rider, steer it for AI
 * riders, and dismiss it with a soft landing if the rider is left in the air.
 */
public final class CurseMount {

    public static final float CALL_COST = 30f;

    static final String TAG = "jjk_mount";
    /** Marks a Manta taken from the capture book; it goes back into the book when dismissed. */
    static final String TAG_STORED = TAG + "_stored";
    /**
     * Rider UUID to mount UUID; entries are dropped lazily when the mount is gone.
     */
    private static final Map<UUID, UUID> MOUNTS = new HashMap<>();
    /**
     * Steering goals for AI riders, keyed by rider UUID and cleared whenever the mount ends.
     */
    private static final Map<UUID, Vec3> STEER = new HashMap<>();

    // Layered surfacing sound; the last two layers come in a few ticks late.
    static final Sfx.Cue SURFACE = Sfx.cue("curse_mount_surface",
            Sfx.layer(SoundEvents.PHANTOM_FLAP, 1.2f, 0.5f),
            Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.7f, 0.5f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.35f, 0.9f),
            Sfx.layer(SoundEvents.PHANTOM_AMBIENT, 0.6f, 0.5f, 3),
            Sfx.layer(SoundEvents.ENDER_DRAGON_FLAP, 0.5f, 1.2f, 5));

    private CurseMount() {}

    /** Calls a Manta mount for the player, using a stored one if the book holds one. */
    public static void airCall(ServerPlayer sp, SorcererData d) {
        // One mount per rider, and no summoning while already riding something.
        if (mountOf(sp) != null || sp.isPassenger()) return;
        if (!Passive.ready(sp, "curse_mount")) return;
        // A stored Manta is taken out of the book and returns to it when dismissed.
        boolean stored = CurseManipulationTechnique.absorbed(d).contains(SpiritKind.MANTA);
        // Grade 1 or all-unlocked can summon a fresh Manta; below that only a stored one works.
        if (!stored && !d.grade().atLeast(Grade.GRADE_1) && !d.allUnlocked()) {
            // Without a stored Manta or grade 1 the call fizzles.
            Passive.cooldown(sp, "curse_mount", 20);
            CurseManipulationTechnique.swirl(sp.level(), sp.position().add(0, -0.2, 0),
                    Fx.UP, 0.6, 8, false);
            Fx.sound(sp.level(), sp.position(), SoundEvents.SOUL_ESCAPE, 0.5f, 0.6f);
            return;
        }
        // Creative players pay nothing; a failed spend returns before any cooldown is set.
        if (!sp.isCreative() && !d.trySpend(CALL_COST)) return;
        Passive.cooldown(sp, "curse_mount", 40);
        summon(sp, d, stored);
    }

    /** Summons a Manta under {@code rider} and mounts them, or returns their current one. */
    @Nullable
    public static CursedSpirit summonMount(LivingEntity rider) {
        CursedSpirit old = mountOf(rider);
        if (old != null) return old;
        if (!(rider.level() instanceof ServerLevel) || rider.isPassenger()) return null;
        // Riders without sorcerer data still get a mount, just never a stored one.
        SorcererData d = rider.hasData(ModAttachments.SORCERER) ? rider.getData(ModAttachments.SORCERER) : null;
        boolean stored = d != null && CurseManipulationTechnique.absorbed(d).contains(SpiritKind.MANTA);
        return summon(rider, d, stored);
    }

    /** Dismisses {@code rider}'s Manta, landing them gently if they're airborne. */
    public static void dismissMount(LivingEntity rider) {
        CursedSpirit m = mountOf(rider);
        if (m == null) return;
        rider.stopRiding();
        dismiss(rider, m);
    }

    @Nullable
    public static CursedSpirit mountOf(LivingEntity rider) {
        UUID id = MOUNTS.get(rider.getUUID());
        if (id == null || !(rider.level() instanceof ServerLevel level)) return null;
        // A mount that is unloaded, dead or not a CursedSpirit clears the stale entry.
        if (!(level.getEntity(id) instanceof CursedSpirit cs) || !cs.isAlive()) {
            MOUNTS.remove(rider.getUUID());
            return null;
        }
        return cs;
    }

    /** Sets where an AI rider's mount flies ({@code null} clears it). */
    public static void steer(LivingEntity rider, @Nullable Vec3 goal) {
        if (goal == null) STEER.remove(rider.getUUID());
        else STEER.put(rider.getUUID(), goal);
    }

    /** True if the entity is a Manta summoned as a mount. */
    public static boolean isMount(Entity e) {
        // The persistent tag survives saves, unlike the MOUNTS map.
        return e instanceof CursedSpirit && e.getPersistentData().getBooleanOr(TAG, false);
    }

    // ---

    @Nullable
    private static CursedSpirit summon(LivingEntity rider, @Nullable SorcererData d, boolean fromStorage) {
        ServerLevel level = (ServerLevel) rider.level();
        CursedSpirit cs = ModEntities.spirit(SpiritKind.MANTA)
                .create(level, EntitySpawnReason.MOB_SUMMONED);
        if (cs == null) return null;

        // Taken out of the book; it goes back in when dismissed.
        if (fromStorage && d != null) {
            var list = CurseManipulationTechnique.absorbed(d);
            list.remove(SpiritKind.MANTA);
            CurseManipulationTechnique.save(d, list);
        }

        // It spawns 1.4 blocks under the rider, or at the rider's feet if that spot collides.
        Vec3 at = rider.position().subtract(0, 1.4, 0);
        cs.setPos(at.x, at.y, at.z);
        if (!level.noCollision(cs)) {
            at = rider.position();
            cs.setPos(at.x, at.y, at.z);
        }
        cs.setYRot(rider.getYRot());
        cs.yBodyRot = rider.getYRot();
        cs.setOwner(rider);
        // Lifetime 0 here, so the mount's end is driven by watch and dismiss.
        cs.setLifetime(0);
        cs.setNoGravity(true);
        cs.getPersistentData().putBoolean(TAG, true);
        cs.getPersistentData().putBoolean(TAG_STORED, fromStorage);
        // AI riders drive it through steerTick instead of the spirit's own AI.
        if (rider instanceof Mob) cs.setNoAi(true);
        level.addFreshEntity(cs);

        // The riding flags are passed as true, true; the fall distance is reset so a mid-air
        // summon doesn't hurt.
        rider.startRiding(cs, true, true);
        rider.resetFallDistance();
        MOUNTS.put(rider.getUUID(), cs.getUUID());

        surfaceFx(level, at, rider);
        // The watchdog runs for up to an hour (72,000 ticks) and stops once watch returns false.
        Scheduler.repeat(20 * 60 * 60, i -> watch(rider, cs));
        return cs;
    }

    private static void surfaceFx(ServerLevel level, Vec3 at, LivingEntity rider) {
        // The gate it rises out of.
        CurseManipulationTechnique.swirl(level, at.add(0, 0.3, 0), Fx.UP, 2.6, 16, false);
        Fx.one(level, CurseManipulationTechnique.ash(2.2f, 30), at.add(0, 0.5, 0), new Vec3(0, 0.03, 0));
        // A burst of dark motes around it.
        Fx.spawn(level, Fx.particle(FxKind.MOTE).color(0x2A1A36).to(CurseMoves.VOID)
                .size(0.12f, 0.02f).life(18).gravity(0.05f).drag(0.9f).dark().build(),
                at.add(0, 0.4, 0), 18, 1.6, 0.06);
        // A ring of ink where it surfaced.
        Fx.ring(level, ParticleTypes.SQUID_INK, at.add(0, 0.4, 0), Fx.UP, 2.2, 14, 0.12f);
        Sfx.play(level, at, SURFACE, 1.2f);
        if (rider instanceof ServerPlayer sp) Fx.kick(sp, 18);
    }

    // --- per-Manta watchdog: ends on death/unmount/despawn, else steers ---

    private static boolean watch(LivingEntity rider, CursedSpirit cs) {
        if (!cs.isAlive()) {
            // The two-argument remove leaves a newer mount's entry alone.
            MOUNTS.remove(rider.getUUID(), cs.getUUID());
            STEER.remove(rider.getUUID());
            if (rider.isAlive() && rider.level() instanceof ServerLevel level
                    && Feel.heightAboveGround(level, rider, 6) > 3) catchFall(rider);
            return false;
        }
        // A dead rider, a change of dimension or dismounting all end the mount.
        if (!rider.isAlive() || rider.level() != cs.level() || rider.getVehicle() != cs) {
            dismiss(rider, cs);
            return false;
        }
        rider.resetFallDistance();
        ServerLevel level = (ServerLevel) cs.level();
        if (rider instanceof Mob mob) steerTick(mob, cs);

        // Dark trails off both wing tips while it moves.
        if (cs.tickCount % 3 == 0 && cs.getDeltaMovement().lengthSqr() > 0.04) {
            float yaw = cs.getYRot() * Mth.DEG_TO_RAD;
            Vec3 side = new Vec3(Math.cos(yaw), 0, Math.sin(yaw)).scale(cs.getBbWidth() * 0.45);
            Vec3 mid = cs.position().add(0, cs.getBbHeight() * 0.4, 0);
            FxOptions ink = Fx.particle(FxKind.MOTE).color(0x2A1A36).to(CurseMoves.VOID)
                    .size(0.08f, 0.01f).life(14).drag(0.9f).dark().build();
            Fx.one(level, ink, mid.add(side), Vec3.ZERO);
            Fx.one(level, ink, mid.subtract(side), Vec3.ZERO);
        }
        return true;
    }

    private static void dismiss(LivingEntity rider, CursedSpirit cs) {
        MOUNTS.remove(rider.getUUID(), cs.getUUID());
        STEER.remove(rider.getUUID());
        // Map entries are cleared even when the mount is already dead; only the effects and the
        // return to the book are skipped.
        if (!cs.isAlive()) return;
        ServerLevel level = (ServerLevel) cs.level();
        Vec3 mid = cs.position().add(0, cs.getBbHeight() * 0.5, 0);
        boolean stored = cs.getPersistentData().getBooleanOr(TAG_STORED, false);
        // Catch the rider if they're left high in the air.
        if (rider.isAlive() && Feel.heightAboveGround(level, rider, 6) > 3) catchFall(rider);
        // A dead rider, or one without sorcerer data, can't take the Manta back, so it dissolves
        // instead.
        if (stored && rider.isAlive() && rider.hasData(ModAttachments.SORCERER)) {
            // Swallowed back into the book, not faded out.
            CurseManipulationTechnique.store(rider.getData(ModAttachments.SORCERER), SpiritKind.MANTA);
            CurseManipulationTechnique.swallow(rider, mid, SpiritKind.MANTA);
            cs.discard();
        } else {
            CurseManipulationTechnique.swirl(level, mid, Fx.UP, 1.6, 10, false);
            cs.dissolve();
        }
    }

    private static void catchFall(LivingEntity rider) {
        CursedFlight.softLanding(rider, 200);
    }

    private static void steerTick(Mob rider, CursedSpirit cs) {
        Vec3 goal = STEER.get(rider.getUUID());
        if (goal == null) {
            LivingEntity t = rider.getTarget();
            if (t != null && t.isAlive()) {
                // Circle over the target, high and looping.
                double a = cs.tickCount * 0.025 + rider.getId();
                goal = t.position().add(Math.cos(a) * 9, 6, Math.sin(a) * 9);
            }
        }
        Vec3 want;
        if (goal == null) {
            want = new Vec3(0, Math.sin(cs.tickCount * 0.1) * 0.03, 0);   // bob in place
        } else {
            Vec3 to = goal.subtract(cs.position());
            double dist = to.length();
            // Speed is 0.08 of the distance, capped at 0.8. At 5 blocks that is 0.4; within 0.6 of
            // the goal it stops.
            want = dist < 0.6 ? Vec3.ZERO : to.scale(Math.min(0.8, dist * 0.08) / dist);
        }
        // A lerp of 0.15 each tick smooths changes of course.
        cs.setDeltaMovement(cs.getDeltaMovement().lerp(want, 0.15));
        if (want.horizontalDistanceSqr() > 0.001) {
            // atan2 measures from +X, while Minecraft yaw counts 0 as facing +Z, hence the -90.
            float yaw = (float) (Mth.atan2(want.z, want.x) * Mth.RAD_TO_DEG) - 90f;
            cs.setYRot(yaw);
            cs.yBodyRot = yaw;
            cs.yHeadRot = yaw;
        }
    }

}
