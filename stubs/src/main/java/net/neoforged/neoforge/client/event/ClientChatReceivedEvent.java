// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ClientChatReceivedEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
	private final Component message;

	public ClientChatReceivedEvent(Component message) {
		this.message = message;
	}

	public Component getMessage() {
		return message;
	}
}
