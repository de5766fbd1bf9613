// Stand-in for Minecraft (net.minecraft.world.item.crafting.PlacementInfo): only the members this mod calls.
package net.minecraft.world.item.crafting;

import java.util.List;

public final class PlacementInfo {
	/**
	 * Always empty here, unlike Minecraft's.
	 */
	public List<Ingredient> ingredients() { return List.of(); }
}
