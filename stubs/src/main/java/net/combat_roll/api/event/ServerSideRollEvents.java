// Stand-in for Combat Roll (net.combat_roll.api.event.ServerSideRollEvents): only the members this mod calls.
package net.combat_roll.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Server-side roll events. */
public final class ServerSideRollEvents {
	/** A player starts a roll with that velocity. */
	@FunctionalInterface
	public interface PlayerStartRolling {
		void onPlayerStartedRolling(ServerPlayer player, Vec3 velocity);
	}

	public static final Event<PlayerStartRolling> PLAYER_START_ROLLING = new Event<>();

	private ServerSideRollEvents() {
	}
}
