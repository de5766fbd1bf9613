// Stand-in for Minecraft (net.minecraft.world.item.component.Consumables): only the members this mod calls.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemUseAnimation;

public class Consumables {
	public static Consumable.Builder defaultFood() { return Consumable.builder().consumeSeconds(1.6f).animation(ItemUseAnimation.EAT); }

	/**
	 * Unlike Minecraft, this sets no drink sound and keeps particles on.
	 */
	public static Consumable.Builder defaultDrink() { return Consumable.builder().consumeSeconds(1.6f).animation(ItemUseAnimation.DRINK); }
}
