package com.melberel.jjk.ability;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.speech.Reactions;
import com.melberel.jjk.technique.limitless.LimitlessQol;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.BodySmash;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * Black Flash: repeated melee hits on the same target build a per-target chance; a successful roll
 * arms a short window in which the next melee hit flashes for certain. A flash boosts the damage,
 * stuns the target and launches it, refills part of the attacker's cursed energy and advances the
 * flash chain. Two or more chained flashes put the attacker in the zone, which adds to the chance
 * of every further hit.
 */
public final class BlackFlash {

    private BlackFlash() {}

    public static final int RED = 0xE0102A;

    /** How long a single flash keeps the chain alive. */
    public static final int CHAIN_TICKS = 200;
    /** The zone: 2+ flashes in a row; it lapses after this much quiet. */
    public static final int ZONE_TICKS = 400;

    /** Per-target strike ledger: hit count, current chance, decay clock. */
    private static final class Streak { int hits; float chance; long lastHit; }

    /** Per-attacker flash chain. */
    private static final class Zone { int chain; long last; }

    private static final Map<UUID, Zone> ZONES = new HashMap<>();

    public static int chain(LivingEntity player) {
        Zone z = ZONES.get(player.getUUID());
        if (z == null) return 0;
        long age = player.level().getGameTime() - z.last;
        // The chain counts only while fresh: a chain of 1 expires after CHAIN_TICKS, a chain of 2
        // or more after ZONE_TICKS. A stale entry reads as 0 but stays in the map until pruned.
        return age <= (z.chain >= 2 ? ZONE_TICKS : CHAIN_TICKS) ? z.chain : 0;
    }

    /** True on the exact tick a flash connects. */
    public static boolean landedNow(LivingEntity attacker) {
        Zone z = ZONES.get(attacker.getUUID());
        // Equality with the current game time holds only on the tick trigger stamped z.last, so
        // this is false again one tick later.
        return z != null && z.last == attacker.level().getGameTime();
    }

    /** The zone is two chained flashes. */
    public static boolean inZone(LivingEntity player) { return chain(player) >= 2; }

    /** Flat added trigger chance per strike from the current chain. */
    public static float zoneBonus(LivingEntity player) {
        int c = chain(player);
        if (c <= 0) return 0f;
        if (c == 1) return 0.03f;
        // Chain 2 gives 0.08, chain 3 gives 0.11, and chain 4 or more caps at 0.14, since the step
        // count is limited to 3.
        return 0.05f + 0.03f * Math.min(3, c - 1);
    }

    /** Zone upkeep: embers drifting off alternating hands and a periodic glow; drops lapsed chains. */
    public static void tickZone(ServerPlayer player, SorcererData d) {
        if (!inZone(player)) {
            // Entries are removed only once past ZONE_TICKS. A lapsed chain of 1 that is still
            // within that age is kept, and chain() already reports it as 0.
            ZONES.computeIfPresent(player.getUUID(),
                    (k, z) -> player.level().getGameTime() - z.last > ZONE_TICKS ? null : z);
            return;
        }
        ServerLevel level = player.level();
        if (d.age % 3 == 0) {
            // The hand alternates every 3 ticks: ages 0, 6, 12 use the right hand and 3, 9, 15 the
            // left.
            boolean right = (d.age / 3) % 2 == 0;
            Vec3 hand = Aim.hand(player, right);
            Fx.embers(level, hand, RED, 1, 0.12);
            if (d.age % 9 == 0) Fx.embers(level, hand, 0x140006, 1, 0.1);
        }
        if (d.age % 20 == 0) Fx.glow(level, Aim.hand(player, (d.age / 20) % 2 == 0), RED, 0.35f, 8);
    }

    /** Per-attacker skill book: a streak per target. */
    private static final Map<UUID, Map<Integer, Streak>> BOOKS = new HashMap<>();
    /** A proc arms this long: the window where your next strike is guaranteed to flash. */
    public static final int READY_TICKS = 100;
    /** The chance every streak drops back to after a flash. */
    public static final float RESET = 0.01f;
    /** Players within this distance of a flash get the screen effects. */
    public static final double FRAMES_RANGE = 32.0;
    /**
     * Remembers the last target id so that currentChance can report the streak for that target
     * without being given one.
     */
    private static final Map<UUID, Integer> LAST_TARGET = new HashMap<>();

    private static Streak streak(ServerPlayer attacker, int targetId, long now) {
        Streak s = BOOKS.computeIfAbsent(attacker.getUUID(), k -> new HashMap<>())
                .computeIfAbsent(targetId, k -> { Streak n = new Streak(); n.lastHit = now; return n; });
        decay(s, now);
        return s;
    }

    /** Lazy decay on access: one gain step lost per {@link Config#BLACK_FLASH_DECAY_SECONDS}; never below zero. */
    private static void decay(Streak s, long now) {
        long period = (long) Config.BLACK_FLASH_DECAY_SECONDS.get() * 20;
        // Whole periods only. With a 5 s setting the period is 100 ticks, so 250 ticks idle
        // removes 2 gain steps and leaves 50 ticks pending. A setting of 0 would make the period
        // zero and divide by it.
        long steps = (now - s.lastHit) / period;
        if (steps <= 0) return;
        s.chance = Math.max(0f, s.chance - steps * (float) (double) Config.BLACK_FLASH_GAIN.get());
        // The clock advances only by the periods consumed, not to now, so partial progress toward
        // the next step is kept.
        s.lastHit += steps * period;
    }

    /** Current Black Flash chance against the last target you hit. */
    public static float currentChance(ServerPlayer player) {
        Integer id = LAST_TARGET.get(player.getUUID());
        if (id == null) return 0f;
        Map<Integer, Streak> book = BOOKS.get(player.getUUID());
        Streak s = book == null ? null : book.get(id);
        if (s == null) return 0f;
        // Decays in place, so reading the chance also advances the streak's clock.
        decay(s, player.level().getGameTime());
        return s.chance;
    }

    /** Arm the flash window: heartbeat, the sculk shrieker's sting, embers on both hands, a red vignette. */
    public static void ready(ServerPlayer p, SorcererData d) {
        // The window is counted down by tickReady and consumed by the next onMeleeHit.
        d.setBfReady(READY_TICKS);
        var level = p.level();
        Fx.sound(level, p.position(), SoundEvents.WARDEN_HEARTBEAT, 1.2f, 0.6f);
        Fx.sound(level, p.position(), SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.25f, 1.8f);
        for (boolean right : new boolean[]{true, false}) {
            Fx.embers(level, Aim.hand(p, right), RED, 8, 0.2);
            Fx.embers(level, Aim.hand(p, right), 0x140006, 8, 0.15);
        }
        Fx.vignette(p, RED, 0.3f, 10);
    }

    /** Armed-window upkeep: embers over the fist every 4 ticks and the timeout fizzle. */
    public static void tickReady(ServerPlayer p, SorcererData d) {
        if (d.bfReady() <= 0) return;
        // The fizzle effects play only when the window runs out by itself. A flash sets the value
        // straight to 0, so this path is never reached.
        d.setBfReady(d.bfReady() - 1);
        if (d.bfReady() == 0) {
            Fx.sound(p.level(), p.position(), SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.6f);
            return;
        }
        // Every 4 ticks, alternating: multiples of 8 use the right hand in red, the rest the left
        // hand in dark red.
        if (d.bfReady() % 4 == 0)
            Fx.embers(p.level(), Aim.hand(p, d.bfReady() % 8 == 0),
                    d.bfReady() % 8 == 0 ? RED : 0x140006, 2, 0.12);
    }

    /** Reset this attacker's chance against every target to {@link #RESET}. */
    static void resetChance(ServerPlayer p) {
        Map<Integer, Streak> book = BOOKS.get(p.getUUID());
        // The reset applies to every target in this attacker's book, not just the one struck. Hit
        // counts and decay clocks are left unchanged.
        if (book != null) for (Streak s : book.values()) s.chance = RESET;
    }

    /** Called from the damage hook on every melee hit a player lands. Returns the (maybe boosted) damage. */
    public static float onMeleeHit(ServerPlayer attacker, SorcererData d, LivingEntity target, float amount) {
        // Unawakened and heavenly players never build or use the streak, and their damage passes
        // through unchanged.
        if (!d.awakened() || d.heavenly()) return amount;
        var level = attacker.level();
        long now = level.getGameTime();
        Streak s = streak(attacker, target.getId(), now);
        // Id keys are entity ids, which are only meaningful within the current session. That is
        // why reset() clears everything.
        LAST_TARGET.put(attacker.getUUID(), target.getId());

        float result = amount;
        // Armed from a previous proc: this strike flashes for certain.
        if (d.bfReady() > 0) {
            // The window is cleared before trigger runs, so one window yields exactly one flash.
            d.setBfReady(0);
            result = trigger(attacker, d, target, amount);
            Reactions.blackFlash(attacker, target);
            resetChance(attacker);
            d.setBlackFlashChance(1 * RESET);
            // Returning early means an armed strike adds no hit and no chance gain to the streak.
            return result; // a flash consumes the strike — no chain step with it
        }

        // Streak chance plus the zone and weapon resonance bonuses.
        float chance = s.chance + zoneBonus(attacker) + CursedWeapons.resonanceBonus(attacker);
        // A successful roll arms the window instead of flashing.
        if (chance > 0f && attacker.getRandom().nextFloat() < chance) {
            ready(attacker, d);
        }
        s.hits++;
        s.lastHit = now; // a strike holds the streak alive
        // With a setting of 3, the chance gains on hits 3, 6, 9 and so on. A setting of 0 would
        // make this a division by zero.
        if (s.hits % (int) Config.BLACK_FLASH_HITS.get() == 0) {
            float gain = (float) (double) Config.BLACK_FLASH_GAIN.get();
            if (d.has(Trait.BLACK_FLASH_PRODIGY)) gain *= 2f;
            if (d.hasTechnique("divergent_fist")) gain *= 2f;
            // Prodigy and divergent_fist each double the gain, so both together give 4× the
            // configured gain. The streak value is capped at 1.
            s.chance = Math.min(1f, s.chance + gain);
        }
        // The shown chance adds the zone bonus but not the weapon resonance used in the roll.
        d.setBlackFlashChance(Math.min(1f, s.chance + zoneBonus(attacker)));
        return result;
    }

    /** Base launch velocity, before the target's scale and {@link Config#KNOCKBACK_MULTIPLIER}. */
    public static final double LAUNCH = 1.6;
    /** Upward component of the launch, before the size scale and the global multiplier. */
    public static final double LIFT = 0.8;
    /** Smallest scale for any target that isn't fully knockback resistant. */
    static final double LAUNCH_FLOOR = 0.12;

    /**
     * Launch the struck target away from the attacker. Routed through
     * {@link CommonHooks#onLivingKnockBack} so other mods can cancel or weaken it; the result is
     * scaled by {@link #launchScale} and {@link Config#KNOCKBACK_MULTIPLIER}.
     */
    public static void launch(LivingEntity attacker, LivingEntity target) {
        if (!target.isAlive() || target.isRemoved() || target.level() != attacker.level()) return;
        Vec3 away = target.position().subtract(attacker.position());
        away = new Vec3(away.x, 0, away.z);
        // Falls back to the look direction and then to +X when the two entities overlap
        // horizontally, because normalizing a zero vector gives no direction.
        if (away.lengthSqr() < 1e-4) away = attacker.getLookAngle().multiply(1, 0, 1);
        if (away.lengthSqr() < 1e-4) away = new Vec3(1, 0, 0);
        away = away.normalize();
        // The event's direction arguments point from the target toward the attacker, as vanilla
        // knockback expects. The push below uses +away itself.
        LivingKnockBackEvent event = CommonHooks.onLivingKnockBack(target, (float) LAUNCH, -away.x, -away.z);
        if (event.isCanceled() || event.getStrength() <= 0) return;
        double k = launchScale(target)
                * Math.min(1, (double) event.getStrength() / LAUNCH) * (double) Config.KNOCKBACK_MULTIPLIER.get();
        if (k <= 0) return;
        // Lift uses sqrt(k), so weak launches keep relatively more height. At k = 0.25 the
        // horizontal speed is 0.4 and the lift is 0.4.
        Aim.push(target, new Vec3(away.x * LAUNCH * k, LIFT * Math.sqrt(k), away.z * LAUNCH * k));
        BodySmash.launch(target, attacker);
        // impact effects only for launches of noticeable strength
        if (k >= 0.3 && target.level() instanceof ServerLevel level) {
            Vec3 from = target.position();
            Vec3 mid = from.add(0, target.getBbHeight() * 0.5, 0);
            Fx.sound(level, from, SoundEvents.BREEZE_WIND_CHARGE_BURST, 1f, 0.65f);
            Fx.sound(level, from, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2f, 0.6f);
            Fx.dustWave(level, from, 2.5, 10);
            Fx.streaks(level, mid, mid.add(away.scale(4 * k)).add(0, 0.8 * k, 0), RED, 8);
        }
    }

    /**
     * Launch scale from knockback resistance and size: 0 for fully resistant targets, otherwise at
     * least {@link #LAUNCH_FLOOR}. Size scales by the cube root of bulk (width² × height, human ≈ 0.648),
     * capped at 1.
     */
    public static double launchScale(LivingEntity e) {
        double res = e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        AttributeInstance inst = e.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        AttributeModifier steady = inst == null ? null : inst.getModifier(JJK.id("infinity_steady"));
        // Knockback resistance granted by the infinity_steady modifier is ignored unless the
        // target is unpushable, so that modifier alone does not block a launch.
        if (steady != null && !LimitlessQol.unpushable(e)) res -= steady.amount();
        res = Mth.clamp(res, 0, 1);
        if (res >= 0.999) return 0;
        double bulk = e.getBbWidth() * e.getBbWidth() * e.getBbHeight() / 0.648;
        // Any bulk at or below human size gives full scale. A target 8× human bulk gives 0.5, and
        // the result never drops below 0.35.
        double size = Mth.clamp(1 / Math.cbrt(Math.max(1, bulk)), 0.35, 1.0);
        // A resistance of 0.95 with size 1 gives 0.05, which is raised to LAUNCH_FLOOR. Only
        // resistance of about 1 yields 0.
        return Math.max(LAUNCH_FLOOR, (1 - res) * size);
    }

    /**
     * The flash itself. Returns the boosted damage for this strike.
     * Plays the flash effects, shakes the screens of nearby players, stuns and later launches the
     * target, and advances the chain/zone state.
     */
    public static float trigger(LivingEntity attacker, SorcererData d, LivingEntity target, float amount) {
        var level = (ServerLevel) attacker.level();
        var at = target.position().add(0, target.getBbHeight() * 0.55, 0);
        // Damage of 10 at power 1 becomes 31.
        float boosted = amount * 2.5f + 6f * Progression.power(d);

        Vec3 dir = at.subtract(attacker.getEyePosition());
        dir = dir.lengthSqr() < 1e-4 ? attacker.getLookAngle() : dir.normalize();
        Fx.blackFlash(level, at, dir, 1.8f, target);
        Sfx.play(level, at, Sfx.BLACK_FLASH, 2.0f);
        Sfx.play(level, at, Sfx.IMPACT_HUGE, 1.2f);
        Fx.flattenGrass(level, target.position(), 3.5);

        // Lightning seams across the impact.
        RandomSource rnd = attacker.getRandom();
        for (int i = 0; i < 5; i++) {
            Vec3 off = new Vec3(rnd.nextGaussian(), rnd.nextGaussian() * 0.6, rnd.nextGaussian())
                    .normalize().scale(2.2 + rnd.nextDouble() * 1.6);
            Fx.lightning(level, at, at.add(off), (i % 2 == 0) ? 0x0A0006 : RED, 0.5f, true);
        }
        Fx.shockwave(level, at, dir, 0x0A0006, 3.2, 10);
        Fx.flare(level, at, RED, 2.6f, 8);
        Fx.sound(level, at, SoundEvents.WARDEN_SONIC_BOOM, 0.7f, 1.6f);
        if (attacker instanceof ServerPlayer animPlayer) Anim.play(animPlayer, "black_flash");
        // Screen effects for every player in range: full strength for attacker and target,
        // fading with distance for onlookers.
        final double FIELD = 12; // blocks
        for (ServerPlayer p : level.players()) {
            double dist = p.position().distanceTo(at);
            if (dist >= FRAMES_RANGE) continue;
            boolean involved = p == attacker || p == target;
            float near = (float) (1 - dist / FRAMES_RANGE);
            // Onlookers get 70 next to the flash, down to 15 at the edge of range. Attacker and
            // target always get 100.
            int screen = involved ? 100 : Math.round(Mth.lerp(near, 15f, 70f));
            int kick = involved ? 100 : Math.round(Mth.lerp(near, 30f, 70f));
            Fx.screen(p, 3, involved ? 9 : dist < FIELD ? 5 : 3, screen);
            Fx.kick(p, kick);
            Fx.shake(p, involved ? 22 : Math.round(Mth.lerp(near, 8f, 16f)),
                    involved ? 1.0f : Mth.lerp(near, 0.2f, 0.65f));
            Fx.rumble(p, involved ? 100 : Math.round(Mth.lerp(near, 30f, 70f)), 12);
        }

        // Stagger, then throw the target clear.
        Stun.apply(target, 5);
        // The one-tick delay cancels velocity that vanilla knockback from this hit would otherwise
        // apply to a mob. Players are left alone.
        Scheduler.later(1, () -> {            // hold a stunned non-player target still next tick
            if (Stun.isStunned(target) && !(target instanceof ServerPlayer))
                target.setDeltaMovement(Vec3.ZERO);
        });
        // The launch runs 6 ticks after the stun. It can find the target dead or in another level,
        // and launch() then returns early.
        Scheduler.later(6, () -> launch(attacker, target));

        d.addBlackFlash();
        // Expired zones are pruned only once the map grows past 256 entries, which keeps the map
        // bounded without a sweep on every flash.
        if (ZONES.size() > 256) ZONES.values().removeIf(old -> level.getGameTime() - old.last > ZONE_TICKS);
        Zone z = ZONES.computeIfAbsent(attacker.getUUID(), k -> new Zone());
        // chain() is read before z.last is updated, so a lapsed chain restarts at 1 instead of
        // continuing.
        z.chain = chain(attacker) + 1;
        z.last = level.getGameTime();
        if (attacker instanceof ServerPlayer triggerPlayer) {
            JJKTrigger.fire(triggerPlayer, "black_flash");
            if (z.chain >= 2) JJKTrigger.fire(triggerPlayer, "black_flash_zone");
            if (z.chain >= 4) JJKTrigger.fire(triggerPlayer, "black_flash_four");
            if (z.chain == 2) { // zone entry
                Fx.sound(level, triggerPlayer.position(), SoundEvents.WARDEN_HEARTBEAT, 0.9f, 0.7f);
                Fx.embers(level, Aim.hand(triggerPlayer, true), RED, 6, 0.2);
                Fx.embers(level, Aim.hand(triggerPlayer, false), RED, 6, 0.2);
            }
        }
        // Restores 15% of the maximum pool, capped at full. With a maximum of 200 and 180 current,
        // the result is 200.
        d.setCe(Math.min(d.maxCe(), d.ce() + d.maxCe() * 0.15f));   // the flash refills part of your pool
        if (attacker instanceof ServerPlayer xpPlayer) SorcererManager.addXp(xpPlayer, 35);
        return boosted;
    }

    /** Drop all state kept for this player. */
    public static void forget(UUID player) { BOOKS.remove(player); ZONES.remove(player); LAST_TARGET.remove(player); }
    /** Clear all state. */
    public static void reset() { BOOKS.clear(); ZONES.clear(); LAST_TARGET.clear(); }
}
