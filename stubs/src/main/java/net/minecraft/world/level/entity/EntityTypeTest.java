// Stand-in for Minecraft (net.minecraft.world.level.entity.EntityTypeTest): only the members this mod calls.
package net.minecraft.world.level.entity;

public class EntityTypeTest<T, U> {
}
