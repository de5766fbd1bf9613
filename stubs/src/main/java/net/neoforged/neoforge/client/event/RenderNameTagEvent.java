// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderNameTagEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderNameTagEvent {
	public static class CanRender {
	}
}
