// Stand-in for Minecraft (net.minecraft.world.level.block.StandingSignBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.WoodType;

/**
 * Minecraft's extends SignBlock and is waterloggable; this extends Block directly.
 */
public class StandingSignBlock extends Block {
	public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;
	private final WoodType type;

	public StandingSignBlock(WoodType type, BlockBehaviour.Properties properties) {
		super(properties);
		this.type = type;
	}
}
