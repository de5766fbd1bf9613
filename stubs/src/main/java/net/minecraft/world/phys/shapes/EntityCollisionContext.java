// Stand-in for Minecraft (net.minecraft.world.phys.shapes.EntityCollisionContext): only the members this mod calls.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext {
}
