// Stand-in for NeoForge (net.neoforged.neoforge.client.event.InputEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class InputEvent {
	public static class InteractionKeyMappingTriggered {
	}
	public static class MouseScrollingEvent {
	}
}
