// Stand-in for Minecraft (net.minecraft.commands.arguments.EntityAnchorArgument): only the members this mod calls.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
	/** Which point of an entity to look from or at. */
	public enum Anchor {
		FEET,
		EYES
	}
}
