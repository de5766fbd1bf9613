// Stand-in for Minecraft (net.minecraft.world.item.MapItem): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
	public MapItem(Properties properties) { super(properties); }

	public static ItemStack create(ServerLevel level, int x, int z, byte scale, boolean trackPosition, boolean unlimitedTracking) {
		return new ItemStack(Items.FILLED_MAP);
	}

	public static void renderBiomePreviewMap(ServerLevel level, ItemStack stack) {}

	/**
	 * Always null here; Minecraft returns the map's saved data when present.
	 */
	public static MapItemSavedData getSavedData(ItemStack stack, Level level) { return null; }
}
