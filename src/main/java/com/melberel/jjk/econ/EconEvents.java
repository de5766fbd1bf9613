/*
 * Applies the economy's passive cursed effects on the server. Each player tick reads the Cursed
 * Energy Boost effect, stores a max-CE bonus through EconHooks.setBoost, adds extra CE and emits
 * particles. Players without the effect, unawakened players and heavenly players get the bonus
 * cleared instead. Incoming technique damage is scaled up by the attacker's Binding Vow and then
 * down by the target's Cursed Resistance, in that order.
 */
package com.melberel.jjk.econ;

import com.melberel.jjk.econ.effect.CursedEffects;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.util.Guard;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Cursed Energy Boost trickle and the passive cursed-effect damage modifiers.
 */
final class EconEvents {
    private EconEvents() {
    }

    /**
     * Both handlers pass their bodies to Guard.accept with a label naming the handler.
     */
    static void onPlayerTick(PlayerTickEvent.Post e) {
        Guard.accept("EconEvents.onPlayerTick", e, EconEvents::onPlayerTickBody);
    }

    private static void onPlayerTickBody(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer player) || !player.isAlive()) {
            return;
        }

        SorcererData d = SorcererManager.data(player);
        MobEffectInstance boost = player.getEffect(CursedEffects.CURSED_ENERGY_BOOST);
        // A bonus of 0 removes the stored key and marks the data changed only if the key was
        // present, so clearing it every tick costs nothing once it is gone.
        if (boost == null || !d.awakened() || d.heavenly()) {
            EconHooks.setBoost(d, 0.0f);
            return;
        }

        // Amplifier 0 gives level 1 and a 0.2 bonus; amplifier 2 or higher caps at level 3 and a
        // 0.6 bonus.
        int level = Math.min(3, boost.getAmplifier() + 1);
        EconHooks.setBoost(d, 0.2f * level);

        // ambient trickle on top of natural regen
        float max = d.maxCe();
        // Adds half the natural regen rate per level, clamped to the max, so level 2 adds exactly
        // one regen step; it is skipped when the player has infinite CE or is already full.
        if (d.ce() < max && !d.infiniteCe()) {
            d.setCe(Math.min(max, d.ce() + Progression.ceRegen(d) * 0.5f * level));
        }

        // Runs every tenth tick and emits one dust particle per level.
        if (player.tickCount % 10 == 0 && player.level() instanceof ServerLevel sl) {
            sl.sendParticles(new DustParticleOptions(0x6A2BD9, 0.7f),
                    player.getX(), player.getY() + 0.2, player.getZ(),
                    level, 0.3, 0.05, 0.3, 0.01);
        }
    }

    /** Damage types dealt by cursed techniques. */
    static boolean isTechniqueDamage(DamageSource s) {
        return s.is(ModDamage.TECHNIQUE) || s.is(ModDamage.BLACK_FLASH) || s.is(ModDamage.DOMAIN)
                || s.is(ModDamage.SOUL) || s.is(ModDamage.WORLD_SLASH);
    }

    static void onIncomingDamage(LivingIncomingDamageEvent e) {
        Guard.accept("EconEvents.onIncomingDamage", e, EconEvents::onIncomingDamageBody);
    }

    private static void onIncomingDamageBody(LivingIncomingDamageEvent e) {
        // Only technique damage is scaled by the attacker's vow and the target's resistance.
        DamageSource src = e.getSource();
        if (!isTechniqueDamage(src)) {
            return;
        }
        float amount = e.getAmount();
        // The vow bonus needs a living source entity, while resistance applies whatever the source
        // is.
        if (src.getEntity() instanceof LivingEntity attacker) {
            // Binding Vow: +15% technique damage per level.
            MobEffectInstance vow = attacker.getEffect(CursedEffects.BINDING_VOW);
            if (vow != null) {
                amount *= 1.0f + 0.15f * (vow.getAmplifier() + 1);
            }
        }
        MobEffectInstance res = e.getEntity().getEffect(CursedEffects.CURSED_RESISTANCE);
        if (res != null) {
            // Resistance cuts 20% per level, capped at 60%: 10 damage with vow amplifier 1 and
            // resistance amplifier 0 becomes 10 × 1.3 × 0.8 = 10.4.
            amount *= 1.0f - Math.min(0.6f, 0.2f * (res.getAmplifier() + 1));
        }
        if (amount != e.getAmount()) {
            e.setAmount(amount);
        }
    }

}
