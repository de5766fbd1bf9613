// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
	public enum Operation {
		REPLACE
	}

	public RegisterSpawnPlacementsEvent() {
	}

	/**
	 * Empty in this stub; NeoForge records the placement under the given operation.
	 */
	public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType,
			Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
	}
}
