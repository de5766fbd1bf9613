// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.EntityTeleportEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityTeleportEvent {
	public static class EnderPearl {
	}
	public static class ItemConsumption {
	}
	public static class SpreadPlayersCommand {
	}
	public static class TeleportCommand {
	}
}
