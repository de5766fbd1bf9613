package com.melberel.jjk.vow;

import com.melberel.jjk.JJK;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registration and creative-tab membership for vow content. */
public final class VowItems {

    /**
     * Registered under the literal "jjk" namespace; JJK.id builds the tab key in the same code, so
     * the two must stay in step for this item set to show up.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("jjk");

    /** The Scroll of Binding Vows. ONE item; the sealed terms live in the SEALED data component. */
    public static final DeferredItem<VowScrollItem> BINDING_VOW_SCROLL = ITEMS.registerItem("binding_vow_scroll",
            VowScrollItem::new,
            p -> p.stacksTo(1)
                    .rarity(Rarity.RARE)
                    // Held like a scroll rather than eaten. Consuming is a use FINISH;
                    // the ritual ticks are in {@link VowScrollItem#onUseTick}.
                    .component(DataComponents.CONSUMABLE, Consumable.builder()
                            .consumeSeconds(1.6f)
                            .animation(ItemUseAnimation.NONE)
                            .sound(Holder.direct(SoundEvents.BOOK_PAGE_TURN))
                            .hasConsumeParticles(false)
                            .build()));

    /** The technique orb. */
    public static final DeferredItem<TechniqueOrbItem> TECHNIQUE_ORB = ITEMS.registerItem("technique_orb",
            TechniqueOrbItem::new,
            p -> p.stacksTo(1).rarity(Rarity.EPIC).fireResistant());

    /** The mod's main creative tab. */
    private static final ResourceKey<CreativeModeTab> JJK_TAB =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, JJK.id("main"));

    /**
     * Must run on the mod event bus during construction, before registries freeze; adding the tab
     * listener here keeps membership next to the items it lists.
     */
    static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(BuildCreativeModeTabContentsEvent.class, e -> {
            // The event fires once per tab, so every other tab is skipped and each item appears
            // only in the mod's main tab.
            if (!e.getTabKey().equals(JJK_TAB)) return;
            e.accept(BINDING_VOW_SCROLL.get());
            e.accept(TECHNIQUE_ORB.get());
        });
    }

    /**
     * Holder of static registrations only; never instantiated.
     */
    private VowItems() {}
}
