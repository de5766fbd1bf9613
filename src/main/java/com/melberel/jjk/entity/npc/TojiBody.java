package com.melberel.jjk.entity.npc;

import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Fx;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Toji's style: hunger, distance, circling and side-steps. */
final class TojiBody {

    private final SorcererNpc npc;

    /** Awakened Maki paces at 0.85 of Toji. */
    float pace() { return npc.kind() == NpcKind.MAKI_AWAKENED ? 0.85f : 1f; }

    TojiBody(SorcererNpc npc) {
        this.npc = npc;
    }

    /** Key under which hunger is persisted in the entity's data. */
    static final String HUNGER_TAG = "jjk_hunger";
    /**
     * Hunger runs from 0 to MAX_HUNGER.
     */
    static final float MAX_HUNGER = 20;
    static final float WARY_BELOW = 6;
    static final float WARY_UNTIL = 9;
    static final float REGEN = 0.006f;

    /** Cached hunger; negative until first read from persistent data. */
    private float hunger = -1;

    private boolean hungry;
    private int waryUntil;

    float hunger() {
        // Read lazily; a missing tag counts as full hunger, and the negative sentinel holds only
        // until the first read.
        if (hunger < 0) hunger = npc.getPersistentData().getFloatOr(HUNGER_TAG, MAX_HUNGER);
        return hunger;
    }

    void setHunger(float h) {
        // Every write is clamped and persisted at once, keeping the cache and the saved data
        // equal.
        hunger = Mth.clamp(h, 0, MAX_HUNGER);
        npc.getPersistentData().putFloat(HUNGER_TAG, hunger);
    }

    /** Standing off: while hungry or until {@code waryUntil}. */
    boolean wary() { return hungry || npc.tickCount < waryUntil; }

    /** Moving laterally rather than closing. */
    private int circleUntil;
    private int circleDir = 1;

    boolean circling() { return npc.tickCount < circleUntil; }

    static final double STEP_OUT = 6;
    static final double DART = 4;
    static final int DRAIN_TICKS = 30;

    /**
     * Countdowns in ticks until the next scripted move; nextScript is decremented only on ticks
     * when a target is present and he is neither wary nor swinging.
     */
    private int nextScript = 80;
    private int nextWhim = 200;

    /** Drops him nearly dry and marks him hungry. */
    void starve() {
        setHunger(2);
        hungry = true;
    }

    void tick(ServerLevel level, @Nullable LivingEntity target) {
        int t = npc.tickCount;
        // Hunger regenerates slowly; wariness starts below WARY_BELOW and holds until hunger
        // reaches WARY_UNTIL.
        if (hunger() < MAX_HUNGER) setHunger(hunger() + REGEN);
        if (hunger() < WARY_BELOW) hungry = true;
        else if (hunger() >= WARY_UNTIL) hungry = false;
        if (target == null) {
            // Losing the target ends any circling right away.
            circleUntil = 0;
            return;
        }
        // Now and then, when not wary or mid-swing, circle the target or dart away from it.
        if (wary() || npc.combat().swinging()) return;
        if (--nextScript <= 0) {
            // The next script comes 60 to 129 ticks later, scaled by pace: at 0.85 the slowest,
            // 129, becomes about 152.
            nextScript = Math.round((60 + npc.getRandom().nextInt(70)) / pace());
            double d = npc.distanceTo(target);
            // The roll is spent even when too far or airborne, so nothing happens until the next
            // interval.
            if (d > 12 || !npc.onGround()) return;
            if (npc.getRandom().nextBoolean()) {
                circleUntil = t + 30 + npc.getRandom().nextInt(25);
                circleDir = npc.getRandom().nextBoolean() ? 1 : -1;
            } else if (NpcMove.stepAway(npc, target, DART + npc.getRandom().nextInt(3), 0, true)) {
                npc.combat().interrupt();
                log("darts away from {}", target.getName().getString());
            }
        }
    }

    private int nextBack;

    /** Circles the target while wary, or while circling and not mid-swing. */
    final class DistanceGoal extends Goal {
        DistanceGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override public boolean canUse() {
            LivingEntity t = npc.getTarget();
            return t != null && t.isAlive() && (wary() || circling() && !npc.combat().swinging());
        }

        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override public void stop() { npc.getNavigation().stop(); }

        @Override public void tick() {
            LivingEntity t = npc.getTarget();
            if (t == null) return;
            npc.getLookControl().setLookAt(t, 30, 30);
            Vec3 rel = npc.position().subtract(t.position()).multiply(1, 0, 1);
            // Keeps atan2 defined when he stands on the target's spot.
            if (rel.lengthSqr() < 1e-4) rel = new Vec3(1, 0, 0);
            // When wary he holds 8 blocks; otherwise he keeps his current distance, clamped to 3.5
            // to 6.
            double radius = wary() ? 8 : Math.max(3.5, Math.min(6, rel.length()));
            // Each aim is a fixed angle ahead around the target, which produces orbiting; the wary
            // step is smaller.
            double a = Math.atan2(rel.z, rel.x) + circleDir * (wary() ? 0.35 : 0.6);
            Vec3 to = t.position().add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            // Paths are re-planned only every fifth tick.
            if (npc.tickCount % 5 == 0) {
                npc.getNavigation().moveTo(to.x, to.y, to.z, (wary() ? 1.3 : 1.7) * pace());
            }
            // While wary he reverses direction every 80 ticks.
            if (wary() && npc.tickCount % 80 == 0) circleDir = -circleDir;
        }
    }

    private int nextDodge;

    static final float DODGE_CHANCE = 0.4f;

    /** A chance to side-step a hit from a non-player living attacker, at most once a second. */
    boolean dodge(ServerLevel level, DamageSource source) {
        // Players, self-damage, invulnerability-bypassing damage and hits inside the cooldown are
        // never dodged.
        if (!(source.getEntity() instanceof LivingEntity hitter) || hitter == npc
                || hitter instanceof Player || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || npc.tickCount < nextDodge) return false;
        if (npc.getRandom().nextFloat() >= DODGE_CHANCE) return false;
        // The one-second cooldown is set only on a successful dodge.
        nextDodge = npc.tickCount + 20;
        Fx.sound(level, npc.position(), SoundEvents.PLAYER_ATTACK_NODAMAGE, 1.0f, 1.2f);
        NpcMove.stepAway(npc, hitter, 2.5, npc.getRandom().nextBoolean() ? 1 : -1, true);
        log("side-steps {}", hitter.getName().getString());
        return true;
    }

    private static void log(String msg, Object... args) {
        // Logs only when the jjk.autotest system property is true.
        if (Boolean.getBoolean("jjk.autotest")) JJK.LOGGER.info("[Toji] " + msg, args);
    }
}
