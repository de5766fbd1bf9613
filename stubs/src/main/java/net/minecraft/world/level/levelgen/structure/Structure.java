// Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.Structure): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
	public static class GenerationContext {
	}
}
