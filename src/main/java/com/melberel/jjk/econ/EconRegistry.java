/*
 * Declares the economy module's registry content as deferred entries in the jjk namespace. It
 * covers two ores, two storage blocks, the altar and their block items, along with plain items,
 * throat medicine, a food, the altar's point of interest, a villager profession bound to that POI
 * and two loot-modifier codecs. The field initializers only create deferred holders; the entries
 * are registered once register attaches each DeferredRegister to the mod bus, and only then do the
 * holders' get calls resolve. The POI supplier reads the altar block's states, so it depends on
 * blocks being registered first.
 */
package com.melberel.jjk.econ;

import com.google.common.collect.ImmutableSet;
import com.mojang.serialization.MapCodec;
import com.melberel.jjk.JJK;
import com.melberel.jjk.econ.effect.CursedEffects;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashSet;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The economy system's content: ores, blocks, items, the altar POI, the cursed trader
 * profession and the global loot modifiers.
 */
public final class EconRegistry {
    /**
     * These registers do nothing until register below attaches them to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("jjk");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("jjk");
    public static final DeferredRegister<PoiType> POI_TYPES =
            DeferredRegister.create(Registries.POINT_OF_INTEREST_TYPE, "jjk");
    public static final DeferredRegister<VillagerProfession> PROFESSIONS =
            DeferredRegister.create(Registries.VILLAGER_PROFESSION, "jjk");
    /**
     * This register holds codecs, not modifier instances; loot modifier data picks a modifier by
     * naming one of these codec ids.
     */
    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "jjk");

    /* ---- ores ---- */
    public static final DeferredBlock<DropExperienceBlock> RAW_CURSED_ENERGY_ORE = BLOCKS.registerBlock(
            "raw_cursed_energy_ore",
            p -> new DropExperienceBlock(UniformInt.of(0, 2), p),
            p -> p.mapColor(MapColor.STONE).instrument(NoteBlockInstrument.BASEDRUM)
                    .strength(3.0f, 3.0f).requiresCorrectToolForDrops().lightLevel(s -> 2)
                    .sound(SoundType.STONE));
    /**
     * Same as the stone ore but harder to mine (4.5 versus 3.0) with equal blast resistance; both
     * drop 0 to 2 experience, inclusive, and give off light level 2.
     */
    public static final DeferredBlock<DropExperienceBlock> DEEPSLATE_RAW_CURSED_ENERGY_ORE = BLOCKS.registerBlock(
            "deepslate_raw_cursed_energy_ore",
            p -> new DropExperienceBlock(UniformInt.of(0, 2), p),
            p -> p.mapColor(MapColor.DEEPSLATE).instrument(NoteBlockInstrument.BASEDRUM)
                    .strength(4.5f, 3.0f).requiresCorrectToolForDrops().lightLevel(s -> 2)
                    .sound(SoundType.DEEPSLATE));

    /* ---- blocks ---- */
    public static final DeferredBlock<Block> RAW_CURSE_CHUNK_BLOCK = BLOCKS.registerSimpleBlock(
            "raw_curse_chunk_block",
            p -> p.mapColor(MapColor.COLOR_PURPLE).instrument(NoteBlockInstrument.BASEDRUM)
                    .strength(5.0f, 6.0f).requiresCorrectToolForDrops().lightLevel(s -> 4));
    /**
     * Brighter (light 6) than the raw chunk block (light 4) and uses metal sounds; both have
     * hardness 5 and resistance 6.
     */
    public static final DeferredBlock<Block> CURSED_ENERGY_BLOCK = BLOCKS.registerSimpleBlock(
            "cursed_energy_block",
            p -> p.mapColor(MapColor.COLOR_PURPLE).strength(5.0f, 6.0f)
                    .requiresCorrectToolForDrops().lightLevel(s -> 6).sound(SoundType.METAL));
    /** The altar block; also the cursed trader's workstation. */
    public static final DeferredBlock<CursedAltarBlock> CURSED_ALTAR = BLOCKS.registerBlock(
            "cursed_altar",
            CursedAltarBlock::new,
            p -> p.mapColor(MapColor.COLOR_BLACK).strength(3.5f, 9.0f)
                    .requiresCorrectToolForDrops().lightLevel(s -> 7).noOcclusion()
                    .sound(SoundType.POLISHED_DEEPSLATE));

    /* ---- items ---- */
    public static final DeferredItem<BlockItem> RAW_CURSED_ENERGY_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(RAW_CURSED_ENERGY_ORE);
    /**
     * registerSimpleBlockItem reuses the block's id for its item, as it does for every block item
     * here.
     */
    public static final DeferredItem<BlockItem> DEEPSLATE_RAW_CURSED_ENERGY_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(DEEPSLATE_RAW_CURSED_ENERGY_ORE);
    public static final DeferredItem<BlockItem> RAW_CURSE_CHUNK_BLOCK_ITEM =
            ITEMS.registerSimpleBlockItem(RAW_CURSE_CHUNK_BLOCK);
    public static final DeferredItem<BlockItem> CURSED_ENERGY_BLOCK_ITEM =
            ITEMS.registerSimpleBlockItem(CURSED_ENERGY_BLOCK);
    public static final DeferredItem<BlockItem> CURSED_ALTAR_ITEM =
            ITEMS.registerSimpleBlockItem(CURSED_ALTAR);

    /**
     * Uncommon rarity only changes the colour of the name; the item has no other properties.
     */
    public static final DeferredItem<Item> CURSED_ESSENCE = ITEMS.registerSimpleItem(
            "cursed_essence", p -> p.rarity(Rarity.UNCOMMON));

    /**
     * Default item properties, so common rarity, unlike the essence and the ingot.
     */
    public static final DeferredItem<Item> RAW_CURSE_CHUNK = ITEMS.registerSimpleItem(
            "raw_curse_chunk", p -> p);

    public static final DeferredItem<Item> CURSED_ENERGY_INGOT = ITEMS.registerSimpleItem(
            "cursed_energy_ingot", p -> p.rarity(Rarity.UNCOMMON));

    /** Throat medicine: 8 uses, repairable with honey bottles. */
    public static final DeferredItem<ThroatMedicineItem> THROAT_MEDICINE = ITEMS.registerItem(
            "throat_medicine", ThroatMedicineItem::new, p -> p.durability(8).repairable(Items.HONEY_BOTTLE));
    /** Kikufuku: a quick snack, 4 nutrition, eaten in one second. */
    public static final DeferredItem<Item> KIKUFUKU = ITEMS.registerSimpleItem(
            "kikufuku", p -> p.food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.5f).build(),
                    Consumables.defaultFood().consumeSeconds(1.0f).build()));
    /** Point of interest for the cursed altar, the cursed trader's job site. */
    public static final ResourceKey<PoiType> CURSED_ALTAR_POI_KEY = ResourceKey.create(
            Registries.POINT_OF_INTEREST_TYPE, JJK.id("cursed_altar"));
    /**
     * Every block state of the altar counts as this POI, so no property value stops an altar from
     * working. The two ints give one ticket, so one villager can claim each altar, and a valid
     * range of 1. CURSED_ALTAR.get() runs inside the supplier because the block is only bound once
     * blocks have been registered.
     */
    public static final DeferredHolder<PoiType, PoiType> CURSED_ALTAR_POI = POI_TYPES.register(
            "cursed_altar", () -> new PoiType(
                    new HashSet<>(CURSED_ALTAR.get().getStateDefinition().getPossibleStates()), 1, 1));
    /**
     * The job-site and acquirable-job-site predicates both match only the altar POI key; no
     * requested items and no secondary POI blocks are given.
     */
    public static final DeferredHolder<VillagerProfession, VillagerProfession> CURSED_TRADER =
            PROFESSIONS.register("cursed_trader", () -> {
                // trade set per villager level, 1 to 5
                Int2ObjectOpenHashMap levels = new Int2ObjectOpenHashMap();
                // Maps villager levels 1 through 5 to trade set keys, so level 3 gets the key for
                // cursed_trader/level_3.
                for (int level = 1; level <= 5; level++) {
                    levels.put(level, ResourceKey.create(Registries.TRADE_SET,
                            JJK.id("cursed_trader/level_" + level)));
                }
                return new VillagerProfession(
                        Component.translatable("entity.jjk.villager.cursed_trader"),
                        h -> h.is(CURSED_ALTAR_POI_KEY), h -> h.is(CURSED_ALTAR_POI_KEY),
                        ImmutableSet.of(), ImmutableSet.of(), SoundEvents.VILLAGER_WORK_CLERIC,
                        levels);
            });

    /* ---- global loot modifiers ---- */
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<SukunaFingerLootModifier>>
            SUKUNA_FINGER_LOOT = LOOT_MODIFIERS.register("sukuna_fingers", () -> SukunaFingerLootModifier.CODEC);

    /**
     * Each loot modifier entry registers that modifier class's own CODEC under a fixed id.
     */
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<OpWeaponLootModifier>>
            OP_WEAPON_LOOT = LOOT_MODIFIERS.register("op_weapons", () -> OpWeaponLootModifier.CODEC);

    private EconRegistry() {
    }

    /**
     * Attaches every deferred register in the module, including the effect and potion registers,
     * to the mod bus. It must run during mod construction, before the registry events fire, or
     * none of these entries get registered.
     */
    static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        POI_TYPES.register(modBus);
        PROFESSIONS.register(modBus);
        LOOT_MODIFIERS.register(modBus);
        CursedEffects.EFFECTS.register(modBus);
        EconPotions.POTIONS.register(modBus);
    }
}
