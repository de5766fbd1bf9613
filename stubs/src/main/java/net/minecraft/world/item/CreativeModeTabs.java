// Stand-in for Minecraft (net.minecraft.world.item.CreativeModeTabs): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;

public class CreativeModeTabs {
	public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = null;
	public static final ResourceKey<CreativeModeTab> NATURAL_BLOCKS = null;
	public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = null;
	public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = null;
	public static final ResourceKey<CreativeModeTab> INGREDIENTS = null;

	public static boolean tryRebuildTabContents(FeatureFlagSet flags, boolean hasPermissions, RegistryAccess registries) { return false; }
}
