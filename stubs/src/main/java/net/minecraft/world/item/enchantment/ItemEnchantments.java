// Stand-in for Minecraft (net.minecraft.world.item.enchantment.ItemEnchantments): only the members this mod calls.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.Set;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
	public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntOpenHashMap<>());

	private final Object2IntOpenHashMap<Holder<Enchantment>> enchantments;

	ItemEnchantments(Object2IntOpenHashMap<Holder<Enchantment>> enchantments) { this.enchantments = enchantments; }

	public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getInt(enchantment); }

	public Set<Holder<Enchantment>> keySet() { return enchantments.keySet(); }

	public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return enchantments.object2IntEntrySet(); }

	public int size() { return enchantments.size(); }

	public boolean isEmpty() { return enchantments.isEmpty(); }
}
