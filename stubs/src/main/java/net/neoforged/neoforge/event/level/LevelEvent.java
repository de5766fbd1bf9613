// Stand-in for NeoForge (net.neoforged.neoforge.event.level.LevelEvent): only the members this mod calls.
package net.neoforged.neoforge.event.level;

public class LevelEvent {
	public static class Save {
	}
}
