// Stand-in for Minecraft (net.minecraft.world.item.ItemStackTemplate): only the members this mod calls.
package net.minecraft.world.item;

public record ItemStackTemplate(Item item, int count) {
}
