// Stand-in for NeoForge (net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent): only the members this mod calls.
package net.neoforged.neoforge.client.network.event;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class RegisterClientPayloadHandlersEvent extends Event implements IModBusEvent {
	public RegisterClientPayloadHandlersEvent() {
	}

	public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
		NetworkRegistry.registerClient(type, handler);
	}
}
