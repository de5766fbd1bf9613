// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderFrameEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent {
	public static class Post {
	}
	public static class Pre {
	}
}
