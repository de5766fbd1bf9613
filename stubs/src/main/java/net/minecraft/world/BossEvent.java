// Stand-in for Minecraft (net.minecraft.world.BossEvent): only the members this mod calls.
package net.minecraft.world;

public class BossEvent {
	public static class BossBarColor {
	}
	public static class BossBarOverlay {
	}
}
