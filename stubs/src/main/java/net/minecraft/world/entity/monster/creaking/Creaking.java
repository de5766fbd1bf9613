// Stand-in for Minecraft (net.minecraft.world.entity.monster.creaking.Creaking): only the members this mod calls.
package net.minecraft.world.entity.monster.creaking;

public class Creaking {
}
