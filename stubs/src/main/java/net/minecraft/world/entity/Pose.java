// Stand-in for Minecraft (net.minecraft.world.entity.Pose): only the members this mod calls.
package net.minecraft.world.entity;

public enum Pose {
	STANDING,
	FALL_FLYING,
	SLEEPING,
	SWIMMING,
	SPIN_ATTACK,
	CROUCHING
}
