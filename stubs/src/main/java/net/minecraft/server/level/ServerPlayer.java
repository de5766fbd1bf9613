// Stand-in for Minecraft (net.minecraft.server.level.ServerPlayer): only the members this mod calls.
package net.minecraft.server.level;

public class ServerPlayer {
	public static class RespawnConfig {
	}
}
