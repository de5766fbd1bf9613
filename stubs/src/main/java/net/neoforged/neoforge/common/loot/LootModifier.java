// Stand-in for NeoForge (net.neoforged.neoforge.common.loot.LootModifier): only the members this mod calls.
package net.neoforged.neoforge.common.loot;

import java.util.Optional;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** A global loot modifier with its condition and priority: it changes the loot only where its condition holds. */
public abstract class LootModifier implements IGlobalLootModifier {
	private final Optional<Holder<LootItemCondition>> conditions;
	private final int priority;

	protected LootModifier(Optional<Holder<LootItemCondition>> conditions, int priority) {
		this.conditions = conditions;
		this.priority = priority;
	}

	/** The condition and priority fields every loot modifier codec starts with. */
	protected static <T extends LootModifier> Products.P2<RecordCodecBuilder.Mu<T>, Optional<Holder<LootItemCondition>>, Integer> codecStart(
			RecordCodecBuilder.Instance<T> instance) {
		return instance.group(
				LootItemCondition.CODEC.optionalFieldOf("conditions").forGetter(m -> ((LootModifier) m).conditions),
				Codec.INT.optionalFieldOf("priority", 1000).forGetter(m -> ((LootModifier) m).priority));
	}

	@Override
	public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
		return conditions.map(c -> c.value().test(context)).orElse(true) ? doApply(generatedLoot, context) : generatedLoot;
	}

	protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
}
