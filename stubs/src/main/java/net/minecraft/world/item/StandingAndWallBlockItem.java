// Stand-in for Minecraft (net.minecraft.world.item.StandingAndWallBlockItem): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

public class StandingAndWallBlockItem extends BlockItem {
	public StandingAndWallBlockItem(Block block, Block wallBlock, Direction attachmentDirection, Properties properties) {
		super(block, properties);
		// attachmentDirection is ignored here.
		BY_BLOCK.put(wallBlock, this);
	}
}
