// Stand-in for Minecraft (net.minecraft.world.entity.TraceableEntity): only the members this mod calls.
package net.minecraft.world.entity;

public interface TraceableEntity {
	Entity getOwner();
}
