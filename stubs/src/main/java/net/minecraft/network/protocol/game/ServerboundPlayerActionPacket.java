// Stand-in for Minecraft (net.minecraft.network.protocol.game.ServerboundPlayerActionPacket): only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {
	/** What the player did to a block. */
	public enum Action {
		START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK
	}
}
