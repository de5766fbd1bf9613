// Stand-in for Minecraft (net.minecraft.world.item.trading.VillagerTrade): only the members this mod calls.
package net.minecraft.world.item.trading;

import net.minecraft.world.level.storage.loot.LootContext;

public class VillagerTrade {
	public MerchantOffer getOffer(LootContext context) { return null; }
}
