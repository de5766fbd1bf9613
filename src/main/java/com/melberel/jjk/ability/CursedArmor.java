package com.melberel.jjk.ability;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.SorcererData;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cursed armor enchantments: cursed-energy healing, slowing of incoming projectiles, concealment
 * from curses, faster regeneration and resistance to domains.
 */
public final class CursedArmor {

    private CursedArmor() {}

    /** Reverse Flow: slowly heal missing health with cursed energy. */
    public static final ResourceKey<Enchantment> REVERSE_FLOW = CursedWeapons.key("reverse_flow");
    /** Infinity Weave: projectiles heading for you are slowed once. */
    public static final ResourceKey<Enchantment> INFINITY_WEAVE = CursedWeapons.key("infinity_weave");
    /** Veil Lining: curses notice you only at shorter range, unless you hurt them. */
    public static final ResourceKey<Enchantment> VEIL_LINING = CursedWeapons.key("veil_lining");
    /** Cursed Flow: faster regeneration. */
    public static final ResourceKey<Enchantment> CURSED_FLOW = CursedWeapons.key("cursed_flow");
    /** Domain Resistance: domains press softer against the wearer. */
    public static final ResourceKey<Enchantment> DOMAIN_RESISTANCE = CursedWeapons.key("domain_resistance");
    /** Persistent-data flag marking a projectile that has already been slowed. */
    private static final String WOVEN = "jjk_woven";

    public static int level(LivingEntity e, ResourceKey<Enchantment> key) {
        // A missing registry entry counts as level 0 rather than failing.
        Holder<Enchantment> holder = e.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(key).orElse(null);
        return holder == null ? 0 : EnchantmentHelper.getEnchantmentLevel(holder, e);
    }

    /** Regen multiplier. */
    public static float regenMultiplier(ServerPlayer player) {
        return 1f + 0.12f * level(player, CURSED_FLOW);
    }

    /** Domain pressure multiplier against this victim. */
    public static float domainMultiplier(LivingEntity victim) {
        // Capped at level 3, giving a 0.7 multiplier at most. Higher levels add nothing more.
        return 1f - 0.10f * Math.min(3, level(victim, DOMAIN_RESISTANCE));
    }

    /** True when the curse wasn't last hurt by the target and the target is beyond its reduced sight range. */
    public static boolean hiddenFrom(LivingEntity target, CursedSpirit curse) {
        int lvl = level(target, VEIL_LINING);
        if (lvl <= 0 || curse.getLastHurtByMob() == target) return false;
        // Sight range is 8.5 blocks at level 1 and 5 blocks at level 2 or more, compared in
        // squared distance.
        double sees = 12 - 3.5 * Math.min(2, lvl);
        return curse.distanceToSqr(target) > sees * sees;
    }

    /** Reverse Flow healing and Infinity Weave projectile slowing. */
    public static void tick(ServerPlayer player, SorcererData d) {
        ServerLevel level = player.level();
        int flow = level(player, REVERSE_FLOW);
        // A level 1 item heals every 75 ticks and level 2 or above every 50 ticks. Healing needs
        // more than 60% of maximum energy left and costs 3 energy for 1 health.
        if (flow > 0 && !d.heavenly() && d.age % (100 - 25 * Math.min(2, flow)) == 0
                && player.getHealth() < player.getMaxHealth()
                && d.ce() > d.maxCe() * 0.6f && d.trySpend(3)) {
            player.heal(1.0f);
            Fx.embers(level, player.position().add(0, 1.0, 0), 0xE8F4FF, 2, 0.3);
        }
        int weave = level(player, INFINITY_WEAVE);
        if (weave > 0) {
            Vec3 me = player.position().add(0, player.getBbHeight() * 0.5, 0);
            AABB box = player.getBoundingBox().inflate(4);
            for (var p : level.getEntitiesOfClass(Projectile.class, box, p ->
                    p.getOwner() != player && !p.getPersistentData().getBooleanOr(WOVEN, false))) {
                Vec3 v = p.getDeltaMovement();
                Vec3 to = me.subtract(p.position());
                // A positive dot product means the projectile moves toward the player's center.
                // Near-stationary projectiles are skipped.
                if (v.lengthSqr() < 0.01 || v.dot(to) <= 0) continue; // only ones heading in
                p.getPersistentData().putBoolean(WOVEN, true);
                // Speed drops by 15% at level 1 and by 30% at level 2 or above.
                p.setDeltaMovement(v.scale(1.0 - 0.15 * Math.min(2, weave)));
                // Forces the new velocity to be sent to clients, so they do not keep showing the
                // old path.
                p.needsSync = true;
                Fx.spawn(level, ParticleTypes.ENCHANTED_HIT, p.position(), 2, 0.05, 0.01);
            }
        }
    }
}
