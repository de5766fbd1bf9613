// Stand-in for Minecraft (net.minecraft.world.entity.monster.Ghast): only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Ghast {
}
