/*
 * Registers one loot-modifier codec (`Thinning`, under `reroll_talisman_rarity`) and one condition
 * codec (`ConfigCondition`, under `config`) in the `jjk` namespace, and `init` attaches both
 * deferred registers to the mod bus. `Thinning` runs over finished loot and cuts reroll talisman
 * stacks down with an independent keep roll per talisman, using a probability read from config.
 * `ConfigCondition` lets data files switch entries on or off with a startup config flag. Both
 * classes fall back quietly when config is read before it has loaded.
 */
package com.melberel.jjk.econ;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.StartupConfig;
import com.melberel.jjk.registry.ModItems;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Registers the {@code reroll_talisman_rarity} loot modifier and the {@code config} loot condition.
 */
public final class RareLoot {

    private static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "jjk");

    private static final DeferredRegister<MapCodec<? extends ICondition>> CONDITIONS =
            DeferredRegister.create(NeoForgeRegistries.Keys.CONDITION_CODECS, "jjk");

    static {
        // The static block runs when the class initialises, which happens before `init` runs, so
        // both entries are queued before the registers join the bus.
        MODIFIERS.register("reroll_talisman_rarity", () -> Thinning.CODEC);
        CONDITIONS.register("config", () -> ConfigCondition.CODEC);
    }

    /** Gates a loot modifier on a startup config flag. */
    public record ConfigCondition(String flag) implements ICondition {
        public static final MapCodec<ConfigCondition> CODEC = RecordCodecBuilder.mapCodec(b -> b.group(
                Codec.STRING.fieldOf("flag").forGetter(ConfigCondition::flag)).apply(b, ConfigCondition::new));

        @Override
        public boolean test(IContext context) {
            try {
                // A data entry that uses this condition is kept only when the named startup flag
                // is true.
                return StartupConfig.flag(flag);
            } catch (IllegalStateException tooEarly) {
                // A check made before startup config loads counts as false, so gated entries are
                // left out instead of failing.
                return false; // config not loaded yet
            }
        }

        @Override
        public MapCodec<? extends ICondition> codec() {
            return CODEC;
        }
    }

    public static void init(IEventBus modBus) {
        MODIFIERS.register(modBus);
        CONDITIONS.register(modBus);
    }

    /**
     * Thins {@code reroll_talisman} drops in loot: each talisman is kept with probability
     * {@link com.melberel.jjk.Config#REROLL_TALISMAN_LOOT}, and stacks that end up empty are removed.
     */
    public static final class Thinning extends LootModifier {
        /**
         * Has no fields beyond the conditions and priority that `codecStart` supplies.
         */
        public static final MapCodec<Thinning> CODEC = RecordCodecBuilder.mapCodec(inst ->
                codecStart(inst).apply(inst, Thinning::new));

        public Thinning(Optional<Holder<LootItemCondition>> conditions, int priority) {
            super(conditions, priority);
        }

        @Override
        protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
            double keep; // read on every roll
            try {
                // The value is read again for each loot roll, so a config change applies to the
                // next chest without a reload.
                keep = Config.REROLL_TALISMAN_LOOT.get();
            } catch (IllegalStateException tooEarly) {
                // Before config has loaded, the declared default keep chance is used.
                keep = Config.REROLL_TALISMAN_LOOT.getDefault();
            }
            // A keep chance of 1 or more would keep every talisman, so the loot is returned
            // untouched.
            if (keep >= 1.0) return loot;
            for (ItemStack s : loot) {
                if (!s.is(ModItems.REROLL_TALISMAN.get())) continue;
                int kept = 0;
                // Each talisman in the stack gets its own draw; with a stack of 4 and keep 0.25,
                // about 1 survives on average. At keep 0 or below, `nextDouble` never falls under
                // the threshold, so none survive.
                for (int i = 0; i < s.getCount(); i++) {
                    if (context.getRandom().nextDouble() < keep) kept++;
                }
                if (JJK.AUTOTEST) JJK.LOGGER.info("[Econ] reroll talisman in {}: {} of {} kept",
                        context.getQueriedLootTableId(), kept, s.getCount());
                // A count of 0 turns the stack empty, and it is dropped below.
                s.setCount(kept);
            }
            // Empties are removed after the loop, because removing during the for-each over `loot`
            // would throw a concurrent-modification error.
            loot.removeIf(ItemStack::isEmpty);
            return loot;
        }

        @Override
        public MapCodec<? extends IGlobalLootModifier> codec() {
            return CODEC;
        }
    }

    private RareLoot() {
    }
}
