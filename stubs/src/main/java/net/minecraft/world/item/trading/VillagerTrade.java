// Stand-in for Minecraft (net.minecraft.world.item.trading.VillagerTrade): only the members this mod calls.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** One trade: the items the villager wants (the second may be empty), the item it gives, and how many times. */
public class VillagerTrade {
	private final ItemStack wants;
	private final ItemStack additionalWants;
	private final ItemStack gives;
	private final int maxUses;

	public VillagerTrade(ItemStack wants, ItemStack additionalWants, ItemStack gives, int maxUses) {
		this.wants = wants;
		this.additionalWants = additionalWants;
		this.gives = gives;
		this.maxUses = maxUses;
	}

	/** The offer of these items (the given item's modifiers, such as a map's search for a structure, are not run). */
	public MerchantOffer getOffer(LootContext context) {
		return new MerchantOffer(wants.copy(), additionalWants.copy(), gives.copy(), maxUses);
	}
}
