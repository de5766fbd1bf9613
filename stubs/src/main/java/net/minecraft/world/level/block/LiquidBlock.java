// Stand-in for Minecraft (net.minecraft.world.level.block.LiquidBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LiquidBlock extends Block {
	public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);

	public LiquidBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
