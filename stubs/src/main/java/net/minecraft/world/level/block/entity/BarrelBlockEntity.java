// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BarrelBlockEntity): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends RandomizableContainerBlockEntity {
	public BarrelBlockEntity(BlockPos pos, BlockState state) {
		// Null type, unlike Minecraft.
		super(null, pos, state, 27);
	}
}
