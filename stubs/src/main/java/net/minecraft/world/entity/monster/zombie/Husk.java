// Stand-in for Minecraft (net.minecraft.world.entity.monster.zombie.Husk): only the members this mod calls.
package net.minecraft.world.entity.monster.zombie;

public class Husk {
}
