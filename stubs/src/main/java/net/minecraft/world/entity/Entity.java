// Stand-in for Minecraft (net.minecraft.world.entity.Entity): only the members this mod calls.
package net.minecraft.world.entity;

public class Entity {
	public static class MoveFunction {
	}
	public static class RemovalReason {
	}
}
