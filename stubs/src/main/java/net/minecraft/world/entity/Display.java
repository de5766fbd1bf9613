// Stand-in for Minecraft (net.minecraft.world.entity.Display): only the members this mod calls.
package net.minecraft.world.entity;

public class Display {
	public static class BlockDisplay {
	}
	public static class ItemDisplay {
	}
}
