package com.melberel.jjk.technique;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.ability.CursedWeapons;
import com.melberel.jjk.ability.ReverseCursedTechnique;
import com.melberel.jjk.ability.Taijutsu;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainSureHit;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcCastAnims;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Blood;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.fx.TechAnims;
import com.melberel.jjk.item.SukunaFingers;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.GradeChallenges;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.blackbird.CrowLink;
import com.melberel.jjk.technique.copy.CopyTechnique;
import com.melberel.jjk.technique.copy.RikaTechnique;
import com.melberel.jjk.technique.hakari.IdleDeathGambleTechnique;
import com.melberel.jjk.technique.higuruma.Confiscation;
import com.melberel.jjk.technique.higuruma.Court;
import com.melberel.jjk.technique.limitless.LimitlessTechnique;
import com.melberel.jjk.technique.projectionsorcery.FrameDrop;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.CastOrigin;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.vow.Vows;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The single rail every cursed technique runs through: costs, charges,
 * channels, toggles, sustained specials and cooldowns.
 *
 * <p>Two ways to act on a move:
 * <ul>
 *   <li>{@link #press} — begin it. A tap fires, a charge starts gathering, a
 *       channel starts holding, a toggle switches.</li>
 *   <li>{@link #release} — let go. A non-player's charge fires, a channel
 *       stops; a tap or a toggle ignores the release.</li>
 * </ul>
 */
public final class Casting {

    /** The charge-flinch cue: a weak hit over a shield break and a hiss. */
    public static final Sfx.Cue FLINCH = Sfx.cue("charge_flinch",
            Sfx.layer(SoundEvents.PLAYER_ATTACK_WEAK, 0.8f, 0.75f),
            Sfx.layer(SoundEvents.SHIELD_BREAK, 0.18f, 1.7f),
            Sfx.layer(SoundEvents.FIRE_EXTINGUISH, 0.22f, 1.8f, 1));

    /** Minimum ticks between two technique casts from the same caster. */
    public static final int GLOBAL_GAP = 10;

    /** Forces class initialisation, which builds the cues above. */
    static void loadCues() {
    }

    private Casting() {
    }

    /** Last cast per caster — for the global beat ({@link #GLOBAL_GAP}). */
    private static final Map<LivingEntity, Long> LAST_CAST = new WeakHashMap<>();

    /** The smallest a released charge can be, as a fraction of its full cost. */
    public static final float MIN_CHARGE_COST = 0.20f;
    /**
     * A sustained special may not drain the caster below this much cursed
     * energy: it is needed to start one, and the special ends once paying
     * would drop the caster under it.
     */
    public static final float SUSTAIN_RESERVE = 50f;

    // ------------------------------------------------------------------ cost

    /** The full cost of {@code move}, after progression's scaling. */
    public static float fullCost(SorcererData d, CursedTechnique t, Move m) {
        float cost = m.cost() * Progression.costMultiplier(d, t);
        // Never more than the caster's whole pool.
        float max = d.maxCe();
        return max > 0f ? Math.min(cost, max) : cost;
    }

    /**
     * The strength of a charge released after {@code ticks}. Below the minimum
     * charge it climbs from 40% to 100% of the floor ({@code min / max}); past
     * it, the charge grows linearly toward full.
     */
    public static float chargeStrength(float ticks, int min, int max) {
        // Clamping max to at least 1 and min to at most max keeps the division defined and the
        // floor at no more than 1.
        max = Math.max(1, max);
        min = Math.min(min, max);
        float floor = (float) min / max;
        // Under the minimum the strength rises from 40% of the floor to the whole floor. With min
        // 20 and max 40 the floor is 0.5, so tick 0 gives 0.2 and tick 10 gives 0.35.
        if (ticks < min) return floor * (0.4f + 0.6f * ticks / Math.max(1, min));
        // From the minimum the strength is ticks / max, which equals the floor exactly at min, so
        // the two pieces join without a step.
        return Math.min(1f, ticks / max);
    }

    /**
     * What a charge costs at {@code strength}, as a fraction of full cost.
     * Proportional to how fully it's charged, with a small floor so a weak
     * charge still isn't free.
     */
    public static float chargeCostFraction(float strength) {
        return Math.max(MIN_CHARGE_COST, Math.min(1f, strength));
    }

    private static boolean pays(SorcererData d) {
        return !d.mob() && !d.infiniteCe();
    }

    /** What the charge in progress would cost if released now; 0 when nothing is charging. */
    public static float pendingChargeCost(SorcererData d) {
        if (d.charging().isEmpty()) return 0f;
        MoveRef ref = MoveRef.parse(d.charging());
        CursedTechnique t = ref == null ? null : ref.technique();
        Move m = ref == null ? null : ref.resolve();
        if (t != null && m != null && m.kind() == Move.Kind.CHARGE) {
            // Ticks are rebuilt from the stored progress times the maximum, which matches
            // chargeTicks only as closely as the progress fraction allows.
            float ticks = d.chargeProgress() * d.chargeMax();
            return fullCost(d, t, m) * chargeCostFraction(chargeStrength(ticks, d.chargeMin(), d.chargeMax()));
        }
        return 0f;
    }

    // ---------------------------------------------------------------- target

    /**
     * The entity a move acts on: the locked-on entity while it is alive and in
     * range, otherwise whatever {@link Aim#entity} finds. {@code null} when
     * nothing is there.
     */
    public static @Nullable LivingEntity targetFor(LivingEntity caster, @Nullable LivingEntity lockedOn, double range) {
        if (lockedOn != null && lockedOn.isAlive() && lockedOn != caster
                && lockedOn.distanceTo(caster) <= range + 1.0) {
            return lockedOn;
        }
        return Aim.entity(caster, range);
    }

    /** Would {@code move} refuse to act right now, given what {@code caster} is aiming at? */
    public static boolean locked(LivingEntity caster, Move move, @Nullable LivingEntity target) {
        if (move.needsTarget() > 0 && targetFor(caster, target, move.needsTarget()) == null) {
            return true;
        }
        return move.requires() != null && !move.requires().test(caster, target);
    }

    /** Like {@link #locked}, but tells a player why the move won't fire. */
    private static boolean refused(LivingEntity caster, Move move, @Nullable LivingEntity target) {
        if (!locked(caster, move, target)) return false;
        if (caster instanceof ServerPlayer sp) {
            Fx.actionBar(sp, move.requires() != null && !move.refusal().isEmpty()
                    ? move.refusal() : "No target", 0xB0B0B0);
        }
        return true;
    }

    // ---------------------------------------------------------------- follow

    /** Begin a move. */
    public static void press(LivingEntity caster, SorcererData d, MoveRef ref, @Nullable LivingEntity target) {
        CursedTechnique t = ref.technique();
        Move m = ref.resolve();
        if (t == null || m == null || !d.hasTechnique(t.id())) return;
        String key = ref.key();

        // A move the caster hasn't unlocked does nothing at all.
        if (!d.unlocked(m)) return;

        if (RikaTechnique.refuses(caster, d, ref, m)) return;

        CrowLink.pressed(caster, ref);
        // A copier's press may be redirected to the technique they copied.
        MoveRef copied = CopyTechnique.redirect(d, ref);
        if (copied != null) {
            // While the pressed slot is cooling down, the redirect only goes
            // through to a copied move that is already charging or sustained.
            if (d.cooldown(key) > 0 && !copied.key().equals(d.charging()) && !copied.key().equals(d.sustaining())) {
                return;
            }
            ref = copied;
            t = copied.technique();
            m = copied.resolve();
            key = ref.key();
        }

        if (m.isDomainExpansion()) {
            // Domains are expanded on the server only.
            if (caster.level().isClientSide()) return;
            if (Confiscation.refuses(caster)) return;
            if (d.mob()) {
                DomainManager.tryExpand(caster, t);
            } else {
                DomainManager.toggle(caster, t);
            }
            return;
        }

        // No technique at all while a domain is being cast.
        if (DomainManager.isCasting(caster)) return;

        if (Court.frozen(caster)) return;

        if (LimitlessTechnique.voidHolds(caster)) return;

        // A tap whose recall condition holds runs its on-cast again without
        // paying, and skips the burnout and cooldown checks.
        boolean recall = m.kind() == Move.Kind.TAP
                && m.recallWhen() != null && m.recallWhen().test(caster);

        // A player pressing the key of their open sustained special ends it.
        Sustain sus = caster.level().isClientSide() ? null : SUSTAINS.get(caster);
        // This sits before the charge and cooldown checks, so pressing the key of an open special
        // always reaches it. A non-player's press of that key is swallowed with nothing done.
        if (sus != null && sus.key.equals(key)) {
            if (caster instanceof Player) requestEnd(sus);
            return;
        }

        // A charge pressed again while it's charging: a player cancels it, any
        // other caster fires it.
        if (m.kind() == Move.Kind.CHARGE && key.equals(d.charging())) {
            // A second press on the client is dropped so that only the server changes the charge
            // state.
            if (caster.level().isClientSide()) return;
            if (caster instanceof Player) {
                Fx.chargeCancel(caster);
                d.stopCharging();
                if (m.chargeAnim() != null) stopAnim(caster);
                syncNow(caster);
            } else {
                fireCharge(caster, d, ref, target);
            }
            return;
        }

        // A latched channel pressed again lets go. Checked before the lock and
        // the global beat, so letting go is never refused.
        if (m.kind() == Move.Kind.CHANNEL && m.latch() && caster instanceof Player
                && ref.equals(d.held)) {
            if (!caster.level().isClientSide()) endChannel(caster, d, m, key);
            return;
        }

        // Confiscation seals every technique except body techniques and recalls.
        if (!t.paysHunger() && !recall
                && !caster.level().isClientSide() && Confiscation.refuses(caster)) {
            return;
        }

        // Body techniques pay in hunger rather than cursed energy.
        boolean body = t.paysHunger();
        // While blocking, only the block move itself goes through.
        if (!caster.level().isClientSide() && Taijutsu.blockUp(caster)
                && !key.equals("taijutsu/block")) return;
        if (d.burnout() > 0 && !body && !recall) return;
        if ((m.kind() != Move.Kind.TOGGLE || !d.toggled(key)) && d.cooldown(key) > 0 && !recall) return;
        boolean switchingOff = m.kind() == Move.Kind.TOGGLE && d.toggled(key);
        long now = caster.level().getGameTime();
        // The global beat: a second cast inside the window is dropped. Switching
        // a toggle off, body techniques and refused moves don't count.
        if (!switchingOff && !body && !locked(caster, m, target)) {
            Long last = LAST_CAST.get(caster);
            // A negative gap means game time went backwards for this caster, for example after a
            // world change, so the beat restarts rather than blocking every cast.
            if (last == null || now - last < 0 || now - last >= GLOBAL_GAP) LAST_CAST.put(caster, now);
            else return;
        }

        if (body) {
            if (m.kind() == Move.Kind.TOGGLE) bodyToggle(caster, d, t, m, key, target);
            else fireBody(caster, d, t, m, key, target);
            return;
        }

        float cost = fullCost(d, t, m);
        switch (m.kind()) {
            case TAP -> {
                // A recall only runs the move's on-cast: no cost, no cooldown.
                if (recall) {
                    if (m.onCast() != null) {
                        run(m.onCast(), new MoveContext(caster, d, t, m, 1f, 0, target));
                    }
                    return;
                }
                if (refused(caster, m, target)) return;
                if (!d.trySpend(cost)) {
                    noEnergy(caster, cost);
                    return;
                }
                fire(caster, d, t, m, 1f, 0, target, true);
                // A longer cooldown already set (e.g. by the move itself) is kept.
                int set = d.cooldown(key);
                if (m.cooldown() > 0) cooldown(caster, d, key, m.cooldown());
                if (set > d.cooldown(key)) d.setCooldown(key, set);
            }
            case CHARGE -> {
                if (refused(caster, m, target)) return;
                // Opening a charge needs its minimum cost, and for a sustained
                // move the full sustain start cost.
                float least = cost * MIN_CHARGE_COST;
                // A sustained charge must be able to pay the reserve plus one second of upkeep, so
                // it cannot start a special it would have to end on the very next tick.
                if (m.sustain() > 0f) least = Math.max(least, sustainStartCe(d, t, m));
                // The 0.001 margin keeps float rounding from refusing a caster who has exactly
                // enough.
                if (pays(d) && d.ce() + 0.001f < least) {
                    noEnergy(caster, least);
                    return;
                }
                // The cancel effect plays only when another charge is being replaced. This cannot
                // be the same key, because that case returned earlier.
                if (!d.charging().isEmpty()) Fx.chargeCancel(caster);
                d.stopCharging();   // re-charging replaces the old one
                d.startCharging(key, m.minCharge(), maxOf(m));
                int rate0 = chargeRate(caster, t, m);
                d.setChargeRate(rate0);
                // The animation runs for the whole charge at its current rate.
                if (m.chargeAnim() != null) {
                    // The duration after "@" is max ticks divided by the rate, rounded up. For
                    // example, max 30 at rate 2 gives a 15-tick animation.
                    anim(caster, m.chargeAnim() + "@" + ((maxOf(m) + rate0 - 1) / rate0));
                }
                if (caster.level() instanceof ServerLevel level) {
                    Sfx.play(level, caster.position(), Sfx.CHARGE_START, 0.9f);
                }
                Fx.chargeUp(caster, Aim.hand(caster, true), m.color(t), 0f, false);
                syncNow(caster);
            }
            case CHANNEL -> {
                if (refused(caster, m, target)) return;
                if (!d.trySpend(cost)) {
                    noEnergy(caster, cost);
                    return;
                }
                d.held = ref;
                d.channelTicks = 0;
                if (m.chargeAnim() != null) anim(caster, m.chargeAnim());
                // When a chargeAnim is already playing, the fire animation is skipped so it does
                // not override the held pose.
                fire(caster, d, t, m, 1f, 0, target, m.chargeAnim() == null);
            }
            case TOGGLE -> {
                boolean on = !d.toggled(key);
                // The checks and the cost only apply to switching on.
                if (on && m.isReverseCursed()
                        && !ReverseCursedTechnique.needsHealing(caster)) return;
                if (on && refused(caster, m, target)) return;
                if (on && !d.trySpend(cost)) {
                    noEnergy(caster, cost);
                    return;
                }
                setToggle(caster, d, t, m, on, target);
            }
        }
    }

    /**
     * A body technique toggle: switching on waits out the cooldown and pays
     * the body cost up front; switching off is free.
     */
    private static void bodyToggle(LivingEntity caster, SorcererData d, CursedTechnique t,
            Move m, String key, @Nullable LivingEntity target) {
        boolean on = !d.toggled(key);
        if (on) {
            if (d.cooldown(key) > 0) return;
            // A move with zero cost skips the hunger check but still calls pay.
            if (m.cost() > 0f && !Taijutsu.canPay(caster)) {
                Taijutsu.tooHungry(caster);
                return;
            }
            Taijutsu.pay(caster, m);
        }
        setToggle(caster, d, t, m, on, target);
    }

    /** A body technique tap: paid for in hunger, with the body's own cooldown. */
    private static void fireBody(LivingEntity caster, SorcererData d, CursedTechnique t,
            Move m, String key, @Nullable LivingEntity target) {
        if (m.kind() != Move.Kind.TAP) return;
        if (refused(caster, m, target)) return;
        if (m.cost() > 0f && !Taijutsu.canPay(caster)) {
            Taijutsu.tooHungry(caster);
            return;
        }
        fire(caster, d, t, m, 1f, 0, target, true);
        Taijutsu.pay(caster, m);
        // A longer cooldown already running is kept.
        int rest = Taijutsu.cooldown(d, m);
        // This keeps whichever cooldown is longer. A move whose own cooldown is 0 never gets the
        // body cooldown.
        if (m.cooldown() > 0 && d.cooldown(key) < rest) d.setCooldown(key, rest);
    }

    /** End a move — letting go of a channel, or firing a non-player's charge. */
    public static void release(LivingEntity caster, SorcererData d, MoveRef ref, @Nullable LivingEntity target) {
        CursedTechnique t = ref.technique();
        Move m = ref.resolve();
        if (t == null || m == null) return;
        String key = ref.key();

        if (m.kind() == Move.Kind.CHARGE && d.charging().equals(key)) {
            // A player's charge fires on its own when full; releasing does nothing.
            if (caster instanceof Player || caster.level().isClientSide()) return;
            fireCharge(caster, d, ref, target);
        } else if (m.kind() == Move.Kind.CHANNEL && d.held != null && d.held.equals(ref)) {
            // A latched channel is let go by pressing again, not released.
            if (m.latch() && caster instanceof Player) return;
            endChannel(caster, d, m, key);
        }
    }

    /** Stop a channel: clear the hold, stop its animation, start its cooldown. */
    private static void endChannel(LivingEntity caster, SorcererData d, Move m, String key) {
        d.held = null;
        if (m.chargeAnim() != null) stopAnim(caster);
        if (m.cooldown() > 0) cooldown(caster, d, key, m.cooldown());
        syncNow(caster);
    }

    private static int maxOf(Move m) {
        return Math.max(1, m.maxCharge());
    }

    // ------------------------------------------------------------------ tick

    /**
     * Charge ticks gained per game tick: inside the caster's own domain,
     * alternating ticks count double; Sukuna's fingers add a bonus on top.
     */
    private static int chargeRate(LivingEntity caster) {
        // Counting double only on even ticks makes the rate inside the owner's domain average 1.5
        // ticks per game tick.
        int inside = DomainManager.ownerInside(caster) ? ((caster.tickCount % 2 == 0) ? 2 : 1) : 1;
        return inside + SukunaFingers.bonusChargeTicks(caster);
    }

    /** The charge rate after the technique's own adjustment, never below 1. */
    private static int chargeRate(LivingEntity caster, CursedTechnique t, Move m) {
        return Math.max(1, t.chargeRate(caster, m, chargeRate(caster)));
    }

    private static void fireCharge(LivingEntity caster, SorcererData d, MoveRef ref, @Nullable LivingEntity target) {
        CursedTechnique t = ref.technique();
        Move m = ref.resolve();
        if (t == null || m == null || !ref.key().equals(d.charging())) return;
        String key = ref.key();

        int ticks = d.chargeTicks();
        int max = maxOf(m);
        int min = Math.min(m.minCharge(), max);
        float floor = (float) min / max;
        float charge = chargeStrength(ticks, min, max);
        // The charge is cleared before any spend or fire, so a fizzle or a failed payment still
        // ends the charge.
        d.stopCharging();

        float full = fullCost(d, t, m);
        // A charge costs in proportion to how fully it was charged.
        float cost = full * chargeCostFraction(charge);

        // A sustained special must be able to afford its start cost.
        if (pays(d) && m.sustain() > 0f
                && d.ce() + 0.001f < sustainStartCe(d, t, m)) {
            stopAnim(caster);
            Fx.chargeCancel(caster);
            fizzle(caster, m.color(t));
            noEnergy(caster, sustainStartCe(d, t, m));
            syncNow(caster);
            return;
        }
        if (pays(d) && d.ce() + 0.001f < cost) {
            // How much of the full effect the caster can still afford here.
            float affordable = full <= 0f ? 1f : d.ce() / full;
            // Below the minimum cost fraction, the charge fizzles instead of firing.
            if (affordable + 1e-4f < MIN_CHARGE_COST) {
                stopAnim(caster);
                Fx.chargeCancel(caster);
                fizzle(caster, m.color(t));
                noEnergy(caster, full * MIN_CHARGE_COST);
                syncNow(caster);
                return;
            }
            // Otherwise it still fires — a lesser version, bought with what's left.
            charge = Math.min(charge, affordable);
            // The cost is capped at the current energy so the trySpend below can succeed even
            // after rounding.
            cost = Math.min(d.ce(), full * chargeCostFraction(charge));
        }

        // A charge released below its floor takes the full cooldown; otherwise
        // the cooldown scales from 60% up to full with the charge.
        boolean weak = charge < floor - 1e-4f;
        if (!d.trySpend(cost)) {
            stopAnim(caster);
            Fx.chargeCancel(caster);
            noEnergy(caster, cost);
            syncNow(caster);
            return;
        }

        fire(caster, d, t, m, charge, ticks, target, true);
        // A charge that opened a sustained special takes its cooldown when the special ends.
        boolean out = m.sustain() > 0f && SUSTAINS.get(caster) != null && key.equals(SUSTAINS.get(caster).key);
        if (m.cooldown() > 0 && !out) {
            // For example, a 100-tick cooldown after a charge of 0.5 becomes round(100 * 0.8) = 80
            // ticks.
            cooldown(caster, d, key, weak ? m.cooldown()
                    : Math.round(m.cooldown() * (0.6f + 0.4f * charge)));
        }
        syncNow(caster);
    }

    private static void syncNow(LivingEntity caster) {
        if (caster instanceof ServerPlayer sp) {
            SorcererManager.sync(sp);
        }
    }

    /** Per-tick upkeep for a caster: charges, channels, toggles and sustained specials. */
    public static void tick(LivingEntity caster, SorcererData d, @Nullable LivingEntity target) {
        // A stun breaks anything not committed; a committed caster still loses
        // a held channel unless steadfast.
        if (d.stun() > 0 && (!d.charging().isEmpty() || d.held != null)) {
            if (!committed(d)) {
                stopAll(caster, d);
            } else if (d.held != null && !d.has(Trait.STEADFAST)) {
                d.held = null;
                if (d.charging().isEmpty()) stopAnim(caster);
            }
        }
        if (!d.charging().isEmpty()) {
            MoveRef ref = MoveRef.parse(d.charging());
            CursedTechnique t = ref == null ? null : ref.technique();
            Move m = ref == null ? null : ref.resolve();
            if (m != null && d.burnout() <= 0) {
                String key = ref.key();
                int max = maxOf(m);
                int rate = t == null ? chargeRate(caster) : chargeRate(caster, t, m);
                d.setChargeRate(rate);
                if (m.chargeSlow() > 0f) {
                    // The slowness amplifier is chargeSlow times 5, capped at 6. It lasts 4 ticks
                    // and is renewed each tick while charging.
                    int amp = Math.min(6, Math.round(m.chargeSlow() * 5f));
                    caster.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 4, amp, false, false, false));
                }
                ServerLevel level = (ServerLevel) caster.level();
                Vec3 hand = Aim.hand(caster, true);
                // When frames are being skipped, the charge does not advance this tick, but the
                // auto-fire check below still runs.
                int steps = FrameDrop.skips(caster) ? 0 : rate;
                // The loop stops early if the charge completes, or if whileCharging changes or
                // ends it.
                for (int step = 0; step < steps && key.equals(d.charging()) && d.chargeTicks() < max; step++) {
                    d.tickCharge();
                    int ct = d.chargeTicks();
                    boolean quiet = quiet(caster);
                    if (!quiet && ct == m.minCharge() && m.minCharge() > 1 && m.minCharge() < max) {
                        Sfx.play(level, hand, Sfx.CHARGE_MIN, 0.8f);
                    }
                    // The charge-up effect is thinned to even ticks at rate 1. At higher rates it
                    // plays once per tick on the last step.
                    if (!quiet && step == rate - 1 && (ct % 2 == 0 || ct == m.minCharge() || ct >= max || rate > 1)) {
                        Fx.chargeUp(caster, hand, m.color(t), d.chargeProgress(), ct >= m.minCharge());
                    }
                    if (m.whileCharging() != null) {
                        run(m.whileCharging(), new MoveContext(caster, d, t, m, d.chargeProgress(), ct, target));
                    }
                }
                if (key.equals(d.charging())) {
                    // The charge fires when full, or when the caster can't afford
                    // the next step (keeping a reserve while flying).
                    boolean capped = false;
                    if (pays(d) && d.chargeTicks() < max) {
                        float next = fullCost(d, t, m)
                                * chargeCostFraction(chargeStrength(d.chargeTicks() + rate, m.minCharge(), max));
                        // While flying, the caster keeps a reserve of the larger of 10 or 8% of
                        // max energy. At 200 max energy that is 16.
                        float reserve = CursedFlight.flyingNow(caster) ? Math.max(10f, d.maxCe() * 0.08f) : 0f;
                        // This tests the cost at the charge level the next tick would reach, so
                        // the charge fires before the caster runs out of energy.
                        capped = d.ce() - reserve + 0.001f < next;
                    }
                    if (d.chargeTicks() >= max || capped) fireCharge(caster, d, ref, target);
                }
            } else {
                d.stopCharging();
                stopAnim(caster);
            }
        }
        if (d.held != null) {
            CursedTechnique t = d.held.technique();
            Move m = d.held.resolve();
            if (t != null && m != null && m.kind() == Move.Kind.CHANNEL && d.burnout() <= 0) {
                d.channelTicks++;
                // A channel's interval must be positive, because it is used as the divisor here.
                if (d.channelTicks % m.interval() == 0) {
                    float cost = fullCost(d, t, m);
                    if (d.trySpend(cost)) {
                        fire(caster, d, t, m, 1f, d.channelTicks, target, false);
                    } else {
                        noEnergy(caster, cost);
                        MoveRef ref = d.held;
                        d.held = null;
                        stopAnim(caster);
                        if (m.cooldown() > 0) cooldown(caster, d, ref.key(), m.cooldown());
                    }
                }
            } else {
                d.held = null;
            }
        }
        if (!d.toggles().isEmpty()) {
            // The list is copied because setToggle and the toggle callbacks change the live set
            // during the loop.
            for (String key : List.copyOf(d.toggles())) {
                MoveRef ref = MoveRef.parse(key);
                CursedTechnique t = ref == null ? null : ref.technique();
                Move m = ref == null ? null : ref.resolve();
                if (t != null && m != null) {
                    float upkeep = m.upkeep() * Progression.costMultiplier(d, t);
                    // Sever may keep a weapon toggle on through burnout, but a stun always ends
                    // every toggle.
                    if ((d.burnout() > 0 && !t.paysHunger() && !CursedWeapons.severKeeps(caster, key))
                            || d.stun() > 0 || !d.trySpend(upkeep)) {
                        setToggle(caster, d, t, m, false, target);
                        continue;
                    }
                    if (m.whileActive() != null) {
                        run(m.whileActive(), new MoveContext(caster, d, t, m, 1f, d.age, target));
                    }
                    continue;
                }
                // A key that no longer resolves to a move is cleared without running any
                // callbacks.
                d.setToggled(key, false);
            }
        }
        tickSustain(caster, d);
        if (caster instanceof ServerPlayer sp) {
            readyPings(sp, d);
        }
    }

    /** Interrupt a victim's charge; {@code force} skips the flinch roll. */
    public static boolean interrupt(LivingEntity victim, boolean force) {
        return interrupt(victim, force, -1f);
    }

    /** A hurt event: a hit with damage from an entity other than the victim may break their charge. */
    public static boolean onHurt(LivingEntity victim, DamageSource source, float amount) {
        if (amount <= 0f) return false;
        Entity cause = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        if (cause == null || cause == victim) return false;
        return interrupt(victim, false, amount);
    }

    /**
     * Break a victim's charge unless it is committed or, without {@code force},
     * the victim doesn't flinch ({@link #flinches}).
     */
    private static boolean interrupt(@Nullable LivingEntity victim, boolean force, float amount) {
        if (victim == null || victim.level().isClientSide() || !victim.isAlive()) return false;
        if (!victim.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = victim.getData(ModAttachments.SORCERER);
        if (d.charging().isEmpty()) return false;
        if (committed(d)) return false;
        if (!force && !flinches(victim, amount)) return false;
        MoveRef ref = MoveRef.parse(d.charging());
        CursedTechnique t = ref == null ? null : ref.technique();
        Move m = ref == null ? null : ref.resolve();
        d.stopCharging();
        flinchFx(victim, t != null && m != null ? m.color(t) : 0xFFFFFF);
        syncNow(victim);
        return true;
    }

    /** Fraction of a charge after which a hit no longer interrupts it. */
    public static final float COMMIT_AT = 0.7f;

    /** Committed enough that a hit doesn't break the charge. Steadfast casters always are. */
    public static boolean committed(SorcererData d) {
        if (d.has(Trait.STEADFAST)) return true;
        // For example, a 40-tick maximum commits at 28 ticks.
        return !d.charging().isEmpty()
                && d.chargeTicks() >= COMMIT_AT * Math.max(1, d.chargeMax());
    }

    /**
     * Whether a hit breaks concentration: below power level 10 always, from 20
     * up never; in between a hit of at least 15% of the victim's effective
     * health always does, otherwise it's a coin flip.
     */
    private static boolean flinches(LivingEntity victim, float damage) {
        int level = DomainManager.powerLevel(victim);
        if (level < 10) return true;
        if (level >= 20) return false;
        // The damage is added back to health because the hit has already been applied, so the
        // share is taken of health before the hit.
        if (damage > 0f && damage >= (victim.getHealth() + damage + victim.getAbsorptionAmount())
                * 0.15f) return true;
        return victim.getRandom().nextBoolean();
    }

    private static void flinchFx(LivingEntity victim, int color) {
        stopAnim(victim);
        Fx.chargeCancel(victim);
        if (!(victim.level() instanceof ServerLevel level)) return;
        Vec3 hand = Aim.hand(victim, true);
        Fx.smoke(level, hand, 0x8A8A8A, 3, 0.2);
        Fx.spawn(level, Fx.dust(color, 0.6f), hand, 6, 0.25, 0.04);
        Fx.spawn(level, ParticleTypes.SMOKE, hand, 4, 0.15, 0.02);
        Sfx.play(level, victim.position(), FLINCH, 0.8f, 0.95f + level.getRandom().nextFloat() * 0.1f);
        if (victim instanceof ServerPlayer sp) Fx.kick(sp, 6);
    }

    /** Drop any charge and held channel, with their animation. */
    public static void stopAll(LivingEntity caster, SorcererData d) {
        if (!d.charging().isEmpty()) Fx.chargeCancel(caster);
        if (!d.charging().isEmpty() || d.held != null) stopAnim(caster);
        d.stopCharging();
        d.held = null;
    }

    /** Switch every toggle off (server side only). */
    public static void clearToggles(LivingEntity caster, SorcererData d) {
        if (caster.level().isClientSide()) return;
        for (String key : List.copyOf(d.toggles())) {
            MoveRef ref = MoveRef.parse(key);
            CursedTechnique t = ref == null ? null : ref.technique();
            Move m = ref == null ? null : ref.resolve();
            if (t != null && m != null) setToggle(caster, d, t, m, false, null);
            else d.setToggled(key, false);
        }
    }

    /**
     * Turn a toggle on or off. The one place that knows how, so every way of
     * switching one ends the same way.
     */
    public static void setToggle(LivingEntity caster, SorcererData d, CursedTechnique t, Move m, boolean on,
                                 @Nullable LivingEntity target) {
        if (caster.level().isClientSide()) return;
        String key = MoveRef.of(t, m).key();
        // A release burst on switching on, unless the move has a negative release delay.
        if (on && !d.toggled(key) && m.releaseDelay() >= 0) {
            Fx.release(caster, Aim.hand(caster, true), caster.getLookAngle(), m.color(t), 0.45f);
        }
        d.setToggled(key, on);
        if (on && m.anim() != null) {
            // A hold animation is played as a sustained hold for players.
            if (HOLD_ANIMS.contains(m.anim()) && caster instanceof ServerPlayer sp) {
                Anim.playFor(sp, m.anim(), 24);
            } else {
                anim(caster, m.anim());
            }
        }
        if (m.onToggle() != null) {
            // A failing toggle callback is logged so that the toggle state and cooldown below
            // still apply.
            try {
                m.onToggle().run(new MoveContext(caster, d, t, m, 1f, 0, target), on);
            } catch (Exception e) {
                JJK.LOGGER.error("Toggle failed for {}", key, e);
            }
        }
        if (!on && m.cooldown() > 0) {
            cooldown(caster, d, key, m.cooldown());
        }
    }

    /**
     * Start a cooldown, scaled by the caster's modifiers. Every cooldown goes
     * through here.
     */
    private static void cooldown(LivingEntity caster, SorcererData d, String key, int ticks) {
        // No cooldown for a move of a technique the caster doesn't have.
        MoveRef own = MoveRef.parse(key);
        // A key that will not parse still receives its cooldown; only a parsed move from a
        // technique the caster lacks is skipped.
        if (own != null && !d.hasTechnique(own.tech())) return;
        float mult = SukunaFingers.cooldownMult(caster)
                * (d.has(Trait.PRECISE_CONTROL) ? 0.9f : 1f);
        mult *= Vows.cooldownMult(d);
        mult *= IdleDeathGambleTechnique.cooldownMult(caster);
        if (caster instanceof Player) {
            mult *= Config.COOLDOWN_MULTIPLIER.get();
        }
        // The multiplied result is rounded and floored at 1 tick before the domain owner's own
        // adjustment is applied.
        d.setCooldown(key, DomainManager.ownerCooldown(caster, Math.max(1, Math.round(ticks * mult))));
    }

    /** Game time until which a caster's charge plays no sound or charge-up effects. */
    private static final Map<LivingEntity, Long> QUIET = new WeakHashMap<>();

    /** Silence the caster's charge effects for {@code ticks}. */
    public static void quietCharge(LivingEntity caster, int ticks) {
        QUIET.put(caster, caster.level().getGameTime() + ticks);
        Fx.chargeCancel(caster);
    }

    private static boolean quiet(LivingEntity c) {
        Long until = QUIET.get(c);
        if (until == null) return false;
        if (c.level().getGameTime() < until) return true;
        // An expired entry is removed the first time it is read, which keeps the map small.
        QUIET.remove(c);
        return false;
    }

    // ---------------------------------------------------------------- passive pressure

    /** What each caster has thrown lately, for the per-move novelty bonus. */
    private static final Map<LivingEntity, Deque<String>> RECENT = new WeakHashMap<>();

    /**
     * Every cast raises intensity: more for higher-grade moves, and more for a
     * move not among the caster's last six.
     */
    private static void heatUp(LivingEntity caster, SorcererData d, CursedTechnique t, Move m) {
        Deque<String> recent = RECENT.computeIfAbsent(caster, c -> new ArrayDeque<>());
        String key = MoveRef.of(t, m).key();
        boolean fresh = !recent.contains(key);
        recent.addLast(key);
        while (recent.size() > 6) recent.removeFirst();

        // Each grade above GRADE_4 adds 0.012. A grade listed before GRADE_4 gives a negative
        // term.
        float gain = 0.04f
                + 0.012f * (m.unlock().ordinal() - Grade.GRADE_4.ordinal())
                + (fresh ? 0.03f : 0f);
        d.setIntensity(d.intensity() + gain);
        d.intensityHold = 200;
    }

    /** Moves a player calls out by name when casting. */
    static final Set<String> CALLOUTS = Set.of(
            "limitless/purple", "ten_shadows/mahoraga",
            "shrine/fire_arrow", "shrine/world_slash",
            "copy/pure_love",
            "rika/pure_love",
            "disaster_flames/maximum_meteor", "curse_manipulation/uzumaki");

    private static void fire(LivingEntity caster, SorcererData d, CursedTechnique t,
                             Move m, float charge, int ticks, @Nullable LivingEntity target, boolean anim) {
        CopyTechnique.onFired(caster, d, t, m);
        // A channel counts toward grade challenges only on its first fire.
        if (caster instanceof Player && !(m.kind() == Move.Kind.CHANNEL && ticks > 0))
            GradeChallenges.onMove(d, m);
        heatUp(caster, d, t, m);
        Blood.cast(caster, m.id());
        EnvBuffs.onCast(caster, t, m, ticks);
        if (anim && m.anim() != null) {
            // A tap with a hold animation is played as a sustained hold for
            // players, lasting past its release delay.
            if (m.kind() == Move.Kind.TAP
                    && (HOLD_ANIMS.contains(m.anim())
                        || HOLD_ANIMS.contains(TechAnims.firstPerson(m.anim())))
                    && caster instanceof ServerPlayer sp) {
                Anim.playFor(sp, m.anim(), Math.max(0, m.releaseDelay()) + 24);
            } else {
                anim(caster, m.anim());
            }
        }
        if (caster instanceof ServerPlayer sp && CALLOUTS.contains(MoveRef.of(t, m).key())) {
            Speech.callout(sp, m.name() + "!");
        }
        // A short cosmetic release burst. Strength scales with how charged it was.
        float burst = m.kind() == Move.Kind.CHARGE ? 0.6f + 0.9f * charge
                : m.kind() == Move.Kind.TAP || (m.kind() == Move.Kind.CHANNEL && ticks == 0) ? 0.5f
                : 0f;
        // A negative release delay means no burst at all.
        if (burst > 0f && m.releaseDelay() == 0) {
            Fx.release(caster, Aim.hand(caster, true), caster.getLookAngle(), m.color(t), burst);
        } else if (burst > 0f && m.releaseDelay() > 0) {
            // A delayed release bursts once the delay has passed, if the caster still lives.
            Scheduler.later(m.releaseDelay(), () -> {
                // The scheduled burst checks the caster again, because the caster may have died
                // before the delay ran out.
                if (caster.isAlive())
                    Fx.release(caster, Aim.hand(caster, true), caster.getLookAngle(), m.color(t), burst);
            });
        }
        // Only cursed-energy techniques reach the domain's sure-hit.
        if (!t.paysHunger()) {
            DomainSureHit.onFire(caster, d, t, m, charge);
        }
        DomainManager.onTechnique(caster, t, m, charge);
        if (m.onCast() != null) {
            run(m.onCast(), new MoveContext(caster, d, t, m, charge, ticks, target));
        }
        // Each counted cast adds mastery; every third also gives a point of XP.
        if (caster instanceof ServerPlayer sp1 && (m.cost() > 0f
                || !t.paysHunger())) {
            d.setMastery(d.mastery() + 1);
            if (d.mastery() % 3 == 0) {
                SorcererManager.addXp(sp1, 1f);
            }
        }
    }

    /**
     * Run a move's action with the cast origin set to the caster's middle.
     * A failing action is logged rather than thrown.
     */
    private static void run(Move.Action action, MoveContext ctx) {
        try {
            LivingEntity c = ctx.caster();
            Vec3 origin = c.position().add(0, c.getBbHeight() * 0.5, 0);
            CastOrigin.run(
                    new CastOrigin.At(ctx.level(), origin),
                    () -> action.run(ctx));
        } catch (Exception e) {
            JJK.LOGGER.error("Move {} failed", ctx.move().id(), e);
        }
    }

    // ------------------------------------------------------- sustained specials

    /**
     * A special the caster keeps open while paying for it each tick. At most
     * one per caster; it ends when {@code alive} turns false, or when the
     * caster can no longer pay, is stunned or burnt out.
     */
    public static final class Sustain {
        final String key;
        /** While this holds, the special continues. */
        final BooleanSupplier alive;
        final Runnable end;
        boolean ending;

        private Sustain(String key, BooleanSupplier alive, Runnable end) {
            this.key = key;
            this.alive = alive;
            this.end = end;
        }

        public String key() { return key; }
        public boolean ending() { return ending; }
    }

    private static final Map<LivingEntity, Sustain> SUSTAINS = new WeakHashMap<>();

    /** A special's upkeep per second, after progression's scaling. */
    public static float sustainPerSecond(SorcererData d, CursedTechnique t, Move m) {
        return m.sustain() * Progression.sustainMultiplier(d, t);
    }

    /**
     * What a caster needs to open a sustained special: the reserve
     * ({@link #SUSTAIN_RESERVE}) plus one second of upkeep.
     */
    public static float sustainStartCe(SorcererData d, CursedTechnique t, Move m) {
        return SUSTAIN_RESERVE + sustainPerSecond(d, t, m);
    }

    /**
     * Hold a special open until it ends. Opening one while another is open
     * ends the old one first.
     */
    public static Sustain sustain(LivingEntity caster, SorcererData d, MoveRef ref,
                                  BooleanSupplier alive, Runnable end) {
        Sustain s = new Sustain(ref.key(), alive, end);
        if (caster.level().isClientSide()) return s;
        Sustain old = SUSTAINS.get(caster);
        // The old special is asked to end, which runs its end callback, and is then removed at
        // once, so it never sits beside the new one.
        if (old != null) { requestEnd(old); endSustain(caster, old); }
        SUSTAINS.put(caster, s);
        d.setSustaining(s.key);
        syncNow(caster);
        return s;
    }

    /** Take the caster out of the special. Only acts if {@code s} is the caster's current sustain. */
    public static void endSustain(@Nullable LivingEntity caster, Sustain s) {
        if (caster == null) {
            // With no caster to look up, the sustain is removed from whichever caster holds it,
            // and no cooldown or sync follows.
            SUSTAINS.values().remove(s);
            return;
        }
        // The identity check keeps a late end callback from an older special from closing the one
        // that replaced it.
        if (caster.level().isClientSide() || SUSTAINS.get(caster) != s) return;
        SUSTAINS.remove(caster);

        SorcererData d = caster.getData(ModAttachments.SORCERER);
        d.setSustaining("");

        // The move's cooldown starts when the special ends.
        MoveRef ref = MoveRef.parse(s.key);
        Move m = ref == null ? null : ref.resolve();
        if (m != null && m.cooldown() > 0) cooldown(caster, d, s.key, m.cooldown());
        syncNow(caster);
    }

    /** The key of the special the caster is sustaining, or {@code null}. Server-side. */
    public static @Nullable String sustained(LivingEntity caster) {
        Sustain s = SUSTAINS.get(caster);
        return s == null ? null : s.key;
    }

    /** Ask the special to stop by running its end callback — at most once. */
    private static void requestEnd(Sustain s) {
        if (s.ending) return;
        s.ending = true;
        try {
            s.end.run();
        } catch (Exception e) {
            JJK.LOGGER.error("Ending {} failed", s.key, e);
        }
    }

    /** Pay a sustained special's upkeep for this tick, ending it when it can't go on. */
    private static void tickSustain(LivingEntity caster, SorcererData d) {
        Sustain s = SUSTAINS.get(caster);
        if (s == null) {
            if (!d.sustaining().isEmpty()) d.setSustaining("");
            return;
        }
        // The alive check comes before the ending flag, so a special already asked to stop is
        // removed here once alive turns false.
        if (!s.alive.getAsBoolean()) {
            endSustain(caster, s);
            return;
        }
        // Once it has been asked to end, the special pays no upkeep while it winds down.
        if (s.ending) return;
        MoveRef ref = MoveRef.parse(s.key);
        CursedTechnique t = ref == null ? null : ref.technique();
        Move m = ref == null ? null : ref.resolve();
        // Upkeep is given per second, so each game tick pays one twentieth. 40 per second comes to
        // 2 per tick.
        float per = t != null && m != null ? sustainPerSecond(d, t, m) / 20f : 0f;
        boolean paid;
        if (d.infiniteCe()) {
            paid = true;
        } else if (d.ce() - per + 0.001f < SUSTAIN_RESERVE) {
            paid = false;
        } else {
            // Mobs pay through ReverseCursedTechnique.spend rather than trySpend.
            paid = d.mob() ? ReverseCursedTechnique.spend(d, per) : d.trySpend(per);
        }
        if (!paid || d.stun() > 0 || d.burnout() > 0) {
            requestEnd(s);
        }
    }

    // ------------------------------------------------------------ ready pings

    /** Which moves each player was waiting on, so a ping marks the end of a cooldown. */
    private static final Map<LivingEntity, Set<String>> COOLING = new WeakHashMap<>();

    /**
     * Ping the player when a long cooldown (40 ticks or more) has run out.
     * At most one ping per tick.
     */
    private static void readyPings(ServerPlayer player, SorcererData d) {
        Set<String> cooling = COOLING.computeIfAbsent(player, k -> new HashSet<>());
        boolean pinged = false;
        for (CursedTechnique t : d.techniques()) {
            for (Move m : t.moves()) {
                // A short cooldown isn't worth a ping.
                if (m.cooldown() < 40) continue;
                String key = MoveRef.of(t, m).key();
                if (d.cooldown(key) > 0) {
                    cooling.add(key);
                } else if (cooling.remove(key) && !pinged && d.maxCooldown(key) >= 40) {
                    Sfx.playTo(player, Sfx.READY_PING, 0.7f);
                    pinged = true;
                }
            }
        }
    }

    // ------------------------------------------------------------------ anims

    /**
     * Play a cast animation on the caster: a player through {@link Anim}, a
     * {@link SorcererNpc} through its cast pose, a {@link CursedSpirit}
     * through its {@code action} controller.
     */
    private static void anim(LivingEntity caster, String animation) {
        if (caster instanceof ServerPlayer sp) {
            Anim.play(sp, animation);
        } else if (caster instanceof SorcererNpc npc) {
            // The "@duration" suffix is used only by player animations, so it is cut off before
            // NPC hold lookup.
            int at = animation.indexOf('@');      // strip any charge duration
            String base = at < 0 ? animation : animation.substring(0, at);
            npc.castAnim(base, HOLD_ANIMS.contains(base)
                    || NpcCastAnims.HOLD.contains(base));
        } else if (caster instanceof CursedSpirit cs) {
            cs.triggerAnim("action", "special");
        }
    }

    /**
     * Cast animations held as a sustained pose ({@link Anim#playFor}) instead
     * of a fading one-shot: the listed bases plus {@link TechAnims#HOLD}.
     */
    private static final Set<String> HOLD_ANIMS = Stream.concat(Stream.of(
            "hand_sign", "charge_hold", "channel_forward", "blue_charge",
            "red_charge", "purple_charge", "fuga_draw",
            "world_slash_charge", "domain_sign", "reroll",
            "slam_charge", "punch_charge", "summon_charge", "throw_charge",
            "spread_charge", "point_charge", "palm_charge", "blade_charge"
    ), TechAnims.HOLD.stream()).collect(Collectors.toUnmodifiableSet());

    /** Stop a caster's held channel/charge animation. */
    private static void stopAnim(LivingEntity caster) {
        if (caster instanceof ServerPlayer sp) {
            Anim.stop(sp);
        } else if (caster instanceof SorcererNpc npc) {
            npc.castAnim("", false);
        }
    }

    /** One short line of feedback in the caster's action bar (no-op for non-players). */
    private static void msg(LivingEntity caster, String text, int color) {
        if (caster instanceof ServerPlayer sp) {
            Fx.actionBar(sp, text, color);
        }
    }

    /** A charge that couldn't fire just dissipates at the hand. */
    private static void fizzle(LivingEntity caster, int color) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        Vec3 hand = Aim.hand(caster, true);
        Fx.smoke(level, hand, 0x8A8A8A, 2, 0.15);
        Fx.spawn(level, Fx.dust(color, 0.5f), hand, 4, 0.2, 0.03);
        Sfx.play(level, caster.position(), FLINCH, 0.5f, 1.2f);
    }

    /** Can't afford to cast it: say how much it needs. */
    private static void noEnergy(LivingEntity caster, float needed) {
        msg(caster, String.format("Not enough cursed energy (%d)", (int) Math.ceil(needed)), 0xB06060);
    }
}
