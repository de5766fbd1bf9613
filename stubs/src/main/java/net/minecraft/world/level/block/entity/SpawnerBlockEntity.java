// Stand-in for Minecraft (net.minecraft.world.level.block.entity.SpawnerBlockEntity): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
	private final BaseSpawner spawner = new BaseSpawner();

	public SpawnerBlockEntity(BlockPos pos, BlockState state) {
		super(null, pos, state);
	}

	/**
	 * The random source is ignored here, unlike Minecraft, which passes it on to the spawner.
	 */
	public void setEntityId(EntityType<?> type, RandomSource random) {
		spawner.setEntityId(type);
	}

	public BaseSpawner getSpawner() {
		return spawner;
	}
}
