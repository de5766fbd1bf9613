package com.melberel.jjk.technique;

import com.melberel.jjk.JJK;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.copy.CopyTechnique;
import com.melberel.jjk.technique.higuruma.Confiscation;
import com.melberel.jjk.util.Tr;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * A technique's PASSIVE signature — a built-in property it runs without
 * spending a hand-sign. A passive is technique-specific, so it is expressed
 * as hook lambdas: a {@link Tick}, the {@link Hurt} / {@link Attack} damage
 * pipeline, the {@link Deter mob-deterrence} query, and the
 * {@link Ward effect-application} filter.
 *
 * <p>Passives are suppressed for heavenly-restricted sorcerers, and for
 * sealed or confiscated ones unless the technique pays hunger.
 * A {@code null} hook means the technique has no such passive.
 */
public final class Passive {

    private final String name;
    private final String description;
    @Nullable
    private final Tick tick;
    @Nullable
    private final Hurt hurt;
    @Nullable
    private final Attack attack;
    @Nullable
    private final Deter deter;
    @Nullable
    private final Ward ward;

    private Passive(Builder b) {
        this.name = b.name;
        this.description = b.description;
        this.tick = b.tick;
        this.hurt = b.hurt;
        this.attack = b.attack;
        this.deter = b.deter;
        this.ward = b.ward;
    }

    /** Builder entry point: a passive needs at least a name + description. */
    public static Builder of(String name, String description) {
        return new Builder(name, description);
    }

    public String name() {
        return name;
    }

    public String description() {
        return description;
    }

    // The owner technique's id. Per-technique lang keys (the localized
    // name/description) are namespaced under it so two techniques that reuse
    // a passive name do not collide in the translation table.
    private String owner = "";

    void owner(String techniqueId) {
        this.owner = techniqueId;
    }

    /**
     * Localized name for display. Looks up the per-technique key
     * {@code jjk.passive.<techniqueId>} (the passive's English text supplied
     * as the fallback) so overlapping names stay distinct. The raw
     * {@link #name} / {@link #description} fields remain the English source.
     */
    public String displayName() {
        return Tr.s("jjk.passive." + owner, name);
    }

    public String displayDescription() {
        return Tr.s("jjk.passive." + owner + ".desc", description);
    }

    @Nullable
    public Tick tick() {
        return tick;
    }

    @Nullable
    public Hurt hurt() {
        return hurt;
    }

    @Nullable
    public Attack attack() {
        return attack;
    }

    @Nullable
    public Deter deter() {
        return deter;
    }

    @Nullable
    public Ward ward() {
        return ward;
    }

    /** Periodic tick hook. */
    @FunctionalInterface
    public interface Tick {
        void run(LivingEntity user, SorcererData data);
    }

    /** Damage-received hook; returns the (possibly reduced) amount. */
    @FunctionalInterface
    public interface Hurt {
        float apply(LivingEntity victim, SorcererData data, DamageSource source, float amount);
    }

    /** Damage-dealt hook; returns the (possibly boosted) amount. */
    @FunctionalInterface
    public interface Attack {
        float apply(LivingEntity attacker, SorcererData data, LivingEntity target, DamageSource source, float amount);
    }

    /** Hostile-mob AI hook; true means the mob should skip targeting the sorcerer. */
    @FunctionalInterface
    public interface Deter {
        boolean test(LivingEntity user, SorcererData data, Mob mob);
    }

    /** Potion-application hook; true means the effect is blocked. */
    @FunctionalInterface
    public interface Ward {
        boolean blocks(LivingEntity user, SorcererData data, Holder<MobEffect> effect);
    }

    /** Accumulates the optional hooks; the mandatory fields come from {@link #of}. */
    public static final class Builder {
        private final String name;
        private final String description;
        @Nullable
        private Tick tick;
        @Nullable
        private Hurt hurt;
        @Nullable
        private Attack attack;
        @Nullable
        private Deter deter;
        @Nullable
        private Ward ward;

        private Builder(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public Builder tick(Tick hook) {
            this.tick = hook;
            return this;
        }

        public Builder onHurt(Hurt hook) {
            this.hurt = hook;
            return this;
        }

        public Builder onAttack(Attack hook) {
            this.attack = hook;
            return this;
        }

        public Builder deter(Deter hook) {
            this.deter = hook;
            return this;
        }

        public Builder ward(Ward hook) {
            this.ward = hook;
            return this;
        }

        public Passive build() {
            return new Passive(this);
        }
    }

    // ------------------------------------------------ research-curve scaling

    /**
     * Research-level scale of a passive, 0 (undeveloped) → 1 (max), over
     * {@link SorcererData#statLevel()} from 1 to 40.
     */
    public static float scale(SorcererData d) {
        // statLevel 1 maps to 0 and 40 maps to 1, clamped outside that range; level 20.5 gives
        // (19.5 / 39) = 0.5.
        return Math.max(0f, Math.min(1f, (d.statLevel() - 1f) / 39f));
    }

    /**
     * Linear blend between a weak and a fully-developed value by
     * {@link #scale}.
     */
    public static float grow(SorcererData d, float low, float high) {
        // With low 2 and high 6 at scale 0.5 this gives 4; low greater than high is allowed and
        // blends downward.
        return low + (high - low) * scale(d);
    }

    // ------------------------------------------------------- per-entity state

    /** Per-entity state (cooldowns + stacks). */
    private static final class State {
        final Map<String, Long> until = new HashMap<>();
        final Map<String, Integer> counts = new HashMap<>();
    }

    /**
     * Keyed weakly so an unloaded or removed entity's cooldowns and stacks can be collected
     * without explicit cleanup; the map is not synchronized.
     */
    private static final Map<LivingEntity, State> STATE = new WeakHashMap<>();

    private static State state(LivingEntity e) {
        return STATE.computeIfAbsent(e, k -> new State());
    }

    /** True when {@code key} has no active cooldown on this entity. */
    public static boolean ready(LivingEntity e, String key) {
        Long until = state(e).until.get(key);
        // A cooldown ends on the tick equal to its deadline, so cooldown(e, k, 20) at time 100 is
        // ready again at 120.
        return until == null || e.level().getGameTime() >= until;
    }

    /** Start/refresh a {@code key} cooldown lasting {@code ticks}. */
    public static void cooldown(LivingEntity e, String key, int ticks) {
        // Negative ticks clamp to zero, which makes the key ready again on the same tick.
        state(e).until.put(key, e.level().getGameTime() + Math.max(0, ticks));
    }

    /** Increment + return a {@code key} stack counter (for N-th-hit passives). */
    public static int count(LivingEntity e, String key) {
        // The first call for a key returns 1, so an every-third-hit passive triggers when this
        // returns 3 and then calls resetCount.
        return state(e).counts.merge(key, 1, Integer::sum);
    }

    /** Reset a {@code key} stack counter (e.g. after the N-th hit triggers). */
    public static void resetCount(LivingEntity e, String key) {
        state(e).counts.remove(key);
    }

    // ------------------------------------------------------------ cursed lock

    /**
     * Extra-data key for the sorcerer's cursed-energy lock, counted down once
     * per {@link #tickAll} call; while positive, CE is held at zero.
     */
    public static final String CE_LOCK = "ce_lock";

    // ---------------------------------------------------------------- dispatch

    /**
     * Tick every owned technique's passive. Skips on the client, for dead,
     * unawakened or heavenly-restricted sorcerers, and per technique when it
     * is stripped.
     */
    public static void tickAll(LivingEntity user, SorcererData d) {
        // Nothing below runs for heavenly-restricted sorcerers, including the cursed-energy lock
        // countdown, so a lock on such a sorcerer stays frozen.
        if (user.level().isClientSide() || !user.isAlive() || !d.awakened() || d.heavenly())
            return;

        // Count the lock down by one and enforce it: while the lock is live
        // the sorcerer can hold no cursed energy.
        int lock = d.extra().getIntOr(CE_LOCK, 0);
        // A lock of N holds cursed energy at zero for N calls; on the last call the key is removed
        // rather than stored as 0.
        if (lock > 0) {
            if (lock == 1) {
                d.extra().remove(CE_LOCK);
            } else {
                d.extra().putInt(CE_LOCK, lock - 1);
            }
            if (d.ce() > 0) d.setCe(0);
            // Only the removal is flagged as changed; the intermediate decrements are written
            // without marking extra data dirty.
            if (lock == 1) d.markExtraChanged();
        }

        for (CursedTechnique t : d.techniques()) {
            Passive p = t.passive();
            if (p == null || p.tick == null) continue;
            if (stripped(user, t)) continue; // sealed / Confiscation
            // One failing hook is logged and skipped so the remaining techniques still tick.
            try {
                p.tick.run(user, d);
            } catch (Exception e) {
                JJK.LOGGER.error("Passive tick failed for {}", t.id(), e);
            }
        }
    }

    /** Fold every DEFENSIVE passive's {@code onHurt} hook over an incoming hit. */
    public static float hurtAll(LivingEntity victim, SorcererData d, DamageSource source, float amount) {
        // Incoming damage is also returned unchanged for heavenly-restricted sorcerers, which
        // covers the echo as well.
        if (d.heavenly()) return amount;
        // Only move techniques' passives apply to incoming hits.
        for (CursedTechnique t : d.moveTechniques()) {
            // Stops once damage is fully absorbed, so later hooks never see a zero or negative
            // amount; a hook returning a negative value also ends the fold.
            if (amount <= 0f) break;
            Passive p = t.passive();
            if (p == null || p.hurt == null) continue;
            if (stripped(victim, t)) continue; // sealed / Confiscation
            try {
                // Hooks run in technique order and each receives the previous hook's output, so
                // reordering techniques can change the final amount.
                amount = p.hurt.apply(victim, d, source, amount);
            } catch (Exception e) {
                JJK.LOGGER.error("Passive hurt hook failed for {}", t.id(), e);
            }
        }
        // The held technique's passive echoes at a reduced level, read live
        // here. A sealed / Confiscated sorcerer gets no echo.
        Passive echo = (sealed(victim) || Confiscation.active(victim)) ? null : echo(d);
        if (echo != null && echo.hurt != null && amount > 0f) {
            try {
                float boosted = echo.hurt.apply(victim, d, source, amount);
                // Only ECHO of the hook's change is applied: 10 damage reduced to 4 by the hook
                // becomes 10 + (4 - 10) * 0.6 = 6.4.
                amount += (boosted - amount) * ECHO;
            } catch (Exception e) {
                JJK.LOGGER.error("Echoed passive hurt hook failed", e);
            }
        }
        return amount;
    }

    /** Fold every OFFENSIVE passive's {@code onAttack} hook over an outgoing hit. */
    public static float attackAll(LivingEntity attacker, SorcererData d, LivingEntity target,
                                  DamageSource source, float amount) {
        if (d.heavenly()) return amount;
        for (CursedTechnique t : d.techniques()) {
            Passive p = t.passive();
            if (p == null || p.attack == null) continue;
            if (stripped(attacker, t)) continue; // sealed / Confiscation
            try {
                amount = p.attack.apply(attacker, d, target, source, amount);
            } catch (Exception e) {
                JJK.LOGGER.error("Passive attack hook failed for {}", t.id(), e);
            }
        }
        // Echo (see hurtAll): the held technique's offensive buff at
        // reduced strength.
        Passive echo = (sealed(attacker) || Confiscation.active(attacker)) ? null : echo(d);
        // Unlike hurtAll, the echo here runs even on a zero amount.
        if (echo != null && echo.attack != null) {
            try {
                float boosted = echo.attack.apply(attacker, d, target, source, amount);
                // Same partial blend as hurtAll: 10 boosted to 15 becomes 10 + 5 * 0.6 = 13.
                amount += (boosted - amount) * ECHO;
            } catch (Exception e) {
                JJK.LOGGER.error("Echoed passive attack hook failed", e);
            }
        }
        return amount;
    }

    /** True when ANY of the sorcerer's passives wards off this potion effect. */
    public static boolean wards(LivingEntity user, SorcererData d, Holder<MobEffect> effect) {
        if (d.heavenly()) return false;
        for (CursedTechnique t : d.techniques()) {
            Passive p = t.passive();
            if (p == null || p.ward == null) continue;
            if (stripped(user, t)) continue; // sealed / Confiscation
            // A ward hook that throws is not caught here and propagates to the caller.
            if (p.ward.blocks(user, d, effect)) return true;
        }
        // Echo (see hurtAll): the held passive's ward, tried only with the
        // echo fraction as chance. Sealed / Confiscated sorcerers get no ward.
        Passive echo = (sealed(user) || Confiscation.active(user)) ? null : echo(d);
        // The random roll comes before the hook, so the ward hook is consulted only on about 60%
        // of attempts and consumes a random value every time.
        return echo != null && echo.ward != null
                && user.getRandom().nextFloat() < ECHO
                && echo.ward.blocks(user, d, effect);
    }

    /**
     * True when ANY of the sorcerer's passives deters this hostile mob from
     * targeting them.
     */
    public static boolean deters(LivingEntity user, SorcererData d, Mob mob) {
        if (d.heavenly()) return false;
        for (CursedTechnique t : d.techniques()) {
            Passive p = t.passive();
            if (p == null || p.deter == null) continue;
            if (stripped(user, t)) continue; // sealed / Confiscation
            if (p.deter.test(user, d, mob)) return true;
        }
        // Echo (see hurtAll): the held deterrence, rolled live at the
        // reduced chance. Sealed / Confiscated sorcerers get none.
        Passive echo = (sealed(user) || Confiscation.active(user)) ? null : echo(d);
        // Same ordering as wards: the chance roll gates the call, so the deter hook is not invoked
        // on failed rolls.
        return echo != null && echo.deter != null
                && user.getRandom().nextFloat() < ECHO
                && echo.deter.test(user, d, mob);
    }

    // --------------------------------------------------------- chased echoes

    /** Fraction of its effect at which a held technique's passive echoes. */
    private static final float ECHO = 0.6f;

    /** The passive to echo: read live from the held technique, if any. */
    @Nullable
    private static Passive echo(SorcererData d) {
        CursedTechnique t = CopyTechnique.heldTechnique(d);
        // Read per call rather than cached, so a change of held technique takes effect on the next
        // hook.
        return t == null ? null : t.passive();
    }

    /**
     * Seal deadlines in game time. A sorcerer with a live entry here has
     * passives stripped and no echo.
     */
    private static final Map<LivingEntity, Long> SEALED = new WeakHashMap<>();

    /**
     * Seal {@code e}'s passive effects for {@code ticks}, keeping the later
     * deadline if already sealed.
     */
    public static void seal(LivingEntity e, int ticks) {
        long until = e.level().getGameTime() + ticks;
        // Keeps the later deadline; a shorter seal never shortens an existing one.
        SEALED.merge(e, until, Math::max);
        trace(e, "passives sealed for " + ticks + " ticks");
    }

    public static boolean sealed(LivingEntity e) {
        Long u = SEALED.get(e);
        // The seal lapses on the tick equal to its deadline; expired entries are left in the map
        // and only read as false.
        return u != null && e.level().getGameTime() < u;
    }

    /**
     * Suppression for one owned passive: a sealed sorcerer, or one under
     * Confiscation — EXCEPT for a technique that pays hunger
     * ({@code paysHunger}), which keeps running.
     */
    public static boolean stripped(LivingEntity e, CursedTechnique t) {
        // Techniques that pay hunger keep their passive through both sealing and Confiscation.
        return !t.paysHunger() && (sealed(e) || Confiscation.active(e));
    }

    /** Passive-effect trace, logged only when {@code jjk.autotest} is set. */
    public static void trace(LivingEntity user, String what) {
        if (TRACE) JJK.LOGGER.info("[Passive] {} {}",
                user.getName().getString(), what);
    }

    /**
     * Read once at class load, so the system property must be set before startup.
     */
    private static final boolean TRACE = Boolean.getBoolean("jjk.autotest");
}
