// Stand-in for Minecraft (net.minecraft.world.entity.monster.breeze.Breeze): only the members this mod calls.
package net.minecraft.world.entity.monster.breeze;

public class Breeze {
}
