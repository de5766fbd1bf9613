// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
	protected ClientPlayerNetworkEvent() {
	}

	public static class LoggingOut extends ClientPlayerNetworkEvent {
		public LoggingOut() {
		}
	}
}
