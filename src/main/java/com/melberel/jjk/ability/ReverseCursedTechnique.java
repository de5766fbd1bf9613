package com.melberel.jjk.ability;

import com.google.common.base.Suppliers;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.tenshadows.TenShadowsTechnique;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Reverse Cursed Technique</b> - a toggle move that heals its user while it is on.
 *
 * <p>While active it spends {@link #PULSE_COST} cursed energy every 4 ticks to heal the user, and
 * periodically clears a harmful effect.  It switches itself off once the user no longer needs healing
 * or cannot pay the cost.</p>
 */
public final class ReverseCursedTechnique {

    /** Tint of positive-energy healing motes. */
    public static final int COLOR = 0xF4F7FF;

    /** CE paid every 4 ticks to keep RCT running. */
    public static final float PULSE_COST = 18F;

    /**
     * Non-player users don't pursue full HP: they stop once healed to this fraction of max health.
     * Players run to full HP and also clear harmful effects (see {@link #needsHealing}).
     */
    private static final float MOB_STOP_AT = 0.75F;

    // Pre-built FX, memoized so they are only built once.
    private static final Supplier<FxOptions> HEAL_MOTE =
            Suppliers.memoize(() -> Fx.particle(FxKind.MOTE)
                    .color(0xFFFFFF).to(COLOR).size(0.07F, 0.0F).life(26)
                    .gravity(-0.04F).drag(0.94F).glowing().hold().build());
    /**
     * Memoized so the particle options are built only on first use rather than on every tick.
     */
    private static final Supplier<FxOptions> HEAL_RING =
            Suppliers.memoize(() -> Fx.particle(FxKind.RING)
                    .color(0xFFFFFF).to(COLOR).size(0.3F, 1.6F).life(24)
                    .flat(new Vec3(0, 1, 0)).easeOut().build());

    /** Toggle-on cue: beacon hum, amethyst step, then a slightly delayed soul escape. */
    public static final Sfx.Cue RCT_ON = Sfx.cue("rct_on",
            Sfx.layer(SoundEvents.BEACON_AMBIENT, 0.7F, 0.6F),
            Sfx.layer(SoundEvents.AMETHYST_BLOCK_STEP, 0.55F, 1.2F),
            Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.5F, 1.3F, 2));
    /** Toggle-off cue: beacon deactivation and a soft amethyst step. */
    public static final Sfx.Cue RCT_OFF = Sfx.cue("rct_off",
            Sfx.layer(SoundEvents.BEACON_DEACTIVATE, 0.3F, 1.4F),
            Sfx.layer(SoundEvents.AMETHYST_BLOCK_STEP, 0.3F, 0.9F));

    public static Move buildMove() {
        // Cost and upkeep are zero because the real drain is PULSE_COST per pulse in whileActive,
        // which also switches the move off when it can no longer be paid.
        return Move.toggle("rct", "Reverse Cursed Technique")
                .desc("Multiply negative cursed energy by itself to make positive energy, which heals"
                        + " - drains cursed energy while on")
                .unlock(Grade.GRADE_2)
                .cost(0F).upkeep(0F).cooldown(10).releaseDelay(-1)
                .color(COLOR)
                .onToggle(ReverseCursedTechnique::onToggle)
                .whileActive(ReverseCursedTechnique::whileActive)
                .reverseCursed()
                .build();
    }

    /**
     * Whether {@code user} would benefit from RCT.  Never while Mahoraga holds the user.  A player
     * needs healing while below full HP or while any harmful effect is active; other users only while
     * below {@link #MOB_STOP_AT} of max health.
     */
    public static boolean needsHealing(LivingEntity user) {
        if (TenShadowsTechnique.mahoragaHolds(user)) return false;
        if (user instanceof Player) {
            // Harmful effects count even at full HP, so a player keeps draining CE until the
            // effect is cleared by the age % 40 step.
            return user.getHealth() < user.getMaxHealth() || hasHarmfulEffect(user);
        }
        // Example: a mob with 40 max health stops healing at 30 HP, even though it has not reached
        // full health.
        return user.getHealth() < user.getMaxHealth() * MOB_STOP_AT;
    }

    private static void onToggle(MoveContext ctx, boolean on) {
        LivingEntity user = ctx.caster();
        SorcererData d = ctx.data();
        // The flag is set before the server-side check so it follows the toggle on both logical
        // sides; only the effects are server-only.
        d.setRctActive(on);
        if (!(user.level() instanceof ServerLevel level)) return;
        if (on) {
            if (user instanceof ServerPlayer sp) Anim.play(sp, "rct");
            Sfx.play(level, user.position(), RCT_ON, 1F);
            Fx.glow(level, user.position().add(0, 1.0, 0), COLOR, 1.2F, 14);
            Fx.shockwave(level, user.position().add(0, 0.08, 0), Fx.UP, COLOR, 2.2, 16);
        } else {
            if (user instanceof ServerPlayer sp) Anim.stop(sp);
            Sfx.play(level, user.position(), RCT_OFF, 0.8F);
        }
    }

    /**
     * RCT's draw.  Non-mob users go through {@link SorcererData#trySpend}; a
     * {@link SorcererData#mob() mob} has the cost deducted directly from {@link SorcererData#ce()}, and
     * nothing is drawn when it can't afford the full cost.
     */
    public static boolean spend(SorcererData d, float pulseCost) {
        if (!d.mob()) return d.trySpend(pulseCost);
        // The 1e-3 slack counts a float balance a hair under the cost as enough; 17.9995 CE can
        // still pay an 18 CE pulse.
        if (d.ce() + 1e-3F < pulseCost) return false; // can't afford the full cost - draw nothing
        d.setCe(d.ce() - pulseCost);
        return true;
    }

    private static void whileActive(MoveContext ctx) {
        LivingEntity user = ctx.caster();
        SorcererData d = ctx.data();
        // Flag cleared, Heavenly Restriction, RCT not unlocked, or held by Mahoraga -> off.
        if (!d.rctActive() || d.heavenly() || !d.rctUnlocked() || TenShadowsTechnique.mahoragaHolds(user)) { stop(ctx); return; }

        // Every cadence below is keyed to this one counter, so pulses, effect clearing and FX stay
        // in phase.
        int age = d.age;
        // Healing pulses fire every fourth tick; the FX below run on their own cadences.
        if (age % 4 == 0) {
            // Topped up -> switch off.  For a player, "topped up" also means no harmful effect is active.
            boolean done = user instanceof Player ? (user.getHealth() >= user.getMaxHealth() && !hasHarmfulEffect(user))
                    : user.getHealth() >= user.getMaxHealth() * MOB_STOP_AT;
            // The full-health check comes before spend so no CE is drawn on a pulse that would
            // heal nothing.
            if (done) { stop(ctx); return; }
            // Stopping without healing means a pulse never heals unless its full cost was paid.
            if (!spend(d, PULSE_COST)) { stop(ctx); return; }          // out of CE -> switch off, no free heal
            // A reverse prodigy heals twice as much for the same cost.
            user.heal(d.has(Trait.REVERSE_PRODIGY) ? 2F : 1F);
            // Every 10th pulse, clear the first harmful effect found.
            if (age % 40 == 0) {
                // Iterates over a copy because removeEffect changes the live active-effects
                // collection, and changing it while looping over it directly could throw
                // ConcurrentModificationException.
                for (MobEffectInstance eff : user.getActiveEffects().stream().toList()) {
                    Holder<MobEffect> h = eff.getEffect();
                    if (h.value().getCategory() == MobEffectCategory.HARMFUL) {
                        user.removeEffect(h);
                        break;
                    }
                }
            }
        }

        // Visuals and sound while RCT runs: motes, a soft glow, a periodic ring and a pulse sound.
        ServerLevel level = ctx.level();
        // Mote cadences of 2, 3 and 6 ticks overlap on shared multiples, so some ticks spawn
        // several bursts.
        if (age % 2 == 0) {
            Fx.spawn(level, HEAL_MOTE.get(), user.position().add(0, 0.9, 0), 2, 0.35, 0.02);
        }
        if (age % 3 == 0) {
            Vec3 look = user.getLookAngle();
            Fx.spawn(level, HEAL_MOTE.get(), user.position().add(look.x * 0.75,
                    user.getBbHeight() * 0.55, look.z * 0.75), 1, 0.2, 0.01);
        }
        if (age % 6 == 0) {
            Fx.glow(level, user.position().add(0, 1.0, 0), 0xFFFFFF, 0.9F, 12);
        }
        if (age % 20 == 0) {
            Fx.ring(level, HEAL_RING.get(), user.position().add(0, 0.06, 0), Fx.UP, 0.0, 1, 0F);
        }
        // 40 is a multiple of 4, so this sound lands on the same ticks as the harmful-effect
        // clearing pulse.
        if (age % 40 == 0) Sfx.play(level, user.position(), Sfx.HEAL_PULSE, 0.8F);
    }

    /** Turn the toggle off via {@link Casting#setToggle}. */
    private static void stop(MoveContext ctx) {
        // Switching the toggle off this way is expected to run onToggle with false, which clears
        // rctActive and plays the off cue.
        Casting.setToggle(ctx.caster(), ctx.data(), ctx.technique(), ctx.move(), false, null);
    }

    /** The held techniques, with the vessel-set technique (if any) appended last. */
    private static List<CursedTechnique> withVessel(SorcererData data) {
        List<CursedTechnique> list = data.techniques();
        CursedTechnique vessel = data.vesselSet();
        if (vessel != null) list.add(vessel);
        return list;
    }

    /** The first held technique's RCT move as a ref. Null when absent. */
    @Nullable
    public static MoveRef ref(SorcererData data) {
        // Held techniques are checked before the vessel-set one because it is appended last, so
        // the first RCT move found wins.
        for (CursedTechnique t : withVessel(data)) {
            Move m = t.rctMove();
            if (m != null) return MoveRef.of(t, m);
        }
        return null;
    }

    /** Whether any held technique's RCT move is currently toggled on. */
    public static boolean on(SorcererData data) {
        for (CursedTechnique t : withVessel(data)) {
            Move m = t.rctMove();
            // True as soon as any one technique's RCT toggle is on, not only the one ref returns.
            if (m != null && data.toggled(MoveRef.of(t, m).key())) return true;
        }
        return false;
    }

    /** Toggle on/off through the shared cast machinery. No-op without the move. */
    public static void toggle(LivingEntity user, SorcererData d) {
        MoveRef ref = ref(d);
        // Goes through Casting.press so cooldown and toggle state are handled the same way as for
        // any other move.
        if (ref != null) Casting.press(user, d, ref, null);
    }

    /** Server-player overload. */
    @Deprecated
    public static void toggle(ServerPlayer player, SorcererData d) { toggle((LivingEntity) player, d); }

    /** Clears the active flag when no RCT move is toggled on any more. */
    public static void tick(ServerPlayer player, SorcererData d) {
        // Keeps the flag in step when the toggle was switched off somewhere other than onToggle,
        // so rctActive never outlives every toggled RCT move.
        if (d.rctActive() && !on(d)) d.setRctActive(false);
    }

    /** Whether {@code user} has any currently-active harmful effect. */
    private static boolean hasHarmfulEffect(LivingEntity user) {
        for (MobEffectInstance eff : user.getActiveEffects()) {
            if (eff.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) return true;
        }
        return false;
    }

    /** Kept as a no-op. */
    @Deprecated
    public static void onDamaged(ServerPlayer player, SorcererData d) {}

    /**
     * Static-only holder; it is never instantiated.
     */
    private ReverseCursedTechnique() {}
}
