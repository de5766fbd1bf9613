// Stand-in for Minecraft (net.minecraft.world.level.block.SaplingBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Keeps treeGrower without Minecraft's STAGE advance or tree growth.
 */
public class SaplingBlock extends Block {
	public static final IntegerProperty STAGE = BlockStateProperties.STAGE;
	private final TreeGrower treeGrower;

	public SaplingBlock(TreeGrower treeGrower, BlockBehaviour.Properties properties) {
		super(properties);
		this.treeGrower = treeGrower;
	}
}
