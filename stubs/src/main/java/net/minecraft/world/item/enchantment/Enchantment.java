// Stand-in for Minecraft (net.minecraft.world.item.enchantment.Enchantment): only the members this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class Enchantment {
	private final Component description;
	private final int maxLevel;

	public Enchantment(Component description, int maxLevel) {
		this.description = description;
		this.maxLevel = maxLevel;
	}

	public Component description() { return description; }
	public int getMaxLevel() { return maxLevel; }
	public boolean canEnchant(ItemStack stack) { return false; }
}
