// Stand-in for Minecraft (net.minecraft.world.entity.monster.Blaze): only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Blaze {
}
