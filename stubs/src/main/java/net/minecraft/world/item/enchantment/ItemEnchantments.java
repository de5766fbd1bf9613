// Stand-in for Minecraft (net.minecraft.world.item.enchantment.ItemEnchantments): only the members this mod calls.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;

public final class ItemEnchantments {
	public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntOpenHashMap<>());
	/** An enchantment by its id, read from the world's enchantments (so only through registry ops). */
	private static final Codec<Holder<Enchantment>> ENCHANTMENT = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<Enchantment> input) {
			return input.unwrapKey().map(k -> Identifier.CODEC.encodeStart(ops, k.identifier()))
					.orElseGet(() -> DataResult.error(() -> "Not a registered enchantment: " + input));
		}

		@Override
		public <T> DataResult<Holder<Enchantment>> parse(DynamicOps<T> ops, T input) {
			if (!(ops instanceof RegistryOps<T> r)) return DataResult.error(() -> "No registries to read an enchantment from");
			return Identifier.CODEC.parse(ops, input).flatMap(id -> r.registries().lookupOrThrow(Registries.ENCHANTMENT).get(id)
					.<DataResult<Holder<Enchantment>>>map(DataResult::success)
					.orElseGet(() -> DataResult.error(() -> "Unknown enchantment: " + id)));
		}
	};
	/** Each enchantment's id with its level. */
	public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(ENCHANTMENT, Codec.intRange(1, 255))
			.xmap(m -> new ItemEnchantments(new Object2IntOpenHashMap<>(m)), e -> e.enchantments);

	private final Object2IntOpenHashMap<Holder<Enchantment>> enchantments;

	ItemEnchantments(Object2IntOpenHashMap<Holder<Enchantment>> enchantments) { this.enchantments = enchantments; }

	public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getInt(enchantment); }

	public Set<Holder<Enchantment>> keySet() { return enchantments.keySet(); }

	public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return enchantments.object2IntEntrySet(); }

	public int size() { return enchantments.size(); }

	public boolean isEmpty() { return enchantments.isEmpty(); }

	@Override
	public boolean equals(Object o) { return o instanceof ItemEnchantments other && enchantments.equals(other.enchantments); }

	@Override
	public int hashCode() { return enchantments.hashCode(); }

	/** A copy that can be changed, then made into ItemEnchantments again. */
	public static class Mutable {
		private final Object2IntOpenHashMap<Holder<Enchantment>> enchantments;

		public Mutable(ItemEnchantments from) { this.enchantments = new Object2IntOpenHashMap<>(from.enchantments); }

		/** Raises the enchantment to level, keeping a higher level it already has. */
		public void upgrade(Holder<Enchantment> enchantment, int level) {
			if (level > 0) enchantments.put(enchantment, Math.max(level, enchantments.getInt(enchantment)));
		}

		public ItemEnchantments toImmutable() { return new ItemEnchantments(enchantments); }
	}
}
