// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.LootTable): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;

public class LootTable {
	public static final LootTable EMPTY = new LootTable();

	public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
		return new ObjectArrayList<>();
	}
}
