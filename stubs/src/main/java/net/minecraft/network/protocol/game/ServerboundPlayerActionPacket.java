// Stand-in for Minecraft (net.minecraft.network.protocol.game.ServerboundPlayerActionPacket): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** What the client's player did: to a block, or with the items in hand. */
public class ServerboundPlayerActionPacket {
	private final Action action;
	private final BlockPos pos;
	private final Direction direction;

	public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) {
		this.action = action;
		this.pos = pos;
		this.direction = direction;
	}

	public Action getAction() {
		return action;
	}

	public enum Action {
		START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, SWAP_ITEM_WITH_OFFHAND
	}
}
