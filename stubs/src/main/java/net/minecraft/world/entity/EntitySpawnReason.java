// Stand-in for Minecraft (net.minecraft.world.entity.EntitySpawnReason): only the members this mod calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
	NATURAL,
	CHUNK_GENERATION,
	SPAWNER,
	TRIAL_SPAWNER,
	PATROL,
	REINFORCEMENT,
	JOCKEY,
	STRUCTURE,
	BREEDING,
	MOB_SUMMONED,
	CONVERSION,
	EVENT,
	COMMAND,
	SPAWN_ITEM_USE,
	TRIGGERED,
	LOAD
}
