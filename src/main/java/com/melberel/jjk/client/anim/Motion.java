package com.melberel.jjk.client.anim;

import com.melberel.jjk.client.ClientFlight;
import com.melberel.jjk.compat.BetterCombat;
import com.melberel.jjk.compat.CombatRollClient;
import com.melberel.jjk.entity.shikigami.Shikigami;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/**
 * Render-time locomotion state for one living entity, extracted once per frame
 * (interpolated across ticks) and handed on via the render state.
 */
public final class Motion {

    /** Render-state mixin surface: slot for the per-frame extracted frame. */
    public interface Holder {
        Frame jjk$loco();

        void jjk$setLoco(Frame frame);
    }

    /**
     * One frame of interpolated locomotion signals. {@code off} folds every
     * "ground leg motion should rest" condition (carrier/mount/sleep/swim/fly/death).
     * {@code armsOwned}/{@code torsoOwned} mark bone layers owned by other
     * animators, eased out across frames so ownership handoffs settle smoothly.
     */
    public record Frame(
            boolean off, float speed, float move, float run, float air, float vy,
            float land, float turn, float crouch, float height,
            float armsOwned, float torsoOwned) {
        /**
         * Height defaults to 1 so height-scaled amplitudes stay nonzero.
         */
        public static final Frame NONE = new Frame(true, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0);
    }

    private static final class Track {
        /**
         * MIN_VALUE never equals a real tickCount, so the first extract always ticks.
         */
        int lastTick = Integer.MIN_VALUE;
        float speedO, speed, runO, run, airO, air;
        float vyO, vy, turnO, turn, crouchO, crouch;
        int airTicks;
        float minVy;
        /**
         * Age 99 starts well past the 20-tick cutoff, so no landing shows before one happens.
         */
        float landAge = 99f, landStrength;
        float lastYaw;
        boolean init;
        float armsOwned, torsoOwned;
        long lastNanos;
    }

    // Weak keys: tracks are reclaimed with the entity.
    private static final Map<LivingEntity, Track> TRACKS = new WeakHashMap<>();

    private Motion() {
    }

    /** Frame extracted for this state's entity; {@link Frame#NONE} when not extracted yet. */
    public static Frame get(EntityRenderState state) {
        Frame f = state instanceof Holder h ? h.jjk$loco() : null;
        return f == null ? Frame.NONE : f;
    }

    /** Resolves one frame's signals onto the shared render state; call once per entity render. */
    public static void extract(Entity entity, EntityRenderState state, float partialTick) {
        if (!(entity instanceof LivingEntity e) || e instanceof ArmorStand) {
            if (state instanceof Holder h) {
                h.jjk$setLoco(null);
            }
            return;
        }
        Track t = TRACKS.computeIfAbsent(e, k -> new Track());
        // Ticks the track at most once per game tick even if the entity renders several times in a
        // frame or a tick.
        if (t.lastTick != e.tickCount) {
            t.lastTick = e.tickCount;
            tick(e, t);
        }
        float pt = partialTick;
        boolean off = isOff(e);
        float speed = Mth.lerp(pt, t.speedO, t.speed);
        float landT = t.landAge + pt;
        // Landing rises linearly over the first 1.5 ticks, then decays with a 2.2-tick constant;
        // past 20 ticks it is forced to 0. At landT 3.7 it is about strength times 0.37.
        float land = t.landAge > 20f ? 0f
                : t.landStrength * (landT < 1.5f ? landT / 1.5f : (float) Math.exp(-(landT - 1.5f) / 2.2f));
        owned(e, t);
        if (state instanceof Holder h) {
            h.jjk$setLoco(new Frame(off, speed,
                    Mth.clamp(speed / 0.2f, 0f, 1f),
                    Mth.lerp(pt, t.runO, t.run),
                    Mth.lerp(pt, t.airO, t.air),
                    Mth.lerp(pt, t.vyO, t.vy),
                    land, Mth.lerp(pt, t.turnO, t.turn),
                    Mth.lerp(pt, t.crouchO, t.crouch),
                    e.getBbHeight(), t.armsOwned, t.torsoOwned));
        }
    }

    private static void owned(LivingEntity e, Track t) {
        long now = System.nanoTime();
        // The first call has no previous time, so decay is skipped; a long stall is capped at 0.25
        // s so ownership doesn't vanish in one frame.
        float dt = t.lastNanos == 0 ? 0f : Math.min(0.25f, (now - t.lastNanos) / 1e9f);
        t.lastNanos = now;
        int bits = BetterCombat.armsOwned(e);
        if (CombatRollClient.owned(e) != 0) {
            bits |= 2; // roll pose owns the torso
        }
        // Time-based decay with a 50 ms constant, so the fade rate doesn't depend on frame rate;
        // after 0.05 s about 37% remains.
        float keep = (float) Math.exp(-dt / 0.05f);
        // Bit 1 or bit 2 marks the arms owned, so a roll (bit 2) claims both arms and torso.
        float arms = (bits & 3) != 0 ? 1f : 0f;
        float torso = (bits & 2) != 0 ? 1f : 0f;
        // Taking the max lets a fresh claim jump straight to 1 while a released one only eases
        // down.
        t.armsOwned = Math.max(arms, t.armsOwned * keep);
        t.torsoOwned = Math.max(torso, t.torsoOwned * keep);
    }

    private static boolean isOff(LivingEntity e) {
        // carriers never drive their legs
        if (e instanceof Shikigami s && s.isCarrier()) {
            return true;
        }
        if (e.isPassenger() || e.isSleeping() || e.isFallFlying() || e.isVisuallySwimming()
                || e.isAutoSpinAttack() || e.isDeadOrDying() || e.getPose() == Pose.SWIMMING
                || e.getPose() == Pose.SLEEPING) {
            return true;
        }
        return e instanceof Player p && (p.getAbilities().flying || ClientFlight.isFlying(p));
    }

    private static void tick(LivingEntity e, Track t) {
        double dx = e.getX() - e.xo, dy = e.getY() - e.yo, dz = e.getZ() - e.zo;
        float raw = (float) Math.sqrt(dx * dx + dz * dz);
        // A jump over 3 blocks in one tick is treated like a first sighting.
        if (!t.init || raw > 3) {
            // first sighting or a teleport: start clean rather than fake a launch
            t.init = true;
            // Only moves over 1 block are zeroed, so a normal first step keeps its speed.
            raw = raw > 1 ? 0 : raw;
            dy = 0;
            t.lastYaw = e.yBodyRot;
        }
        // Previous values are saved before stepping so extract can interpolate between the last
        // two ticks.
        t.speedO = t.speed; t.runO = t.run; t.airO = t.air;
        t.vyO = t.vy; t.turnO = t.turn; t.crouchO = t.crouch;

        t.speed += (raw - t.speed) * 0.35f;
        float runTarget = e.isSprinting() && raw > 0.05f
                ? 1f
                : Mth.clamp((raw - 0.26f) / 0.08f, 0f, 1f);
        t.run += (runTarget - t.run) * 0.25f;

        // Water, lava, ladders and any off state count as grounded so they never build airtime or
        // fake a landing.
        boolean grounded = e.onGround() || e.isInWater() || e.isInLava() || e.onClimbable() || isOff(e);
        if (grounded) {
            if (t.airTicks >= 3 && e.onGround()) {
                // short hops stay in the air under 3 ticks; only genuine landings get the bounce
                t.landStrength = Mth.clamp(-t.minVy / 0.62f, 0.25f, 1f);
                t.landAge = 0f;
            } else {
                t.landAge = Math.min(t.landAge + 1f, 99f);
            }
            t.airTicks = 0;
            t.minVy = 0f;
        } else {
            t.airTicks++;
            t.minVy = Math.min(t.minVy, (float) dy);
            t.landAge = Math.min(t.landAge + 1f, 99f);
        }
        // airborne: going up shows after one tick, otherwise it waits three so
        // walking off a ledge doesn't flash jump legs
        float airTarget = (!grounded && (t.airTicks >= 3 || (t.airTicks >= 1 && dy > 0.06))) ? 1f : 0f;
        // ease in to airborne, a little faster back out
        t.air += (airTarget - t.air) * (airTarget > t.air ? 0.5f : 0.65f);
        t.vy += ((float) dy - t.vy) * 0.6f;

        float yaw = e.yBodyRot;
        // wrapDegrees keeps a crossing of the ±180 seam from reading as a near-full turn; the
        // clamp caps one tick at 40 degrees.
        float dYaw = Mth.clamp(Mth.wrapDegrees(yaw - t.lastYaw), -40f, 40f);
        t.lastYaw = yaw;
        t.turn += (dYaw - t.turn) * 0.3f;

        float crouchTarget = (e.isCrouching() || e.getPose() == Pose.CROUCHING) ? 1f : 0f;
        t.crouch += (crouchTarget - t.crouch) * 0.4f;
    }
}
