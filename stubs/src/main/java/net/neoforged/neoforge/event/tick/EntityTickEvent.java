// Stand-in for NeoForge (net.neoforged.neoforge.event.tick.EntityTickEvent): only the members this mod calls.
package net.neoforged.neoforge.event.tick;

public class EntityTickEvent {
	public static class Post {
	}
	public static class Pre {
	}
}
