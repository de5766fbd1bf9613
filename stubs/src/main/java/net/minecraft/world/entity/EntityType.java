// Stand-in for Minecraft (net.minecraft.world.entity.EntityType): only the members this mod calls.
package net.minecraft.world.entity;

public class EntityType<T> {
	public static class Builder<T> {
	}
}
