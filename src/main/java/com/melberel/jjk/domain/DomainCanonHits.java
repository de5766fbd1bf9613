package com.melberel.jjk.domain;

import com.melberel.jjk.Config;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Per-domain sure-hit effects, dispatched by the active domain's id in {@link #tick}.
 */
final class DomainCanonHits {

    /** Run the active domain's sure-hit at its own rhythm, if sure-hits are enabled in the config and
     *  anyone is inside. Domains without a {@code case} do nothing here. */
    static void tick(DomainManager.Domain d, LivingEntity owner, List<LivingEntity> inside) {
        // The early return on an empty list also skips the config lookup.
        if (inside.isEmpty() || !Config.orDefault(Config.DOMAIN_SURE_HITS, true)) return;
        switch (d.active.id) {
            case "iron_mountain" -> {
                if (!d.every(40)) return;
                for (LivingEntity v : targets(owner, inside)) heat(d, owner, v);
            }
            case "self_embodiment_of_perfection" -> {
                if (!d.every(40)) return;
                for (LivingEntity v : targets(owner, inside)) soul(d, owner, v);
            }
            case "true_love" -> {
                // This pulse has no damage; it passes the full inside list, and extinguish filters
                // targets itself.
                if (d.every(80)) extinguish(d, owner, inside);
            }
            case "flower_garden" -> {
                if (!d.every(40)) return;
                for (LivingEntity v : targets(owner, inside)) flowers(d, owner, v);
            }
            // This case has no shared gate, because each victim is timed by its own stride inside
            // fish.
            case "endless_shore" -> fish(d, owner, inside);
            default -> {}
        }
    }

    /** Living, non-allied entities inside other than the owner, skipping creative and spectator
     *  players; at most 24. */
    private static List<LivingEntity> targets(LivingEntity owner, List<LivingEntity> inside) {
        return inside.stream()
                .filter(v -> v != owner && v.isAlive() && !Aim.isAlly(v, owner))
                .filter(v -> !(v instanceof ServerPlayer sp) || (!sp.isCreative() && !sp.isSpectator()))
                .limit(24)
                .toList();
    }

    private static void hit(DomainManager.Domain d, LivingEntity owner, LivingEntity v,
                            net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> type,
                            float amount) {
        // Invulnerability frames are cleared first so a pulse landing soon after other damage is
        // not swallowed.
        Hits.noFrames(v);
        // Every sure-hit is scaled by the active domain's damage bonus, and the owner is both the
        // direct and the causing entity.
        Aim.hurt(v, ModDamage.source(d.level, type, owner, owner), amount * d.active.damageBonus);
    }

    /** Sets the victim on fire for three seconds and deals damage scaling with its max health. */
    private static void heat(DomainManager.Domain d, LivingEntity owner, LivingEntity v) {
        v.igniteForSeconds(3f);
        // Example: a 20-health victim takes 2 + 0.4 = 2.4 before the bonus.
        hit(d, owner, v, ModDamage.DOMAIN, 2f + 0.02f * v.getMaxHealth());
        net.minecraft.world.phys.Vec3 at = v.position().add(0, v.getBbHeight() * 0.5, 0);
        Fx.embers(d.level, at, 0xFF7A1A, 14, v.getBbWidth());
        Fx.smoke(d.level, at.add(0, v.getBbHeight() * 0.4, 0), 0x3A2A22, 4, 0.4);
        Fx.sound(d.level, at, SoundEvents.FIRE_EXTINGUISH, 0.8f, 0.6f);
    }

    /** Bites each victim on its own stride of 30, 40 or 50 ticks (picked and offset by its entity id)
     *  for damage scaling with its max health. */
    private static void fish(DomainManager.Domain d, LivingEntity owner, java.util.List<LivingEntity> inside) {
        net.minecraft.util.RandomSource r = d.random();
        for (LivingEntity v : targets(owner, inside)) {
            // floorMod keeps the stride at 30, 40 or 50 even for a negative id, where % could go
            // negative.
            int stride = 30 + java.lang.Math.floorMod(v.getId(), 3) * 10;
            // The id-based offset spreads bites out so victims sharing a stride are not all hit on
            // the same tick. Example: id 5 gives stride 30 + (5 mod 3) * 10 = 50, and it is bitten
            // when (age + 35) is a multiple of 50.
            if (((d.age + v.getId() * 7) % stride) != 0) continue;
            hit(d, owner, v, ModDamage.DOMAIN, 2.5f + 0.025f * v.getMaxHealth());
            // the domain's own sure-hit visual if it has one, otherwise a plain blood burst
            if (d.active.sureHitVisual != null) d.active.sureHitVisual.show(d, owner, v, "death_swarm_bite");
            else Fx.burst(d.level, Fx.blood(1.2f), v.position().add(0, v.getBbHeight() * 0.5, 0), 6, 0.2f);
            Fx.burst(d.level, Fx.blood(1.1f),
                    v.position().add(0, v.getBbHeight() * (0.3 + 0.5 * r.nextDouble()), 0), 5, 0.15f);
        }
    }

    /** Soul damage scaling with max health (four percent per pulse) plus slowness; players also get
     *  nausea. */
    private static void soul(DomainManager.Domain d, LivingEntity owner, LivingEntity v) {
        // Example: a 20-health victim takes 2 + 0.8 = 2.8 before the bonus.
        hit(d, owner, v, ModDamage.SOUL, 2f + 0.04f * v.getMaxHealth());
        v.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1, false, true), owner);
        if (v instanceof ServerPlayer) v.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 80, 0, false, false), owner);
        net.minecraft.world.phys.Vec3 at = v.position().add(0, v.getBbHeight() * 0.55, 0);
        Fx.ring(d.level, Fx.dust(0x8FA6BA, 1.2f), at, Fx.UP, 0.4 + v.getBbWidth() * 0.5, 16, 0.03f);
        Fx.spawn(d.level, Fx.dust(0x5E6E7E, 0.9f), at, 10, v.getBbWidth() * 0.4, 0.02);
        Fx.sound(d.level, at, SoundEvents.SLIME_SQUISH, 1f, 0.5f);
    }

    /** A beam of light on every victim; sorcerers among them have all their techniques and toggles
     *  stopped and their burnout raised to at least 40. */
    private static void extinguish(DomainManager.Domain d, LivingEntity owner, java.util.List<LivingEntity> inside) {
        for (LivingEntity v : targets(owner, inside)) {
            net.minecraft.world.phys.Vec3 at = v.position().add(0, v.getBbHeight() * 0.5, 0);
            Fx.beam(d.level, at.add(0, 9, 0), at, 0xFFF4FA, 0.5f, 6);
            Fx.flash(d.level, at, 0xFFFFFF, 1.2f + v.getBbWidth(), 5);
            Fx.sound(d.level, at, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, 1.4f);
            var sd = v.getExistingDataOrNull(com.melberel.jjk.registry.ModAttachments.SORCERER);
            // Entities without sorcerer data only get the visuals.
            if (sd == null) continue;
            com.melberel.jjk.technique.Casting.stopAll(v, sd);
            com.melberel.jjk.technique.Casting.clearToggles(v, sd);
            // max only raises burnout, so a victim already above 40 keeps its higher value.
            sd.setBurnout(java.lang.Math.max(sd.burnout(), 40));
            // Players are synced so their client sees the stopped techniques and new burnout.
            if (v instanceof ServerPlayer sp) SorcererManager.sync(sp);
        }
    }

    /** Weakness and slowness, and drains 8% of max CE from victims without infinite CE. */
    private static void flowers(DomainManager.Domain d, LivingEntity owner, LivingEntity v) {
        v.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 1, false, true), owner);
        v.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0, false, true), owner);
        var sd = v.getExistingDataOrNull(com.melberel.jjk.registry.ModAttachments.SORCERER);
        if (sd != null && !sd.infiniteCe()) {
            // Example: with max CE 200 each pulse drains 16, floored at 0 so CE never goes
            // negative.
            sd.setCe(java.lang.Math.max(0f, sd.ce() - sd.maxCe() * 0.08f));
            if (v instanceof ServerPlayer sp) SorcererManager.sync(sp);
        }
        net.minecraft.world.phys.Vec3 at = v.position().add(0, 0.2, 0);
        Fx.ring(d.level, Fx.dust(0xF2A7D0, 1.1f), at, Fx.UP, 0.6 + v.getBbWidth() * 0.5, 14, 0.02f);
        Fx.spawn(d.level, Fx.dust(0x7BD389, 0.9f), at.add(0, v.getBbHeight() * 0.5, 0), 6, 0.3, 0.02);
    }

    private DomainCanonHits() {}
}
