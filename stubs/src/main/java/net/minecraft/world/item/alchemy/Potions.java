// Stand-in for Minecraft (net.minecraft.world.item.alchemy.Potions): only the members this mod calls.
package net.minecraft.world.item.alchemy;

public class Potions {
}
