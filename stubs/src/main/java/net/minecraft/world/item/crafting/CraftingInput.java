// Stand-in for Minecraft (net.minecraft.world.item.crafting.CraftingInput): only the members this mod calls.
package net.minecraft.world.item.crafting;

public class CraftingInput {
}
