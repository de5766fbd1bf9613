// Stand-in for NeoForge (net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent): only the members this mod calls.
package net.neoforged.neoforge.client.renderstate;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
	public RegisterRenderStateModifiersEvent() {
	}

	public void registerAvatarEntityModifier(AvatarRenderStateModifier modifier) {
	}
}
