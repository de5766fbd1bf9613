package com.melberel.jjk.econ;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.melberel.jjk.JJK;
import com.melberel.jjk.gear.Gear;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Rolls a rare tool into the loot tables listed in {@code chances}. With an empty pool it picks one of
 * the mod's own weapons; otherwise it picks one item from the configured pool.
 */
public class OpWeaponLootModifier extends LootModifier {

    /**
     * The codec reads the shared condition and priority fields first, then the three optional
     * fields; a missing "chances" map means no table ever rolls.
     */
    public static final MapCodec<OpWeaponLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst -> codecStart(inst).and(inst.group(
            Codec.unboundedMap(Identifier.CODEC, Codec.FLOAT).optionalFieldOf("chances", Map.of()).forGetter(m -> m.chances),
            Codec.FLOAT.optionalFieldOf("simply_swords_share", 0.7f).forGetter(m -> m.ssShare),
            BuiltInRegistries.ITEM.byNameCodec().listOf().optionalFieldOf("pool", List.of()).forGetter(m -> m.pool)
    )).apply(inst, OpWeaponLootModifier::new));

    /**
     * Keys are exact loot table ids; a table absent from the map is left untouched.
     */
    private final Map<Identifier, Float> chances;
    private final float ssShare;
    /** Explicit tool pool. Empty = pick from the mod's fixed weapon list. */
    private final List<Item> pool;

    public OpWeaponLootModifier(Optional<Holder<LootItemCondition>> condition,
                                int priority, Map<Identifier, Float> chances, float ssShare, List<Item> pool) {
        super(condition, priority);
        this.chances = chances;
        this.ssShare = ssShare;
        this.pool = pool;
    }

    /** The explicit tool pool (empty unless one was configured). */
    public List<Item> pool() {
        return pool;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        // The queried id can be null, for instance for loot generated without a table, and that
        // case never rolls.
        Identifier table = context.getQueriedLootTableId();
        Float chance = table == null ? null : chances.get(table);
        // The roll passes when nextFloat is below the chance, so 0.25 adds an item about one time
        // in four; 0 never adds and 1 or more always adds.
        if (chance == null || context.getRandom().nextFloat() >= chance) return loot;

        // An empty pool falls back to the fixed weapon list in make, passing ssShare along even
        // though make ignores it.
        if (pool.isEmpty()) {
            loot.add(make(context.getLevel().registryAccess(), context.getRandom(), ssShare));
            if (Boolean.getBoolean("jjk.autotest")) JJK.LOGGER.info("[Econ] OP weapon rolled in {}", table);
        } else {
            // Uniform pick from the configured pool; the empty case is already handled, so nextInt
            // never gets a bound of zero.
            loot.add(new ItemStack(pool.get(context.getRandom().nextInt(pool.size()))));
            if (Boolean.getBoolean("jjk.autotest")) JJK.LOGGER.info("[Econ] rare tool rolled in {}", table);
        }
        return loot;
    }

    /** Picks one of the mod's signature weapons uniformly at random; {@code access} and {@code ssShare} are unused. */
    public static ItemStack make(RegistryAccess access, RandomSource r, float ssShare) {
        // The array is built on every call so each entry is read from its registry holder only
        // once registration is done.
        Item[] tools = {
                Gear.INVERTED_SPEAR.get(), Gear.PLAYFUL_CLOUD.get(), Gear.SPLIT_SOUL_KATANA.get(),
                Gear.CHAIN.get(), Gear.DRAGON_BONE.get(),
                Gear.YUTA_KATANA.get(), Gear.NANAMI_BLADE.get(), Gear.HARUTA_SWORD.get()
        };
        return new ItemStack(tools[r.nextInt(tools.length)]);
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
