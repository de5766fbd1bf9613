/*
 * Adds one configured item, the Sukuna finger unless overridden, to chest loot. `chanceFor` works
 * out a per-table probability, and `doApply` rolls against it. Only tables whose path starts with
 * `chests/` qualify. The exclusion list beats everything, then the per-table map, then a namespace
 * default: `jjk` chests use `jjk_chance` and all others use `default_chance`. The item id is
 * looked up on each successful roll. Lore books also get their contents randomised before they
 * join the loot.
 */
package com.melberel.jjk.econ;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.melberel.jjk.JJK;
import com.melberel.jjk.lore.LoreBookItem;
import com.melberel.jjk.lore.LoreBooks;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Rolls an item (the Sukuna finger by default) into chest loot tables: a per-table override map,
 * a default for jjk-namespace chests, a default for all other chests, and an exclusion list.
 */
public class SukunaFingerLootModifier extends LootModifier {

    /**
     * Every field is optional: `default_chance` 0.03, `jjk_chance` 0.6, and `item`
     * `jjk:sukuna_finger`, with an empty override map and an empty exclusion list.
     */
    public static final MapCodec<SukunaFingerLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst -> codecStart(inst).and(inst.group(
            Codec.FLOAT.optionalFieldOf("default_chance", 0.03f).forGetter(m -> m.defaultChance),
            Codec.unboundedMap(Identifier.CODEC, Codec.FLOAT).optionalFieldOf("chances", Map.of()).forGetter(m -> m.chances),
            Identifier.CODEC.listOf().optionalFieldOf("exclude", List.of()).forGetter(m -> m.exclude),
            Codec.FLOAT.optionalFieldOf("jjk_chance", 0.6f).forGetter(m -> m.jjkChance),
            Identifier.CODEC.optionalFieldOf("item", JJK.id("sukuna_finger")).forGetter(m -> m.item)
    )).apply(inst, SukunaFingerLootModifier::new));

    private final float defaultChance;
    private final Map<Identifier, Float> chances;
    private final List<Identifier> exclude;
    private final float jjkChance;
    private final Identifier item;

    public SukunaFingerLootModifier(Optional<Holder<LootItemCondition>> conditions,
                                    int priority, float defaultChance, Map<Identifier, Float> chances,
                                    List<Identifier> exclude, float jjkChance, Identifier item) {
        super(conditions, priority);
        this.item = item;
        this.defaultChance = defaultChance;
        this.chances = chances;
        this.exclude = exclude;
        this.jjkChance = jjkChance;
    }

    /** The effective roll chance for a chest table (0 = no roll at all). */
    public float chanceFor(Identifier table) {
        // Exclusion is checked before the override map, so a table that is in both never rolls.
        if (table == null || !table.getPath().startsWith("chests/") || exclude.contains(table)) return 0f;
        Float set = chances.get(table);
        if (set != null) return set;
        // Example: `jjk:chests/shrine` with no override gives 0.6, while
        // `minecraft:chests/simple_dungeon` gives 0.03.
        return table.getNamespace().equals("jjk") ? jjkChance : defaultChance;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        Identifier table = context.getQueriedLootTableId();
        float chance = chanceFor(table);
        // A zero or negative chance, including non-chest and excluded tables, adds nothing.
        if (chance <= 0f) return loot;
        // A chance of 1 or more always drops the item without drawing a random number; otherwise
        // `nextFloat`, which lies in [0,1), must fall below the chance.
        if (chance >= 1f || context.getRandom().nextFloat() < chance) {
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(item)); // resolves when this chest rolls, not at registration
            if (stack.isEmpty()) return loot; // unknown item id resolves to air
            if (stack.getItem() instanceof LoreBookItem) {
                // The same loot random decides the book's contents, so the drop follows the
                // context's random source.
                LoreBooks.roll(stack, context.getRandom());
            }
            loot.add(stack);
            if (Boolean.getBoolean("jjk.autotest")) JJK.LOGGER.info("[Econ] {} rolled in {} (chance {})", item.getPath(), table, chance);
        }
        return loot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
