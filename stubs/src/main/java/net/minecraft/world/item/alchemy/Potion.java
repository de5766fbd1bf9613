// Stand-in for Minecraft (net.minecraft.world.item.alchemy.Potion): only the members this mod calls.
package net.minecraft.world.item.alchemy;

public class Potion {
}
