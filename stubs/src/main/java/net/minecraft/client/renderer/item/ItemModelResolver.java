// Stand-in for Minecraft (net.minecraft.client.renderer.item.ItemModelResolver): only the members this mod calls.
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
}
