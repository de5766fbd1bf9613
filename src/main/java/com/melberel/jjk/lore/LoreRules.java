package com.melberel.jjk.lore;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.util.Aim;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Lore rules as named predicates: who counts as Sukuna, Yuji, Mahito or a vessel, and
 *  what that means for soul effects, cursed energy, poison, sure-hits and damage. */
public final class LoreRules {

    /** A short stable name for the entity — the registry path of its type. */
    private static String typeId(Entity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
    }

    @Nullable
    private static SorcererData data(@Nullable Entity entity) {
        // Null for non-living entities and for living ones without the sorcerer attachment;
        // callers treat null as an ordinary entity.
        return entity instanceof LivingEntity living && living.hasData(ModAttachments.SORCERER)
                ? living.getData(ModAttachments.SORCERER) : null;
    }

    /** Sukuna, the cursed spirit. */
    public static boolean isSukuna(Entity entity) {
        return entity instanceof CursedSpirit spirit && spirit.kind() == SpiritKind.SUKUNA;
    }

    /** The Yuji NPC, recognised by its entity type id. */
    public static boolean isYuji(Entity entity) {
        // Matches only the path, so an entity type of that name from any namespace counts.
        return typeId(entity).equals("npc_yuji");
    }

    /** Mahito — the cursed spirit, or anyone with the idle_transfiguration technique. */
    public static boolean isMahito(Entity entity) {
        if (entity instanceof CursedSpirit spirit && spirit.kind() == SpiritKind.MAHITO) {
            return true;
        }
        SorcererData data = data(entity);
        return data != null && data.hasTechnique("idle_transfiguration");
    }

    /** Sukuna, Yuji, or anyone carrying the Sukuna's vessel trait. */
    public static boolean isVessel(Entity entity) {
        if (isSukuna(entity) || isYuji(entity)) {
            return true;
        }
        SorcererData data = data(entity);
        // The trait lets a player count as a vessel without being the Sukuna spirit or the Yuji
        // NPC.
        return data != null && data.has(Trait.SUKUNAS_VESSEL);
    }

    /** Whether soul effects may act on the target — never on a vessel. */
    public static boolean soulTouchable(Entity target) {
        return !isVessel(target);
    }

    /** False only for a Heavenly Restriction holder. */
    public static boolean hasCursedEnergy(Entity entity) {
        SorcererData data = data(entity);
        // An entity without sorcerer data counts as having cursed energy, so mobs stay perceivable
        // and swappable.
        return data == null || !data.heavenly();
    }

    /** True for a player without sorcerer data, one neither awakened nor holding a technique,
     *  or a Heavenly Restriction holder. */
    public static boolean noCursedEnergy(Player player) {
        SorcererData data = data(player);
        // Unlike hasCursedEnergy, a missing attachment here means no cursed energy.
        return data == null || (!data.awakened() && !data.hasTechnique()) || data.heavenly();
    }

    /** Whether cursed-energy perception can sense the entity. */
    public static boolean perceivableByCursedEnergy(Entity entity) {
        return hasCursedEnergy(entity);
    }

    /** Whether the entity can be swapped with. */
    public static boolean swappable(Entity entity) {
        return hasCursedEnergy(entity);
    }

    /** Vessels are poison-proof. */
    public static boolean poisonProof(Entity entity) {
        return isVessel(entity);
    }

    /** A vessel is immune to sure-hits from a domain owned by Mahito. */
    public static boolean immuneToSureHit(@Nullable Entity owner, Entity victim) {
        return owner != null && isMahito(owner) && isVessel(victim);
    }

    /** Per-hit damage adjustment between Mahito and vessels. */
    public static float filterDamage(LivingEntity victim, DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        // Self-inflicted damage and damage with no causing entity pass through unchanged.
        if (attacker == null || attacker == victim) {
            return amount;
        }
        // Mahito's soul and domain damage does nothing to a vessel.
        if (isMahito(attacker) && isVessel(victim)
                && (source.is(ModDamage.SOUL) || source.is(ModDamage.DOMAIN))) {
            return 0.0F;
        }
        // A vessel's melee hits on Mahito land harder.
        if (isVessel(attacker) && isMahito(victim) && Aim.isMelee(source)) {
            // A 60% increase: a 10-point hit becomes 16.
            return amount * 1.6F;
        }
        return amount;
    }

    private LoreRules() {
    }
}
