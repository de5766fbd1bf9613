// Stand-in for NeoForge (net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class CustomizeGuiOverlayEvent {
	public static class BossEventProgress {
	}
}
