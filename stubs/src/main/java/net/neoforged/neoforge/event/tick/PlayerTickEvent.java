// Stand-in for NeoForge (net.neoforged.neoforge.event.tick.PlayerTickEvent): only the members this mod calls.
package net.neoforged.neoforge.event.tick;

public class PlayerTickEvent {
	public static class Post {
	}
	public static class Pre {
	}
}
