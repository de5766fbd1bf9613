package com.melberel.jjk.entity.npc;

import com.melberel.jjk.ability.MobSorcery;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.lore.LoreRules;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.limitless.InfinityHold;
import com.melberel.jjk.util.FastRun;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * One NPC's personal style: fighting range, toying with weaker foes (taunts, letting openings go,
 * dodges), getting serious when hurt, running around, backing off from transfigurers and keeping
 * away from dangerous techniques.
 */
public final class NpcPersonality {

    /** Fighting style. */
    public enum Range { RUSH, RANGED, MIXED }

    /**
     * Any kind not listed in either group counts as MIXED.
     */
    public static Range range(NpcKind k) {
        return switch (k) {
            case YUJI, TODO, NANAMI, NAOYA, MAKI, TOJI, PANDA, HAKARI, YUKI, HARUTA, DAIDO,
                 CHARLES, TAKABA, MIWA, MEI_MEI, NAOBITO, MIGUEL, KASHIMO, HIGURUMA, HABA, HAIBARA -> Range.RUSH;
            case NOBARA, MEGUMI, CHOSO, INUMAKI, GETO, URAUME, RYU, HANA, MECHAMARU, REGGIE,
                 URO, KIRARA, KENJAKU, NORITOSHI, RANTA, UTAHIME, HAZENOKI, DHRUV -> Range.RANGED;
            default -> Range.MIXED;
        };
    }

    /** Cocky sorcerers who toy with unworthy foes until they drop to half health. */
    public static boolean cocky(NpcKind k) {
        return k == NpcKind.GOJO || k == NpcKind.NAOYA || k == NpcKind.TOJI
                || k == NpcKind.TODO || k == NpcKind.GETO || k == NpcKind.NAOBITO;
    }

    /** Foes worth getting serious over. Gojo only respects Sukuna and players with the shrine technique;
     *  everyone else respects Sukuna, Gojo, Yuta and awakened high-level players, and Gojo's NPC
     *  opponents also count Toji as worthy. */
    public static boolean worthyFoe(LivingEntity self, @Nullable LivingEntity t) {
        if (t == null) {
            return false;
        }
        // Gojo's rule is checked first and returns, so none of the later cases apply to him.
        if (self instanceof SorcererNpc g && g.kind() == NpcKind.GOJO) {
            return LoreRules.isSukuna(t) || (t instanceof Player p && p.hasData(ModAttachments.SORCERER)
                    && p.getData(ModAttachments.SORCERER).hasTechnique("shrine"));
        }
        if (t instanceof CursedSpirit cs) {
            return cs.kind() == SpiritKind.SUKUNA;
        }
        if (t instanceof SorcererNpc n) {
            return n.kind() == NpcKind.GOJO || n.kind() == NpcKind.YUTA
                    || (n.kind() == NpcKind.TOJI && self instanceof SorcererNpc s && s.kind() == NpcKind.GOJO);
        }
        // players only count once awakened and high enough level
        if (t instanceof Player p && p.hasData(ModAttachments.SORCERER)) {
            SorcererData d = p.getData(ModAttachments.SORCERER);
            // Both conditions are required. A level-36 player who is not awakened is not worthy.
            return d.awakened() && d.statLevel() >= 36;
        }
        return false;
    }

    /** Naoya and Naobito run around the arena. */
    public static boolean runsAround(NpcKind k) {
        return k == NpcKind.NAOYA || k == NpcKind.NAOBITO;
    }

    /** True while a run-around spell is active. */
    public boolean runningAround() {
        // runUntil starts at 0, so this stays false until the first run is scheduled in tick.
        return npc.tickCount < runUntil;
    }

    /** Foes with a transfiguring touch (Mahito, or anyone with idle transfiguration). */
    public static boolean transfigurer(@Nullable LivingEntity t) {
        if (t == null) {
            return false;
        }
        if (t instanceof CursedSpirit cs && cs.kind() == SpiritKind.MAHITO) {
            return true;
        }
        return t.hasData(ModAttachments.SORCERER)
                && t.getData(ModAttachments.SORCERER).hasTechnique("idle_transfiguration");
    }

    /** Foes with Limitless or Cursed Speech — kept at a distance. */
    public static boolean keepAwayFrom(@Nullable LivingEntity t) {
        if (t == null) {
            return false;
        }
        return MobSorcery.hasLimitless(t) || (t.hasData(ModAttachments.SORCERER)
                && t.getData(ModAttachments.SORCERER).hasTechnique("cursed_speech"));
    }

    public static final String[] TAUNTS = {"taunt_pocket", "taunt_beckon", "taunt_tilt", "taunt_neck"};
    /** Ticks the goals stand down while a taunt plays out. */
    public static final int TAUNT_TICKS = 34;
    /** Chance a toying sorcerer lets an opening go. */
    static final float SKIP_CHANCE = 0.40f;
    /** Chance a non-Gojo heavenly being sidesteps an incoming hit. */
    static final float DODGE_CHANCE = 0.30f;
    /** Chance Gojo dodges an incoming hit while toying. */
    public static final float GOJO_DODGE = 0.92f;
    /** Cooldown ticks between Gojo's dodges. */
    static final int GOJO_DODGE_GAP = 4;
    /** Every this many dodges Gojo drifts away instead of leaning. */
    static final int GOJO_BACK_EVERY = 3;

    private final SorcererNpc npc;
    private boolean serious;
    private int nextTaunt = 60;
    private int tauntUntil;
    private int holdUntil;
    private int dodgeCooldown;
    private int closeTicks;
    private int backOffUntil;
    private int dodges;
    private int nextDrift;
    private int runUntil;
    private int nextRun = 40;
    private int runDir = 1;
    private boolean runAway;

    NpcPersonality(SorcererNpc npc) {
        this.npc = npc;
    }

    public boolean toying() {
        // Once serious, toying stays off for good, because nothing shown resets serious.
        if (!cocky(npc.kind()) || serious || npc.tojiWary()) {
            return false;
        }
        LivingEntity t = npc.getTarget();
        // Toying needs health strictly above half. tick turns the NPC serious at or below half, so
        // the two thresholds meet without a gap.
        return t != null && !worthyFoe(npc, t) && npc.getHealth() > npc.getMaxHealth() * 0.5f;
    }

    /** Standing still for a taunt or hold — the archetype goals freeze in place. */
    public boolean taunting() {
        return npc.tickCount < tauntUntil;
    }

    /** Ends the current taunt or hold immediately. */
    public void releaseHold() {
        tauntUntil = 0;
    }

    /** Holds posture for the given ticks and stops navigation. */
    public void hold(int ticks) {
        // Uses max, so a shorter hold never cuts short a longer taunt or hold that is already
        // running.
        tauntUntil = Math.max(tauntUntil, npc.tickCount + ticks);
        npc.getNavigation().stop();
    }

    /** Holding back (taunting or letting an opening go). */
    public boolean holdingBack() {
        return taunting() || npc.tickCount < holdUntil;
    }

    public boolean backingOff() {
        return npc.tickCount < backOffUntil;
    }

    public boolean isSerious() {
        return serious;
    }

    /** 1 while the mob is a toying sorcerer NPC, otherwise 0. */
    public static int restraintFloor(Mob mob) {
        // Non-sorcerer mobs always get 0.
        return mob instanceof SorcererNpc n && n.personality().toying() ? 1 : 0;
    }

    public static boolean castsHeld(Mob mob) {
        return mob instanceof SorcererNpc n && n.personality().holdingBack();
    }

    /**
     * While toying, sometimes lets an opening go and holds back for a short moment.
     *
     * @return true if the opening was let go
     */
    boolean letOpeningGo() {
        if (!toying()) {
            return false;
        }
        if (npc.getRandom().nextFloat() >= SKIP_CHANCE) {
            return false;
        }
        // roughly 0.7-1.6s of holding back
        holdUntil = npc.tickCount + 14 + npc.getRandom().nextInt(18);
        return true;
    }

    /** Per-tick personality hooks. */
    void tick(ServerLevel level, @Nullable LivingEntity target) {
        // The cooldown runs down even without a target, so it is never stuck after a fight.
        if (dodgeCooldown > 0) {
            dodgeCooldown--;
        }
        if (target == null) {
            closeTicks = 0;
            dodges = 0; // fight over — the next one leads with the drift again
            return;
        }
        NpcKind k = npc.kind();

        // gets serious once at or below half health
        if (cocky(k) && !serious && npc.getHealth() <= npc.getMaxHealth() * 0.5f) {
            getSerious(level);
        }

        // taunts while toying, when grounded, in sight and at mid range
        if (toying() && npc.tickCount >= nextTaunt && !npc.combat().swinging() && npc.onGround()) {
            double d = npc.distanceTo(target);
            if (d > 1.5 && d < 16.0 && npc.getSensing().hasLineOfSight(target)) {
                taunt();
            } else {
                nextTaunt = npc.tickCount + 20; // retry soon
            }
        }

        // a toying Gojo drifts away now and then when the target gets close
        if (k == NpcKind.GOJO && toying() && npc.onGround()
                && npc.tickCount >= nextDrift
                && npc.distanceTo(target) < 2.8
                && !npc.combat().swinging() && !FastRun.running(npc)) {
            // The drift is rescheduled 40 to 79 ticks out before it is tried, so a failed step is
            // not retried every tick.
            nextDrift = npc.tickCount + 40 + npc.getRandom().nextInt(40);
            drift(target);
        }

        // run-around spells on a cooldown, started only when not swinging
        if (runsAround(k) && !runningAround()) {
            // The counter only decrements between runs. Once it reaches zero, it keeps waiting
            // until the NPC is not mid-swing.
            if (--nextRun <= 0 && !npc.combat().swinging()) {
                runAway = npc.getRandom().nextInt(3) == 0; // mostly laps; sometimes a straight run away
                runDir = npc.getRandom().nextBoolean() ? 1 : -1;
                // A run away lasts 25 to 39 ticks; laps last 40 to 69 ticks.
                runUntil = npc.tickCount + (runAway ? 25 + npc.getRandom().nextInt(15) : 40 + npc.getRandom().nextInt(30));
                nextRun = runUntil - npc.tickCount + 30 + npc.getRandom().nextInt(50); // cooldown counted from the end of this run
            }
        }

        // backs off from a transfigurer that stays close for too long
        if (k != NpcKind.YUJI && transfigurer(target)) {
            if (npc.distanceTo(target) < 4.0f) {
                closeTicks++;
            } else {
                closeTicks = Math.max(0, closeTicks - 2);
            }
            // After 31 net close ticks, the counter resets and the NPC backs off for 30 to 44
            // ticks.
            if (closeTicks > 30) {
                closeTicks = 0;
                backOffUntil = npc.tickCount + 30 + npc.getRandom().nextInt(15);
            }
        }
    }

    private void taunt() {
        boolean gojo = npc.kind() == NpcKind.GOJO;
        // Gojo taunts more often than the others
        nextTaunt = npc.tickCount + (gojo ? 45 + npc.getRandom().nextInt(50) : 80 + npc.getRandom().nextInt(81));
        // Gojo sometimes uses one of his gestures instead
        if (gojo && npc.getRandom().nextBoolean() && NpcGestures.perform(npc, npc.getTarget())) {
            return;
        }
        String anim = TAUNTS[npc.getRandom().nextInt(TAUNTS.length)];
        npc.triggerAnim("action", anim);
        tauntUntil = npc.tickCount + TAUNT_TICKS;
        npc.getNavigation().stop();
    }

    private void drift(LivingEntity from) {
        // step away from the foe, straight back or to either side
        if (NpcMove.stepAway(npc, from, 4.5 + npc.getRandom().nextDouble() * 1.5,
                npc.getRandom().nextInt(3) - 1, false)) {
            npc.gesture("gojo_drift");
        }
    }

    /** Turns serious: flare, shockwave, dust burst and sounds. */
    private void getSerious(ServerLevel level) {
        // Clearing both timers frees the goals and casts at once instead of finishing a taunt.
        serious = true;
        tauntUntil = 0;
        holdUntil = 0;
        Vec3 c = npc.position().add(0, 1, 0);
        int color = npc.kind().color;
        Fx.flare(level, c, color, 3.5f, 14);
        Fx.shockwave(level, npc.position().add(0, 0.1, 0), Fx.UP, color, 6, 18);
        Fx.burst(level, Fx.dust(color, 1.6f), c, 40, 0.35f);
        Fx.sound(level, c, SoundEvents.WARDEN_SONIC_CHARGE, 1.2f, 1.6f);
        Fx.sound(level, c, SoundEvents.ANVIL_LAND, 0.4f, 0.6f);
        npc.triggerAnim("action", "special");
    }

    /**
     * While toying, a heavenly being may sidestep a non-player attacker's hit (not domain or
     * invulnerability-bypassing damage). Gojo dodges via {@link #gojoDodge} unless the attacker
     * nullifies his Infinity; others sidestep 30% of the time.
     * @return true if the hit was sidestepped
     */
    boolean sidestep(ServerLevel level, DamageSource source) {
        // Cheap state checks come first. Any rejection leaves the dodge cooldown untouched.
        if (!toying() || dodgeCooldown > 0) {
            return false;
        }
        if (!(source.getEntity() instanceof LivingEntity hitter) || hitter == npc) {
            return false;
        }
        if (!npc.kind().heavenly || hitter instanceof Player) {
            return false;
        }
        if (source.is(ModDamage.DOMAIN) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        if (npc.kind() == NpcKind.GOJO) {
            // When Infinity is nullified, the hit simply lands. No roll is made and no cooldown
            // starts.
            return !InfinityHold.nullifies(hitter) && gojoDodge(level, hitter);
        }
        if (npc.getRandom().nextFloat() >= DODGE_CHANCE) {
            return false;
        }
        // The cooldown starts only on a successful 30% roll.
        dodgeCooldown = 30;
        // sidestep perpendicular to the attacker
        Vec3 away = npc.position().subtract(hitter.position());
        away = new Vec3(away.x, 0, away.z);
        if (away.lengthSqr() < 1e-4) {
            away = new Vec3(1, 0, 0);
        }
        away = away.normalize();
        double side = npc.getRandom().nextBoolean() ? 1.0 : -1.0;
        Vec3 step = new Vec3(-away.z, 0, away.x).scale(side);
        // Mostly sideways (0.75) with a slight backward push (0.2) and a small hop (0.18).
        npc.setDeltaMovement(step.scale(0.75).add(away.scale(0.2)).add(0, 0.18, 0));
        Fx.streaks(level, npc.position().add(0, 1, 0), npc.position().add(step.scale(1.6)).add(0, 1, 0),
                npc.kind().color, 6); // ghost trail
        Fx.sound(level, npc.position(), SoundEvents.PLAYER_ATTACK_NODAMAGE, 1.0f, 1.5f);
        npc.getLookControl().setLookAt(hitter, 60, 60);
        return true;
    }

    /** Gojo leans out of the hit; every third dodge he drifts away instead when grounded. */
    private boolean gojoDodge(ServerLevel level, LivingEntity hitter) {
        // Dodges with probability GOJO_DODGE.
        if (npc.getRandom().nextFloat() >= GOJO_DODGE) {
            return false; // this one lands
        }
        dodgeCooldown = GOJO_DODGE_GAP;
        // flinch a step off the line of attack
        Vec3 away = npc.position().subtract(hitter.position()).horizontal();
        if (away.lengthSqr() < 1e-4) {
            away = new Vec3(1, 0, 0);
        }
        away = away.normalize();
        boolean left = npc.getRandom().nextBoolean();
        Vec3 side = new Vec3(-away.z, 0, away.x).scale(left ? 1.0 : -1.0);
        Vec3 chest = npc.position().add(0, npc.getBbHeight() * 0.6, 0);
        Fx.streaks(level, chest, chest.add(side.scale(1.2)), 0xCFF4FF, 4);
        Fx.ring(level, Fx.dust(0xBFEFFF, 0.6f), chest.add(away.scale(-0.5)), away, 0.7, 10, 0);
        Fx.sound(level, npc.position(), SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.8f, 1.6f);
        npc.getLookControl().setLookAt(hitter, 60, 60);
        // dodges counts every successful dodge, so the 3rd, 6th and so on drift. When airborne or
        // already running, those fall back to the lean.
        if (++dodges % GOJO_BACK_EVERY == 0 && npc.onGround() && !FastRun.running(npc)) {
            drift(hitter);
        } else {
            // lean to the chosen side with a small push
            npc.gesture(left ? "gojo_lean_dodge" : "gojo_lean_dodge_r");
            npc.setDeltaMovement(side.scale(0.4).add(away.scale(0.18)).add(0, 0.04, 0));
            npc.needsSync = true;
        }
        // Speech plays on the 1st, 5th, 9th and so on dodge.
        if (dodges % 4 == 1) {
            Speech.dodged(npc, hitter);
        }
        return true;
    }

    public int dodges() {
        return dodges;
    }

    /** Keeps the feet planted during a taunt; MOVE-flagged goals stand down, LOOK keeps facing the target. */
    final class TauntGoal extends Goal {
        TauntGoal() {
            // Claiming MOVE and LOOK blocks lower-priority goals that use either flag while the
            // taunt lasts.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return taunting();
        }

        @Override
        public void start() {
            npc.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity t = npc.getTarget();
            // Stopped every tick, since other code may start a path during the taunt.
            npc.getNavigation().stop();
            if (t != null) {
                npc.getLookControl().setLookAt(t, 20, 20);
            }
        }
    }

    /** Retreats from the target while backing off. */
    final class HitAndRunGoal extends Goal {
        HitAndRunGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return backingOff() && npc.getTarget() != null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity t = npc.getTarget();
            if (t == null) {
                return;
            }
            Vec3 away = npc.position().subtract(t.position());
            away = new Vec3(away.x, 0, away.z);
            if (away.lengthSqr() < 1e-4) {
                away = new Vec3(1, 0, 0);
            }
            // Re-aims 7 blocks directly away each tick. The target is therefore recomputed as both
            // entities move.
            Vec3 to = npc.position().add(away.normalize().scale(7));
            npc.getNavigation().moveTo(to.x, to.y, to.z, 1.35);
            npc.getLookControl().setLookAt(t, 30, 30);
        }

        @Override
        public void stop() {
            npc.getNavigation().stop();
        }
    }

    /**
     * Runs around during a run-around spell: either straight away from the target, or laps
     * around it at a distance, occasionally switching direction.
     */
    final class RunAroundGoal extends Goal {
        RunAroundGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = npc.getTarget();
            return t != null && t.isAlive() && runningAround()
                    && !npc.combat().swinging() && !npc.isAirborneByChoice();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void stop() {
            npc.getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity t = npc.getTarget();
            if (t == null) {
                return;
            }
            npc.getLookControl().setLookAt(t, 30, 30);
            Vec3 rel = npc.position().subtract(t.position());
            rel = new Vec3(rel.x, 0, rel.z);
            if (rel.lengthSqr() < 1e-4) {
                rel = new Vec3(1, 0, 0);
            }
            // Facing updates every tick; only the path is throttled to every 5th tick.
            if (npc.tickCount % 5 != 0) {
                return; // re-issue the path a few times a second, not every tick
            }
            Vec3 to;
            if (runAway) {
                // straight away from the target
                to = npc.position().add(rel.normalize().scale(10));
            } else {
                // lap around the target at a few blocks' distance
                if (npc.getRandom().nextInt(12) == 0) {
                    runDir = -runDir; // occasionally switch direction
                }
                // Aims 0.9 rad (about 52°) ahead along the circle in the run direction. The radius
                // is 4.5 to 6.5 blocks.
                double a = Math.atan2(rel.z, rel.x) + runDir * 0.9;
                double r = 4.5 + npc.getRandom().nextDouble() * 2.0;
                to = t.position().add(Math.cos(a) * r, 0, Math.sin(a) * r);
            }
            npc.getNavigation().moveTo(to.x, to.y, to.z, 1.9);
        }
    }

    /** Keeps distance from foes with Limitless or Cursed Speech, retreating with a slow lateral drift. */
    final class KeepAwayGoal extends Goal {
        private static final double MIN = 11.0;

        KeepAwayGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = npc.getTarget();
            // Starts under 11 blocks but continues until 14, so the goal does not flicker at the
            // boundary. Only starting is blocked by swinging.
            return t != null && keepAwayFrom(t) && npc.distanceTo(t) < MIN && !npc.combat().swinging();
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity t = npc.getTarget();
            return t != null && keepAwayFrom(t) && npc.distanceTo(t) < MIN + 3;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity t = npc.getTarget();
            if (t == null) {
                return;
            }
            // retreat with a slow lateral drift
            Vec3 away = npc.position().subtract(t.position());
            away = new Vec3(away.x, 0, away.z);
            if (away.lengthSqr() < 1e-4) {
                // The fallback is +Z here, unlike the +X used elsewhere; either only avoids
                // normalizing zero.
                away = new Vec3(0, 0, 1);
            }
            away = away.normalize();
            // Integer division flips the sign every 40 ticks, rotating the retreat about 0.5 rad
            // (about 29°) to alternate sides.
            float a = (npc.tickCount / 40 % 2 == 0 ? 1 : -1) * 0.5f; // switches side every 2 seconds
            Vec3 dir = new Vec3(
                    away.x * Mth.cos(a) - away.z * Mth.sin(a), 0,
                    away.x * Mth.sin(a) + away.z * Mth.cos(a));
            Vec3 to = npc.position().add(dir.scale(6));
            npc.getNavigation().moveTo(to.x, to.y, to.z, 1.2);
            npc.getLookControl().setLookAt(t, 30, 30);
        }

        @Override
        public void stop() {
            npc.getNavigation().stop();
        }
    }
}
