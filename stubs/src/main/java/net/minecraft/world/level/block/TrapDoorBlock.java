// Stand-in for Minecraft (net.minecraft.world.level.block.TrapDoorBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * Lacks Minecraft's POWERED and WATERLOGGED properties and its open and close handling.
 */
public class TrapDoorBlock extends HorizontalDirectionalBlock {
	public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
	public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
	private final BlockSetType type;

	public TrapDoorBlock(BlockSetType type, BlockBehaviour.Properties properties) {
		super(properties);
		this.type = type;
	}
}
