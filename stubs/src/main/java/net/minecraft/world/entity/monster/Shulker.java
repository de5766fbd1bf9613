// Stand-in for Minecraft (net.minecraft.world.entity.monster.Shulker): only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Shulker {
}
