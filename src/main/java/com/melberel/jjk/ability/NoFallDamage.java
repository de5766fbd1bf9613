package com.melberel.jjk.ability;

import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.util.Guard;

import net.minecraft.tags.DamageTypeTags;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * No fall damage for any awakened sorcerer. Applies to fall-type damage only.
 *
 * <p>Two layers: the fall event zeroes the damage multiplier for sorcerers without Limitless or
 * Shrine, and any fall damage that still arrives is cancelled in the incoming-damage event.
 */
@EventBusSubscriber(modid = "jjk")
public final class NoFallDamage {

    /** Whether the entity takes no fall damage: any awakened sorcerer. */
    public static boolean immune(net.minecraft.world.entity.LivingEntity e) {
        // Shrine and Limitless users are immune too. Only the fall-event layer skips them.
        return awakened(e) != null;
    }

    @Nullable
    private static com.melberel.jjk.sorcerer.SorcererData awakened(net.minecraft.world.entity.LivingEntity e) {
        if (!e.hasData(ModAttachments.SORCERER)) return null;
        var d = e.getData(ModAttachments.SORCERER);
        return d.awakened() ? d : null;
    }

    /** Limitless and Shrine users are left out of the fall-event multiplier. */
    private static boolean ownLanding(com.melberel.jjk.sorcerer.SorcererData d) {
        return d.hasTechnique("limitless") || d.hasTechnique("shrine");
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        var e = event.getEntity();
        if (e.level().isClientSide()) return;
        var d = awakened(e);
        if (d == null || ownLanding(d)) return;
        // The fall multiplier is zeroed for any awakened sorcerer without Limitless or Shrine. The
        // distance check only limits logging.
        if (event.getDistance() > 3) {
            // Only log falls of more than three blocks.
            com.melberel.jjk.ability.HeavenlyAbilities.log(
                    "no fall damage: {} fell {} blocks", e.getName().getString(), String.format("%.1f", event.getDistance()));
        }
        event.setDamageMultiplier(0f);
    }

    /**
     * LOWEST priority lets other handlers see or change the damage before it is cancelled. Guard
     * wraps the body so a failure there does not break the event chain.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        Guard.accept("NoFallDamage.onIncoming", event, NoFallDamage::onIncomingBody);
    }

    private static void onIncomingBody(LivingIncomingDamageEvent event) {
        // Only fall-tagged damage is affected. Other damage to the same entity passes through.
        if (!event.getSource().is(DamageTypeTags.IS_FALL)) return;
        var e = event.getEntity();
        if (e.level().isClientSide() || awakened(e) == null) return;
        com.melberel.jjk.ability.HeavenlyAbilities.log(
                "no fall damage: cancelled {} landing damage for {}",
                String.format("%.1f", event.getAmount()), e.getName().getString());
        event.setCanceled(true);
    }

    private NoFallDamage() {}
}
