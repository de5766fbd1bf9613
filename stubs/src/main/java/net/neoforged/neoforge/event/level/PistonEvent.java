// Stand-in for NeoForge (net.neoforged.neoforge.event.level.PistonEvent): only the members this mod calls.
package net.neoforged.neoforge.event.level;

public class PistonEvent {
	public static class Pre {
	}
}
