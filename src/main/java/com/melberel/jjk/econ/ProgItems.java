/*
 * Registers two items, soap and the cursed seal, plus the `cursed_hokora` altar menu type in the
 * `jjk` namespace through two deferred registers. `register` attaches both registers to the mod
 * event bus, and the holders below resolve only once that has happened.
 */
package com.melberel.jjk.econ;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Progression-feature items and their shared menu type. */
public final class ProgItems {

    /**
     * Item entries are only queued here; soap's maximum durability comes from `SoapItem.USES`.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("jjk");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "jjk");

    /** Washes blood off; each wash costs one durability. */
    public static final DeferredItem<SoapItem> SOAP = ITEMS.registerItem("soap", SoapItem::new,
            p -> p.durability(SoapItem.USES));

    /**
     * Seals stack to 16 and show uncommon rarity.
     */
    public static final DeferredItem<CursedSealItem> CURSED_SEAL =
            ITEMS.registerItem("cursed_seal", CursedSealItem::new, p -> p.stacksTo(16).rarity(Rarity.UNCOMMON));

    /**
     * The menu type builds `AltarMenu` instances through its constructor reference, with the
     * default feature flags.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<AltarMenu>> ALTAR_MENU =
            MENUS.register("cursed_hokora", () -> new MenuType<>(AltarMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /**
     * The items and menus registers are attached in that order.
     */
    static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        MENUS.register(modBus);
    }

    /**
     * Holds only static registries, so it is never instantiated.
     */
    private ProgItems() {
    }

}
