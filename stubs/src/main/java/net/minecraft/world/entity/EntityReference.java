// Stand-in for Minecraft (net.minecraft.world.entity.EntityReference): only the members this mod calls.
package net.minecraft.world.entity;

/**
 * Empty in this stub; Minecraft's holds an entity's UUID.
 */
public final class EntityReference<T> {
}
