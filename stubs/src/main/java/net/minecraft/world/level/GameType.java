// Stand-in for Minecraft (net.minecraft.world.level.GameType): only the members this mod calls.
package net.minecraft.world.level;

public enum GameType {
	SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
