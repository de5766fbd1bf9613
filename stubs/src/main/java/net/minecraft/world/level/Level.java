// Stand-in for Minecraft (net.minecraft.world.level.Level): only the members this mod calls.
package net.minecraft.world.level;

public class Level {
	public static class ExplosionInteraction {
	}
}
