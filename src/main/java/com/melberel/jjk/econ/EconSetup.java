/*
 * Sets up the economy module during mod construction. It registers the module's content, adds a
 * creative-tab listener on the mod bus and hooks the tick and damage handlers onto the game bus.
 * As each creative tab is built, the listener matches its key, adds all the module's items to the
 * jjk tab and adds a subset to the matching vanilla tabs.
 */
package com.melberel.jjk.econ;

import com.melberel.jjk.JJK;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

/** Wires the economy module onto the mod/game event buses. */
public final class EconSetup {
    private EconSetup() {
    }

    /**
     * Only a key; each tab build event is compared against it by equality.
     */
    private static final ResourceKey<CreativeModeTab> JJK_TAB =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, JJK.id("main"));

    /**
     * Content registers go on the mod bus, while player tick and incoming damage are game events
     * and must go on NeoForge.EVENT_BUS.
     */
    public static void init(IEventBus modBus) {
        EconRegistry.register(modBus);
        ProgItems.register(modBus);

        modBus.addListener(EconSetup::creativeTabs);

        NeoForge.EVENT_BUS.addListener(EconEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(EconEvents::onIncomingDamage);
    }

    /**
     * Runs once for each tab being built and at most one branch matches; the ore and material
     * items appear both in the jjk tab and in a vanilla tab.
     */
    private static void creativeTabs(BuildCreativeModeTabContentsEvent e) {
        ResourceKey<CreativeModeTab> key = e.getTabKey();
        if (key.equals(JJK_TAB)) {
            // The ItemLike casts select the item overload of accept, and get resolves here because
            // registration is complete by the time tabs are built.
            e.accept((ItemLike) EconRegistry.CURSED_ESSENCE.get());
            e.accept((ItemLike) EconRegistry.RAW_CURSE_CHUNK.get());
            e.accept((ItemLike) EconRegistry.CURSED_ENERGY_INGOT.get());
            e.accept((ItemLike) EconRegistry.RAW_CURSED_ENERGY_ORE_ITEM.get());
            e.accept((ItemLike) EconRegistry.DEEPSLATE_RAW_CURSED_ENERGY_ORE_ITEM.get());
            e.accept((ItemLike) EconRegistry.RAW_CURSE_CHUNK_BLOCK_ITEM.get());
            e.accept((ItemLike) EconRegistry.CURSED_ENERGY_BLOCK_ITEM.get());
            e.accept((ItemLike) EconRegistry.CURSED_ALTAR_ITEM.get());
            e.accept((ItemLike) EconRegistry.THROAT_MEDICINE.get());
            e.accept((ItemLike) EconRegistry.KIKUFUKU.get());
            e.accept((ItemLike) ProgItems.SOAP.get());
            e.accept((ItemLike) ProgItems.CURSED_SEAL.get());
        } else if (key.equals(CreativeModeTabs.NATURAL_BLOCKS)) {
            e.accept((ItemLike) EconRegistry.RAW_CURSED_ENERGY_ORE_ITEM.get());
            e.accept((ItemLike) EconRegistry.DEEPSLATE_RAW_CURSED_ENERGY_ORE_ITEM.get());
            e.accept((ItemLike) EconRegistry.RAW_CURSE_CHUNK_BLOCK_ITEM.get());
        } else if (key.equals(CreativeModeTabs.INGREDIENTS)) {
            e.accept((ItemLike) EconRegistry.CURSED_ESSENCE.get());
            e.accept((ItemLike) EconRegistry.RAW_CURSE_CHUNK.get());
            e.accept((ItemLike) EconRegistry.CURSED_ENERGY_INGOT.get());
        } else if (key.equals(CreativeModeTabs.FOOD_AND_DRINKS)) {
            e.accept((ItemLike) EconRegistry.KIKUFUKU.get());
            e.accept((ItemLike) EconRegistry.THROAT_MEDICINE.get());
        } else if (key.equals(CreativeModeTabs.BUILDING_BLOCKS)) {
            e.accept((ItemLike) EconRegistry.CURSED_ENERGY_BLOCK_ITEM.get());
        } else if (key.equals(CreativeModeTabs.FUNCTIONAL_BLOCKS)) {
            e.accept((ItemLike) EconRegistry.CURSED_ALTAR_ITEM.get());
        }
    }

}
