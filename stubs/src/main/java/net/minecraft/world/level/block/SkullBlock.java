// Stand-in for Minecraft (net.minecraft.world.level.block.SkullBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Minecraft's also takes a skull type, extending AbstractSkullBlock.
 */
public class SkullBlock extends Block {
	public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;

	public SkullBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
