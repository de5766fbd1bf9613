package com.melberel.jjk.technique.cursemanipulation;

import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.util.Guard;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps summons from turning on their owner or on each other: anything whose source traces back
 * to a summon owned by the victim, or owned by the victim's own owner, is spared (the
 * {@link #spares} predicate decides, with owners looked up via {@link Minions}).
 *
 * <ul>
 *   <li>{@link #onIncomingDamage} — such a hit is cancelled.</li>
 *   <li>{@link #onEffect} — the same for harmful effects: they are not applied.</li>
 *   <li>{@link #onChangeTarget} — such a summon never locks on its owner or a fellow summon.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "jjk")
public final class SummonGuard {
    private SummonGuard() {
    }

    /**
     * Walk a source chain (projectile -> owner, traceable -> owner, bounded so a self-owned trace
     * can't loop) and return the entity a "who did this ultimately come from" question should be
     * asked of.
     */
    @Nullable
    private static Entity behind(@Nullable Entity e) {
        // At most three hops: projectile to shooter to its owner. A chain of self-owned or looping
        // owners stops there.
        for (int i = 0; e != null && i < 3; i++) {
            Entity next = e instanceof Projectile p ? p.getOwner()
                : e instanceof TraceableEntity t ? t.getOwner() : null;
            // A self-owned link, or the end of the chain, returns the entity reached so far.
            if (next == null || next == e) {
                return e;
            }
            e = next;
        }
        return e;
    }

    /**
     * Does this attacker come from something the victim must be spared from: a summon owned by the
     * victim, or a summon sharing the victim's owner?
     */
    public static boolean spares(@Nullable Entity attacker, LivingEntity victim) {
        Entity a = behind(attacker);
        // Hits traced back to the victim itself are not spared here; ownerless attackers never
        // are.
        if (a == null || a == victim) {
            return false;
        }
        UUID owner = Minions.ownerId(a);
        if (owner == null) {
            return false;
        }
        if (owner.equals(victim.getUUID())) {
            return true;
        }
        // Fellow summons share an owner id. When the victim has no owner, its id is null and
        // equals() on a real id is false, so no match.
        return owner.equals(Minions.ownerId(victim));
    }

    private static boolean spares(DamageSource source, LivingEntity victim) {
        // Both the causing and the direct entity are tried, so a summon's projectile is caught
        // whichever one the source reports.
        return spares(source.getEntity(), victim) || spares(source.getDirectEntity(), victim);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        Guard.accept("SummonGuard.onIncomingDamage", event, ev -> onIncomingDamageBody(ev));
    }

    /** The real body of onIncomingDamage; wrapped by {@link #onIncomingDamage} through {@link Guard}. */
    private static void onIncomingDamageBody(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (spares(event.getSource(), event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEffect(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable event) {
        // Effects with no source entity are always applied.
        if (event.getEntity().level().isClientSide() || event.getEffectSource() == null) {
            return;
        }
        // Only harmful effects are blocked; buffs from fellow summons still land.
        if (!event.getEffectInstance().getEffect().value().isBeneficial() && spares(event.getEffectSource(), event.getEntity())) {
            event.setResult(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onChangeTarget(net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent event) {
        LivingEntity target = event.getNewAboutToBeSetTarget();
        if (target == null) {
            return;
        }
        // Here the summon choosing a target is the attacker, so it never targets its owner or a
        // summon sharing its owner.
        if (spares(event.getEntity(), target)) {
            event.setCanceled(true);
        }
    }
}
