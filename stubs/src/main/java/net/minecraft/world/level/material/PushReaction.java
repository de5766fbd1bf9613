// Stand-in for Minecraft (net.minecraft.world.level.material.PushReaction): only the members this mod calls.
package net.minecraft.world.level.material;

public enum PushReaction {
	NORMAL, IMMOVEABLE, POPPED, IGNORE_ENTITY
}
