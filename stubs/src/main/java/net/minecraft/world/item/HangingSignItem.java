// Stand-in for Minecraft (net.minecraft.world.item.HangingSignItem): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class HangingSignItem extends StandingAndWallBlockItem {
	/**
	 * Minecraft passes Direction.UP here, where this stub passes null.
	 */
	public HangingSignItem(Block block, Block wallBlock, Properties properties) { super(block, wallBlock, null, properties); }
}
