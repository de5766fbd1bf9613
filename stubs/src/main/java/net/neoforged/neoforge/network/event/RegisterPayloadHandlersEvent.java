// Stand-in for NeoForge (net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent): only the members this mod calls.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
	public RegisterPayloadHandlersEvent() {
	}

	public PayloadRegistrar registrar(String version) {
		return new PayloadRegistrar(version);
	}
}
