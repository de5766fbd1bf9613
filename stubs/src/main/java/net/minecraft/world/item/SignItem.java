// Stand-in for Minecraft (net.minecraft.world.item.SignItem): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

public class SignItem extends StandingAndWallBlockItem {
	public SignItem(Block block, Block wallBlock, Properties properties) { super(block, wallBlock, Direction.DOWN, properties); }
}
