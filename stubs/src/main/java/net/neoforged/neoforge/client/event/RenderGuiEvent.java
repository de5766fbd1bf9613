// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderGuiEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderGuiEvent {
	public static class Post {
	}
}
