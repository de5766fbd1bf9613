// Stand-in for Minecraft (net.minecraft.world.level.block.entity.TheEndPortalBlockEntity): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class TheEndPortalBlockEntity extends BlockEntity {
	protected TheEndPortalBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	/**
	 * True for every face, unlike Minecraft, which renders only the up and down faces.
	 */
	public boolean shouldRenderFace(Direction direction) {
		return true;
	}
}
