// Stand-in for Minecraft (net.minecraft.world.entity.animal.sheep.Sheep): only the members this mod calls.
package net.minecraft.world.entity.animal.sheep;

public class Sheep {
}
