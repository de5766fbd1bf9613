/*
 * Keeps Endermen from getting angry at an entity that wears either blindfold, checked by looking
 * up each blindfold id in JJKArmor.ITEMS and asking CuriosCompat whether the entity wears it.
 */
package com.melberel.jjk.armor;

import com.melberel.jjk.compat.CuriosCompat;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.EndermanAngerEvent;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Blindfold perks: a blindfolded wearer's gaze no longer angers Endermen.
 */
@EventBusSubscriber(modid = "jjk")
public final class Eyewear {

    public static final List<String> BLINDFOLDS = List.of(
            "sorcerer_blindfold", "white_blindfold");

    public static boolean blindfolded(LivingEntity e) {
        for (String id : BLINDFOLDS) {
            // If the lookup gives null, that id is skipped rather than failing.
            DeferredItem<JJKArmorItem> item = JJKArmor.ITEMS.get(id);
            if (item != null && CuriosCompat.wearing(e, (Item) item.get())) return true;
        }
        return false;
    }

    /** Blindfolded wearers don't anger Endermen. */
    @SubscribeEvent
    public static void enderman(EndermanAngerEvent e) {
        // Cancelling the event stops the anger; for a wearer without a blindfold the event is left
        // untouched.
        if (blindfolded(e.getPlayer())) e.setCanceled(true);
    }

    private Eyewear() {}
}
