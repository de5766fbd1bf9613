// Stand-in for NeoForge (net.neoforged.neoforge.client.event.MovementInputUpdateEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class MovementInputUpdateEvent extends PlayerEvent {
	private final ClientInput input;

	public MovementInputUpdateEvent(Player player, ClientInput input) {
		super(player);
		this.input = input;
	}

	public ClientInput getInput() {
		return input;
	}
}
