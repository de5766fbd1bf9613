/*
 * Registers the mod's items, two data component types and two creative tabs, all under the "jjk"
 * namespace. Most items are single fields whose properties are set in lambdas. Spawn eggs are made
 * in static loops, one per chosen SpiritKind and one for each of grades 4 to 1, and each is bound
 * to a spirit type from ModEntities. The main tab lists items in a fixed order and pulls in
 * entries from other classes; the armor tab lists only armor and sits after the main tab. A final
 * static block lets other classes register their own items into the same register.
 */
package com.melberel.jjk.registry;

import com.mojang.serialization.Codec;
import com.melberel.jjk.item.PrisonRealmItem;
import com.melberel.jjk.item.RerollTalismanItem;
import com.melberel.jjk.item.SukunaFingerItem;
import com.melberel.jjk.sorcerer.Grade;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.Consumable;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's items, data components and creative tabs. */
public final class ModItems {

    /**
     * Shared with PrisonRegistry, JJKArmor, Gear, BossEyeItem, RikaRing and GinkgoWood, whose
     * items() calls in the last static block add to it.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("jjk");

    /**
     * Holds SEALED and SELECTED. Each of these types is both saved with the stack and sent to
     * clients.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE,
                    "jjk");

    /**
     * Holds TAB and ARMOR_TAB. ARMOR_TAB places itself by TAB's key, so TAB is declared first.
     */
    public static final DeferredRegister<net.minecraft.world.item.CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "jjk");

    /** A sealed compound carried on an item, saved and synced as NBT. */
    public static final java.util.function.Supplier<DataComponentType<CompoundTag>> SEALED =
            COMPONENTS.registerComponentType("sealed",
                    b -> b.persistent(CompoundTag.CODEC).networkSynchronized(ByteBufCodecs.TRUSTED_COMPOUND_TAG));

    /** The selected entry, kept as a string. */
    public static final java.util.function.Supplier<DataComponentType<String>> SELECTED =
            COMPONENTS.registerComponentType("selected",
                    b -> b.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /**
     * The Consumable component makes use a 2-second hold with no animation and no consume
     * particles, and it plays the fire charge sound. The talisman stacks to 16.
     */
    public static final DeferredItem<RerollTalismanItem> REROLL_TALISMAN =
            ITEMS.registerItem(
                    "reroll_talisman",
                    RerollTalismanItem::new,
                    p -> p.stacksTo(16).rarity(Rarity.EPIC)
                            .component(DataComponents.CONSUMABLE,
                                    Consumable.builder()
                                            .consumeSeconds(2.0F)
                                            .animation(ItemUseAnimation.NONE)
                                            .sound(Holder.direct(SoundEvents.FIRECHARGE_USE))
                                            .hasConsumeParticles(false)
                                            .build()));

    /**
     * Copies REROLL_TALISMAN's consume settings in full rather than sharing them, so a change to
     * one talisman's timing or sound does not reach the other.
     */
    public static final DeferredItem<com.melberel.jjk.item.ReturnTalismanItem> RETURN_TALISMAN =
            ITEMS.registerItem("return_talisman", com.melberel.jjk.item.ReturnTalismanItem::new,
                    p -> p.stacksTo(16).rarity(Rarity.EPIC)
                            .component(DataComponents.CONSUMABLE,
                                    Consumable.builder()
                                            .consumeSeconds(2.0F)
                                            .animation(ItemUseAnimation.NONE)
                                            .sound(Holder.direct(SoundEvents.FIRECHARGE_USE))
                                            .hasConsumeParticles(false)
                                            .build()));

    /** An edible, fire-resistant finger; stacks to 20. */
    public static final DeferredItem<SukunaFingerItem> SUKUNA_FINGER =
            ITEMS.registerItem("sukuna_finger", SukunaFingerItem::new,
                    p -> p.stacksTo(20).rarity(Rarity.EPIC).fireResistant()
                            .component(DataComponents.CONSUMABLE,
                                    Consumable.builder()
                                            .consumeSeconds(2.2F)
                                            .animation(ItemUseAnimation.EAT)
                                            .sound(SoundEvents.GENERIC_EAT)
                                            .build()));

    /** A drinkable bottle of cursed spirits. */
    public static final DeferredItem<com.melberel.jjk.world.parade.CursedBottleItem> CURSED_BOTTLE =
            ITEMS.registerItem("bottle_of_cursed_spirits", com.melberel.jjk.world.parade.CursedBottleItem::new,
                    p -> p.stacksTo(16).rarity(Rarity.UNCOMMON)
                            .component(DataComponents.CONSUMABLE,
                                    Consumable.builder()
                                            .consumeSeconds(1.6F)
                                            .animation(ItemUseAnimation.DRINK)
                                            .sound(SoundEvents.GENERIC_DRINK)
                                            .build()));

    /** An edible cursed-spirit orb. */
    public static final DeferredItem<com.melberel.jjk.technique.cursemanipulation.CurseOrbItem> CURSE_ORB =
            ITEMS.registerItem("cursed_spirit_orb", com.melberel.jjk.technique.cursemanipulation.CurseOrbItem::new,
                    p -> p.stacksTo(16).rarity(Rarity.RARE)
                            .component(DataComponents.CONSUMABLE,
                                    Consumable.builder()
                                            .consumeSeconds(1.6F)
                                            .animation(ItemUseAnimation.EAT)
                                            .sound(SoundEvents.GENERIC_EAT)
                                            .build()));

    /** The Prison Realm — single, fire-resistant. */
    public static final DeferredItem<PrisonRealmItem> PRISON_REALM =
            ITEMS.registerItem("prison_realm", PrisonRealmItem::new,
                    p -> p.stacksTo(1).rarity(Rarity.EPIC).fireResistant());

    /**
     * Single-stack and epic. Unlike the talismans above it has no consumable component, so its use
     * comes from TechniqueImbuerItem alone.
     */
    public static final DeferredItem<com.melberel.jjk.item.TechniqueImbuerItem> TECHNIQUE_IMBUER =
            ITEMS.registerItem("technique_imbuer", com.melberel.jjk.item.TechniqueImbuerItem::new,
                    p -> p.stacksTo(1).rarity(Rarity.EPIC));

    public static final DeferredItem<com.melberel.jjk.item.RivalryStickItem> RIVALRY_STICK =
            ITEMS.registerItem("rivalry_stick", com.melberel.jjk.item.RivalryStickItem::new,
                    p -> p.stacksTo(1).rarity(Rarity.RARE));

    /** The glasses build their own base properties. */
    public static final DeferredItem<com.melberel.jjk.item.CursedGlassesItem> CURSED_GLASSES =
            ITEMS.registerItem("cursed_glasses", com.melberel.jjk.item.CursedGlassesItem::new,
                    p -> com.melberel.jjk.item.CursedGlassesItem.properties(p).rarity(Rarity.UNCOMMON));

    /** Four uses, spent as durability. */
    public static final DeferredItem<com.melberel.jjk.veil.VeilTalismanItem> VEIL_TALISMAN =
            ITEMS.registerItem("veil_talisman", com.melberel.jjk.veil.VeilTalismanItem::new,
                    p -> p.durability(4).rarity(Rarity.UNCOMMON));

    /** A readable lore book (see {@link com.melberel.jjk.lore.LoreBooks}). */
    public static final DeferredItem<com.melberel.jjk.lore.LoreBookItem> LORE_BOOK =
            ITEMS.registerItem("lore_book", com.melberel.jjk.lore.LoreBookItem::new,
                    p -> p.stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final DeferredItem<com.melberel.jjk.item.RadioItem> MECHAMARU_RADIO =
            ITEMS.registerItem("mechamaru_radio", com.melberel.jjk.item.RadioItem::new,
                    p -> p.stacksTo(1).rarity(Rarity.UNCOMMON));

    /** Spawn eggs for the boss and outbreak spirits, plus the finger bearer. */
    public static final java.util.Map<com.melberel.jjk.entity.curse.SpiritKind, DeferredItem<SpawnEggItem>>
            SPAWN_EGGS = new java.util.EnumMap<>(com.melberel.jjk.entity.curse.SpiritKind.class);

    static {
        // Walks every SpiritKind but registers eggs only for boss, outbreak and finger-bearer
        // kinds, so SPAWN_EGGS holds only those keys.
        for (com.melberel.jjk.entity.curse.SpiritKind kind : com.melberel.jjk.entity.curse.SpiritKind.values()) {
            if (kind.isBoss() || kind.isOutbreak() || kind == com.melberel.jjk.entity.curse.SpiritKind.FINGER_BEARER) {
                // The item id is the kind's id plus "_spawn_egg". The properties lambda resolves
                // the entity type through ModEntities.spirit(kind) when the item is built, not at
                // this line.
                SPAWN_EGGS.put(kind, ITEMS.registerItem(kind.id + "_spawn_egg",
                        SpawnEggItem::new, p -> p.spawnEgg(ModEntities.spirit(kind))));
            }
        }
    }

    /** One spawn egg per grade, grade 4 through grade 1. */
    public static final java.util.Map<Grade, DeferredItem<com.melberel.jjk.entity.curse.GradeEggItem>> GRADE_EGGS;
    static {
        // GRADE_EGGS is a blank final, so it is assigned here. As an EnumMap it iterates in
        // Grade's declaration order, not in the order of the array below.
        GRADE_EGGS = new java.util.EnumMap<>(Grade.class);
        // Only these four grades get eggs; every other grade, SPECIAL included, gets none.
        for (Grade g : new Grade[]{Grade.GRADE_4, Grade.GRADE_3, Grade.GRADE_2, Grade.GRADE_1}) {
            // Name example: GRADE_4 becomes "grade_4", and the replace turns that into "grade4",
            // so the item is named "cursed_spirit_grade4_spawn_egg".
            String name = "cursed_spirit_" + g.name().toLowerCase(java.util.Locale.ROOT)
                    .replace("grade_", "grade") + "_spawn_egg";
            // The constructor lambda captures g, so each GradeEggItem is built with its own grade.
            GRADE_EGGS.put(g, ITEMS.registerItem(name,
                    p -> new com.melberel.jjk.entity.curse.GradeEggItem(p, g),
                    // Each egg borrows its grade's representative spirit type.
                    p -> p.spawnEgg(ModEntities.spirit(
                            com.melberel.jjk.entity.curse.GradeEggItem.representative(g)))));
        }
    }

    /** The mod's main creative tab. */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.item.CreativeModeTab, net.minecraft.world.item.CreativeModeTab> TAB =
            TABS.register("main", () -> net.minecraft.world.item.CreativeModeTab.builder()
                    .title(net.minecraft.network.chat.Component.translatable("itemGroup.jjk"))
                    .icon(() -> SUKUNA_FINGER.get().getDefaultInstance())
                    .displayItems((params, out) -> {
                        // The order of the accept calls is the order shown in the tab: talismans
                        // and the finger first, then the Prison Realm and other classes' blocks,
                        // then tools, consumables, eggs, gear and lore books.
                        out.accept(REROLL_TALISMAN.get());
                        out.accept(RETURN_TALISMAN.get());
                        out.accept(SUKUNA_FINGER.get());
                        out.accept(PRISON_REALM.get());
                        // The Prison Realm, ginkgo wood and world block entries are added here by
                        // their own classes, between the Prison Realm item and the imbuer.
                        com.melberel.jjk.prison.PrisonRegistry.creativeTab(out);
                        com.melberel.jjk.world.GinkgoWood.creativeTab(out);
                        com.melberel.jjk.world.WorldBlocks.creativeTab(out);
                        out.accept(TECHNIQUE_IMBUER.get());
                        out.accept(RIVALRY_STICK.get());
                        out.accept(VEIL_TALISMAN.get());
                        out.accept(CURSED_BOTTLE.get());
                        out.accept(CURSE_ORB.get());
                        out.accept(MECHAMARU_RADIO.get());
                        // Both egg maps are EnumMaps, so grade eggs appear in Grade declaration
                        // order and spirit eggs in SpiritKind declaration order.
                        GRADE_EGGS.values().forEach(e -> out.accept(e.get()));
                        SPAWN_EGGS.values().forEach(e -> out.accept(e.get()));
                        com.melberel.jjk.entity.npc.NpcSetup.creativeTab(out);
                        // JJKArmor adds to this tab through mainTab, while the armor tab below is
                        // filled through JJKArmor's separate creativeTab call.
                        com.melberel.jjk.armor.JJKArmor.mainTab(out);
                        com.melberel.jjk.gear.Gear.creativeTab(out);
                        com.melberel.jjk.item.BossEyeItem.creativeTab(out);
                        com.melberel.jjk.technique.copy.RikaRing.creativeTab(out);
                        // Every lore book at hand directly.
                        com.melberel.jjk.lore.LoreBooks.ids().forEach(id ->
                                out.accept(com.melberel.jjk.lore.LoreBooks.book(id)));
                    })
                    .build());

    /** Armor gets its own tab, placed after the main one. */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.item.CreativeModeTab, net.minecraft.world.item.CreativeModeTab> ARMOR_TAB =
            TABS.register("armor", () -> net.minecraft.world.item.CreativeModeTab.builder()
                    .title(net.minecraft.network.chat.Component.translatable("itemGroup.jjk.armor"))
                    .icon(() -> com.melberel.jjk.armor.JJKArmor.ITEMS.get("jujutsu_high_jacket")
                            .get().getDefaultInstance())
                    .withTabsBefore(TAB.getKey())
                    .displayItems((params, out) -> com.melberel.jjk.armor.JJKArmor.creativeTab(out))
                    .build());

    private ModItems() {}

    static {
        // Further item sets share these registers.
        com.melberel.jjk.prison.PrisonRegistry.items();
        // These calls run once, when ModItems is first initialized. Static blocks run in textual
        // order, so every field above, TAB included, is set by then.
        com.melberel.jjk.armor.JJKArmor.items();
        com.melberel.jjk.gear.Gear.items();
        com.melberel.jjk.item.BossEyeItem.items();
        com.melberel.jjk.technique.copy.RikaRing.items();
        com.melberel.jjk.world.GinkgoWood.items();
    }
}
