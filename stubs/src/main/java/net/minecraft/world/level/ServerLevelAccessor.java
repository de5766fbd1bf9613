// Stand-in for Minecraft (net.minecraft.world.level.ServerLevelAccessor): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface ServerLevelAccessor extends LevelAccessor {
	ServerLevel getLevel();

	/**
	 * Adds only the entity; Minecraft adds its passengers too.
	 */
	default void addFreshEntityWithPassengers(Entity entity) {
		addFreshEntity(entity);
	}
}
