// Stand-in for Minecraft (net.minecraft.world.item.ToolMaterial): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public record ToolMaterial(TagKey<Block> incorrectBlocksForDrops, int durability, float speed, float attackDamageBonus,
		int enchantmentValue, TagKey<Item> repairItems) {
	/**
	 * Tags are null in these constants, unlike Minecraft's, which name block and repair-item tags.
	 */
	public static final ToolMaterial WOOD = new ToolMaterial(null, 59, 2.0f, 0.0f, 15, null);
	public static final ToolMaterial STONE = new ToolMaterial(null, 131, 4.0f, 1.0f, 5, null);
	public static final ToolMaterial IRON = new ToolMaterial(null, 250, 6.0f, 2.0f, 14, null);
	public static final ToolMaterial GOLD = new ToolMaterial(null, 32, 12.0f, 0.0f, 22, null);
	public static final ToolMaterial DIAMOND = new ToolMaterial(null, 1561, 8.0f, 3.0f, 10, null);
	public static final ToolMaterial NETHERITE = new ToolMaterial(null, 2031, 9.0f, 4.0f, 15, null);
}
