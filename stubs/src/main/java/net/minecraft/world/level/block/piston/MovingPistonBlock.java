// Stand-in for Minecraft (net.minecraft.world.level.block.piston.MovingPistonBlock): only the members this mod calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class MovingPistonBlock extends Block {

	public MovingPistonBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
