// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderHandEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderHandEvent extends Event implements ICancellableEvent {
	public RenderHandEvent() {
	}
}
