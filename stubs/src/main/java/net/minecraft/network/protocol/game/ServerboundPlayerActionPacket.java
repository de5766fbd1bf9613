// Stand-in for Minecraft (net.minecraft.network.protocol.game.ServerboundPlayerActionPacket): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** What the client's player did: to a block (where, on which face), or with the items in hand. */
public class ServerboundPlayerActionPacket {
	private final Action action;

	/**
	 * pos and direction are dropped here, while Minecraft's packet keeps both.
	 */
	public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) {
		this.action = action;
	}

	public Action getAction() {
		return action;
	}

	public enum Action {
		START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, SWAP_ITEM_WITH_OFFHAND
	}
}
