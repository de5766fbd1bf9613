// Stand-in for Minecraft (net.minecraft.world.level.pathfinder.PathType): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

public enum PathType {
	DAMAGING, DAMAGING_IN_NEIGHBOR, DOOR_WOOD_CLOSED, FIRE, FIRE_IN_NEIGHBOR, LAVA, POWDER_SNOW, STICKY_HONEY, WATER, WATER_BORDER
}
