// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderGuiLayerEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderGuiLayerEvent {
	public static class Pre {
	}
}
