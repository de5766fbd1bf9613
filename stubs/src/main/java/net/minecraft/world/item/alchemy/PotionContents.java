// Stand-in for Minecraft (net.minecraft.world.item.alchemy.PotionContents): only the members this mod calls.
package net.minecraft.world.item.alchemy;

public class PotionContents {
}
