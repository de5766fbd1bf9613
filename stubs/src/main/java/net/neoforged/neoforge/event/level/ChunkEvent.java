// Stand-in for NeoForge (net.neoforged.neoforge.event.level.ChunkEvent): only the members this mod calls.
package net.neoforged.neoforge.event.level;

public class ChunkEvent {
	public static class Load {
	}
}
