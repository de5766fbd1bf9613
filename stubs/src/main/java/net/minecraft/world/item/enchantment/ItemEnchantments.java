// Stand-in for Minecraft (net.minecraft.world.item.enchantment.ItemEnchantments): only the members this mod calls.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFixedCodec;

public final class ItemEnchantments {
	public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntOpenHashMap<>());
	/** Each enchantment's id with its level. */
	public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(RegistryFixedCodec.create(Registries.ENCHANTMENT), Codec.intRange(1, 255))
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
			// Unlike Minecraft, this stub does not cap a level above 255.
			if (level > 0) enchantments.put(enchantment, Math.max(level, enchantments.getInt(enchantment)));
		}

		public ItemEnchantments toImmutable() { return new ItemEnchantments(enchantments); }
	}
}
