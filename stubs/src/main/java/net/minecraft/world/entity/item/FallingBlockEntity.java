// Stand-in for Minecraft (net.minecraft.world.entity.item.FallingBlockEntity): only the members this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
	public int time;
	public boolean dropItem = true;
	private BlockState blockState;

	public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
		super(type, level);
	}

	/**
	 * Unlike Minecraft, this neither clears the block at pos nor adds the entity to the level.
	 */
	public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
		FallingBlockEntity entity = new FallingBlockEntity(net.minecraft.world.entity.EntityTypes.FALLING_BLOCK, level);
		entity.blockState = state;
		entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
		return entity;
	}

	public BlockState getBlockState() {
		return blockState;
	}

	public void disableDrop() {
		dropItem = false;
	}
}
