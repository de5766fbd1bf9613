// Stand-in for NeoForge (net.neoforged.neoforge.event.tick.LevelTickEvent): only the members this mod calls.
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
	public static class Post {
	}
}
