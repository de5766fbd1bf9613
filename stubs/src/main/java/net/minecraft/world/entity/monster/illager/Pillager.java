// Stand-in for Minecraft (net.minecraft.world.entity.monster.illager.Pillager): only the members this mod calls.
package net.minecraft.world.entity.monster.illager;

public class Pillager {
}
