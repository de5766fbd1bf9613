// Stand-in for Minecraft (net.minecraft.world.entity.EntityProcessor): only the members this mod calls.
package net.minecraft.world.entity;

@FunctionalInterface
public interface EntityProcessor {
	EntityProcessor NOP = entity -> entity;

	Entity process(Entity entity);
}
