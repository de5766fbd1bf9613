// Stand-in for NeoForge (net.neoforged.neoforge.event.level.BlockEvent): only the members this mod calls.
package net.neoforged.neoforge.event.level;

public class BlockEvent {
	public static class EntityMultiPlaceEvent {
	}
	public static class EntityPlaceEvent {
	}
	public static class FarmlandTrampleEvent {
	}
}
