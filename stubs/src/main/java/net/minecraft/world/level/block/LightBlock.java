// Stand-in for Minecraft (net.minecraft.world.level.block.LightBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LightBlock extends Block {
	public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);

	public LightBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
