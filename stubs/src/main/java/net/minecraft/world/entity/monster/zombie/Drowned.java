// Stand-in for Minecraft (net.minecraft.world.entity.monster.zombie.Drowned): only the members this mod calls.
package net.minecraft.world.entity.monster.zombie;

public class Drowned {
}
