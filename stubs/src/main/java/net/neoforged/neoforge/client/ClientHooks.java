// Stand-in for NeoForge (net.neoforged.neoforge.client.ClientHooks): only the members this mod calls.
package net.neoforged.neoforge.client;

import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientHooks {
	private ClientHooks() {
	}

	/** Posts a CalculatePlayerTurnEvent and gives it back. */
	public static CalculatePlayerTurnEvent getTurnPlayerValues(double mouseSensitivity, boolean cinematicCameraEnabled) {
		return NeoForge.EVENT_BUS.post(new CalculatePlayerTurnEvent(mouseSensitivity, cinematicCameraEnabled));
	}
}
