// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.player.PlayerXpEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerXpEvent {
	public static class LevelChange {
	}
	public static class PickupXp {
	}
	public static class XpChange {
	}
}
