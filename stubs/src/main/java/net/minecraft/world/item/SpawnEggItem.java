// Stand-in for Minecraft (net.minecraft.world.item.SpawnEggItem): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
	public SpawnEggItem(Properties properties) { super(properties); }

	public static EntityType<?> getType(ItemStack stack) { return null; }
}
