/*
 * Declares the mod's block and item registers and the world-side entries: ofuda, the domain door
 * and its item, the innate seal, two woods and foods. Items are collected in TAB as they are
 * registered. Static initialization runs top to bottom, so the creative tab lists the wood items,
 * ofuda, seal, door, onigiri and then coffee. init attaches the registers and woods to the mod bus
 * and maps removed item ids to their replacements.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.JJK;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registry holder for the world-side blocks and items: woods, ofuda, the innate domain door and seal, foods. */
public final class WorldBlocks {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("jjk");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("jjk");

    /**
     * TAB must be declared before the static block and any field that calls reg. Otherwise it
     * would still be null when those run.
     */
    static final List<DeferredItem<? extends Item>> TAB = new ArrayList<>();

    /**
     * Ofuda has no collision, breaks instantly and pops off when pushed.
     */
    public static final DeferredBlock<OfudaBlock> OFUDA = BLOCKS.registerBlock("ofuda", OfudaBlock::new,
            b -> b.mapColor(MapColor.SNOW).noCollision().instabreak().sound(SoundType.CHERRY_LEAVES)
                    .pushReaction(PushReaction.POPPED));

    /** Entrance block of an innate domain. */
    public static final DeferredBlock<DomainDoorBlock> DOMAIN_DOOR = BLOCKS.registerBlock("innate_domain_door",
            DomainDoorBlock::new,
            b -> b.mapColor(MapColor.COLOR_BROWN).strength(-1, 3_600_000).noOcclusion().noLootTable()
                    .pushReaction(PushReaction.IMMOVEABLE).sound(SoundType.WOOD));

    /**
     * The seal stacks to 16.
     */
    public static final DeferredItem<InnateSealItem> INNATE_SEAL = ITEMS.registerItem("innate_seal",
            InnateSealItem::new, p -> p.stacksTo(16).rarity(Rarity.RARE));

    /**
     * Each wood builds its own items, which the static block below adds to the tab.
     */
    public static final JWood MOMIJI = new JWood("momiji", MapColor.TERRACOTTA_GRAY,
            MapColor.TERRACOTTA_ORANGE, MapColor.COLOR_RED, ParticleTypes.RED_POPLAR_LEAVES, 0.05F);

    public static final JWood HINOKI = new JWood("hinoki", MapColor.TERRACOTTA_BROWN,
            MapColor.SAND, MapColor.COLOR_GREEN, ParticleTypes.PALE_OAK_LEAVES, 0);

    static {
        TAB.addAll(MOMIJI.items);
        TAB.addAll(HINOKI.items);
        // The ofuda's block item is registered here rather than beside the block, so it sits after
        // the wood items in the tab.
        TAB.add(ITEMS.registerSimpleBlockItem(OFUDA));
        TAB.add(INNATE_SEAL);
        // The door item places both halves of the door. DOMAIN_DOOR.get() runs only when the item
        // is built during registration, after the blocks exist. useBlockDescriptionPrefix makes
        // the item use the block's translation key.
        TAB.add(ITEMS.registerItem("innate_domain_door",
                p -> new DoubleHighBlockItem(DOMAIN_DOOR.get(), p),
                p -> p.useBlockDescriptionPrefix().rarity(Rarity.EPIC)));
    }

    /**
     * The onigiri is eaten as a food with nutrition 5, a saturation modifier of 0.6 and a
     * 1.2-second eating time.
     */
    public static final DeferredItem<Item> ONIGIRI_KELP = food("onigiri_kelp", 5, 0.6F, 1.2F, false);

    /** Removed item ids and the item each now aliases to. */
    static final String[][] REMOVED = {
            {"tamago_sando", "onigiri_kelp"},
            {"karaage", "onigiri_kelp"},
            {"nikuman", "onigiri_kelp"},
            {"makunouchi_bento", "onigiri_kelp"},
            {"melon_pan", "kikufuku"},
            {"mitarashi_dango", "kikufuku"},
            {"custard_pudding", "kikufuku"},
            {"bottled_green_tea", "canned_coffee"},
            {"onigiri_salmon", "onigiri_kelp"},
            {"onigiri_tuna_mayo", "onigiri_kelp"},
            {"onigiri_bonito", "onigiri_kelp"},
    };

    /** Always-drinkable coffee that gives Speed for 45 seconds. */
    public static final DeferredItem<Item> CANNED_COFFEE = reg("canned_coffee", p -> p.food(
            new FoodProperties.Builder().nutrition(1).saturationModifier(0.2F).alwaysEdible().build(),
            Consumables.defaultDrink().consumeSeconds(1.2F)
                    .onConsume(new ApplyStatusEffectsConsumeEffect(
                            new MobEffectInstance(MobEffects.SPEED, 900, 0))).build()));

    private static DeferredItem<Item> food(String id, int nutrition, float saturation, float seconds,
                                           boolean drink) {
        FoodProperties.Builder b = new FoodProperties.Builder().nutrition(nutrition)
                .saturationModifier(saturation);
        // Drinks can be consumed even at full hunger, and they use the drink animation and sound
        // instead of eating.
        if (drink) b.alwaysEdible();
        Consumable c = (drink ? Consumables.defaultDrink() : Consumables.defaultFood())
                .consumeSeconds(seconds).build();
        return reg(id, p -> p.food(b.build(), c));
    }

    /**
     * Every item registered through here joins the creative tab in registration order.
     */
    private static DeferredItem<Item> reg(String id, UnaryOperator<Item.Properties> props) {
        DeferredItem<Item> i = ITEMS.registerSimpleItem(id, props);
        TAB.add(i);
        return i;
    }

    public static void init(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        MOMIJI.init(modBus);
        HINOKI.init(modBus);
        // Each alias points a removed id at a current item id, so lookups of the old id resolve to
        // the replacement.
        for (String[] r : REMOVED) ITEMS.addAlias(JJK.id(r[0]), JJK.id(r[1]));
    }

    public static void creativeTab(CreativeModeTab.Output out) {
        // get() runs only when the tab is filled, after registration has completed.
        for (var i : TAB) out.accept(i.get());
    }

    private WorldBlocks() {}
}
