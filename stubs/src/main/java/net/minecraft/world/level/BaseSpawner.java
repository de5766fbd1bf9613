// Stand-in for Minecraft (net.minecraft.world.level.BaseSpawner): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class BaseSpawner {
	private EntityType<?> entityType;

	public void setEntityId(EntityType<?> type) {
		this.entityType = type;
	}

	public Entity getOrCreateDisplayEntity(Level level, BlockPos pos) {
		// Always null here, unlike Minecraft.
		return null;
	}
}
