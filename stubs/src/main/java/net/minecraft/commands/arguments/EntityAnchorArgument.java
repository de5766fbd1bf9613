// Stand-in for Minecraft (net.minecraft.commands.arguments.EntityAnchorArgument): only the members this mod calls.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
	public static class Anchor {
	}
}
