// Stand-in for Minecraft (net.minecraft.world.item.trading.MerchantOffer): only the members this mod calls.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
	private final ItemStack costA;
	private final ItemStack costB;
	private final ItemStack result;
	private final int maxUses;

	public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int maxUses) {
		this.costA = costA;
		this.costB = costB;
		this.result = result;
		this.maxUses = maxUses;
	}

	/**
	 * Gives the stored stack as is; Minecraft adjusts its count for demand and discounts.
	 */
	public ItemStack getCostA() { return costA; }
	public ItemStack getCostB() { return costB; }
	public ItemStack getResult() { return result; }
	public int getMaxUses() { return maxUses; }
}
