// Stand-in for Minecraft (net.minecraft.network.protocol.game.ServerboundPlayerActionPacket): only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {
	public static class Action {
	}
}
