// Stand-in for Minecraft (net.minecraft.world.level.block.DispenserBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class DispenserBlock extends Block {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

	public DispenserBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
