// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ClientTickEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class ClientTickEvent {
	public static class Post {
	}
	public static class Pre {
	}
}
