// Stand-in for Minecraft (net.minecraft.world.level.block.entity.ChestBlockEntity): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends RandomizableContainerBlockEntity {
	public ChestBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityTypes.CHEST, pos, state, 27);
	}
}
