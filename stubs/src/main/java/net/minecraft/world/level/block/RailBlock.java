// Stand-in for Minecraft (net.minecraft.world.level.block.RailBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.RailShape;

/**
 * Minecraft's extends BaseRailBlock and adds WATERLOGGED; this extends Block.
 */
public class RailBlock extends Block {
	public static final EnumProperty<RailShape> SHAPE = BlockStateProperties.RAIL_SHAPE;

	public RailBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
