// Stand-in for Minecraft (net.minecraft.world.level.block.RedstoneWireBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class RedstoneWireBlock extends Block {
	public static final IntegerProperty POWER = IntegerProperty.create("power", 0, 15);

	public RedstoneWireBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
