// Stand-in for Minecraft (net.minecraft.world.item.trading.TradeSet): only the members this mod calls.
package net.minecraft.world.item.trading;

import java.util.List;
import net.minecraft.resources.ResourceKey;

/** The trades a villager of one profession and level may offer, and how many of them it offers. */
public record TradeSet(List<ResourceKey<VillagerTrade>> trades, int amount) {
}
