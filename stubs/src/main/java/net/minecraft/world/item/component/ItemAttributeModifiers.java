// Stand-in for Minecraft (net.minecraft.world.item.component.ItemAttributeModifiers): only the members this mod calls.
package net.minecraft.world.item.component;

public class ItemAttributeModifiers {
	public static class Builder {
	}
}
