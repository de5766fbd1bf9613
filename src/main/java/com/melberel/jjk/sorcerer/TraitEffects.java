/*
 * Applies trait effects on the server through NeoForge event listeners. A per-player tick handler
 * runs every fifth tick and checks health-based triggers and effect removal. Death and
 * incoming-damage listeners at HIGH priority can cancel a fatal blow, heal a killer, or void a
 * melee hit. Cooldowns are stored as the game time at which a trait may fire again, in static maps
 * keyed by player UUID. Anger's end time is also written into the sorcerer's extra data so that
 * enraged can answer later.
 */
package com.melberel.jjk.sorcerer;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.util.Aim;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** The trait roll's gameplay hooks:
 *  - every 5 ticks, Anger and Second Wind check the player's health, and Iron Stomach strips hunger and nausea;
 *  - Indomitable, Bloodthirst and Lightning Reflexes are event hooks here. */
@EventBusSubscriber(modid = "jjk")
public final class TraitEffects {
    private TraitEffects() {
    }

    /**
     * Key under which the Anger end time is written into the sorcerer's extra data; enraged reads
     * it back.
     */
    public static final String ANGER_UNTIL = "b7_anger_until";
    public static final float ANGER_AT = 0.30f;
    public static final float WIND_AT = 0.25f;
    /**
     * Durations are in ticks at 20 per second: 200 ticks is 10 s of Anger, and ANGER_REST is 1200
     * ticks, or one minute.
     */
    public static final int ANGER_TICKS = 10 * 20;
    public static final int ANGER_REST = 60 * 20;
    public static final int WIND_TICKS = 5 * 20;
    public static final int WIND_REST = 120 * 20;
    /**
     * 12000 ticks, or 10 minutes between saves.
     */
    public static final int INDOMITABLE_REST = 10 * 60 * 20;
    public static final float REFLEX_CHANCE = 1f / 7f;
    /**
     * 4 health points, or 2 hearts.
     */
    public static final float BLOODTHIRST_HEAL = 4f;

    /**
     * Each map holds the game time from which a trait may trigger again. A missing entry reads as
     * 0, so the trait is ready. These maps are held only in memory.
     */
    private static final Map<UUID, Long> ANGER_READY = new HashMap<>();
    private static final Map<UUID, Long> WIND_READY = new HashMap<>();
    private static final Map<UUID, Long> INDOMITABLE_READY = new HashMap<>();

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post e) {
        // Every fifth tick keeps checks cheap; as a result, triggers can fire up to 4 ticks after
        // health crosses a threshold.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 5 != 0 || !p.isAlive() || p.isSpectator()) {
            return;
        }
        SorcererData d = SorcererManager.data(p);
        if (d.traits().isEmpty()) {
            return;
        }
        ServerLevel level = p.level();
        long now = level.getGameTime();
        // The floor of 1 on max health guards the division. For example, 5/20 gives 0.25, which is
        // low enough for both Second Wind (≤0.25) and Anger (≤0.30).
        float hp = p.getHealth() / Math.max(1f, p.getMaxHealth());

        // ── Anger: blinded by rage below 30% health ──
        if (d.has(Trait.ANGER) && hp <= ANGER_AT && now >= ANGER_READY.getOrDefault(p.getUUID(), 0L)) {
            // The cooldown is set before effects are applied, so the next 5-tick check cannot fire
            // again while health stays low.
            ANGER_READY.put(p.getUUID(), now + ANGER_REST);
            p.addEffect(new MobEffectInstance(MobEffects.SPEED, ANGER_TICKS, 0, false, false, true));
            p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, ANGER_TICKS, 0, false, false, true));
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, ANGER_TICKS, 0, false, false, true));
            // Storing the end time, marking the data changed and syncing lets enraged see the rage
            // window.
            d.extra().putLong(ANGER_UNTIL, now + ANGER_TICKS);
            d.markExtraChanged();
            SorcererManager.sync(p);
            Fx.sound(level, p.position(), SoundEvents.WARDEN_HEARTBEAT, 1.2f, 0.7f);
            Fx.spawn(level, ParticleTypes.ANGRY_VILLAGER, p.position().add(0, p.getBbHeight() + 0.2, 0), 3, 0.3, 0.02);
        }

        // ── Second Wind: a burst of regeneration under a quarter health ──
        if (d.has(Trait.SECOND_WIND) && hp <= WIND_AT && now >= WIND_READY.getOrDefault(p.getUUID(), 0L)) {
            WIND_READY.put(p.getUUID(), now + WIND_REST);
            // Amplifier 1 is Regeneration II, for 100 ticks.
            p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, WIND_TICKS, 1, false, false, true));
            Fx.sound(level, p.position(), SoundEvents.PLAYER_BREATH, 1.0f, 0.9f);
        }

        // ── Iron Stomach: bad food wears off immediately ──
        if (d.has(Trait.IRON_STOMACH)) {
            // Checked every fifth tick, so these effects last at most a few ticks.
            if (p.hasEffect(MobEffects.HUNGER)) {
                p.removeEffect(MobEffects.HUNGER);
            }
            if (p.hasEffect(MobEffects.NAUSEA)) {
                p.removeEffect(MobEffects.NAUSEA);
            }
        }
    }

    /** Whether Anger is currently active on this sorcerer. */
    public static boolean enraged(SorcererData d, long now) {
        // True only while the stored end time is still in the future; with no stored time it
        // defaults to 0 and reads false.
        return d.has(Trait.ANGER) && d.extra().getLongOr(ANGER_UNTIL, 0L) > now;
    }

    /** A killing blow leaves the indomitable sorcerer standing on half a heart (once per INDOMITABLE_REST ticks);
     *  otherwise a Bloodthirst killer is healed. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent e) {
        LivingEntity dead = e.getEntity();
        // Skips deaths already cancelled by an earlier listener, and any client-side level.
        if (e.isCanceled() || !(dead.level() instanceof ServerLevel level)) {
            return;
        }
        if (dead instanceof ServerPlayer p && SorcererManager.data(p).has(Trait.INDOMITABLE)
                && level.getGameTime() >= INDOMITABLE_READY.getOrDefault(p.getUUID(), 0L)
                && !e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Starts the 10-minute cooldown. Damage tagged as bypassing invulnerability never
            // triggers the save.
            INDOMITABLE_READY.put(p.getUUID(), level.getGameTime() + INDOMITABLE_REST);
            // Cancelling the death keeps the player alive; the health is then set to 1, which is
            // half a heart.
            e.setCanceled(true);
            p.setHealth(1f);
            // Amplifier 2 is Resistance III for 40 ticks (2 s), which softens follow-up hits.
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 2, false, false, true));
            Fx.sound(level, p.position(), SoundEvents.ANVIL_LAND, 0.6f, 0.6f);
            Fx.spawn(level, ParticleTypes.CRIT, p.position().add(0, 1, 0), 16, 0.4, 0.2);
            // A saved player did not die, so Bloodthirst is not checked for this event.
            return;
        }
        // ── Bloodthirst: the killer feeds on who they slew ──
        if (e.getSource().getEntity() instanceof ServerPlayer killer && killer != dead && killer.isAlive()
                && SorcererManager.data(killer).has(Trait.BLOODTHIRST)) {
            // The killer must be a living player other than the victim, so self-kills give no
            // heal.
            killer.heal(BLOODTHIRST_HEAL);
        }
    }

    /** Lightning Reflexes: some melee blows from living attackers simply miss. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent e) {
        // Only damage to server players is considered.
        if (!(e.getEntity() instanceof ServerPlayer p) || e.isCanceled()) {
            return;
        }
        // All three must hold: the victim has the trait, Aim.isMelee accepts the source, and the
        // source's entity is a LivingEntity.
        if (!SorcererManager.data(p).has(Trait.LIGHTNING_REFLEXES)
                || !Aim.isMelee(e.getSource()) || !(e.getSource().getEntity() instanceof LivingEntity)) {
            return;
        }
        // Drawn from the player's own random source: a 1-in-7 chance that cancels the whole hit.
        if (p.getRandom().nextFloat() < REFLEX_CHANCE) {
            e.setCanceled(true);
            Fx.sound(p.level(), p.position(), SoundEvents.PLAYER_ATTACK_WEAK, 0.6f, 1.6f);
        }
    }
}
