// Stand-in for Minecraft (net.minecraft.world.level.block.CandleCakeBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CandleCakeBlock extends Block {
	public static final BooleanProperty LIT = BlockStateProperties.LIT;

	public CandleCakeBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	public static boolean canLight(BlockState state) {
		return state.getBlock() instanceof CandleCakeBlock && !state.getValue(LIT);
	}
}
