// Stand-in for Minecraft (net.minecraft.world.entity.player.PlayerModelType): only the members this mod calls.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
	SLIM,
	WIDE
}
