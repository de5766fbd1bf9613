// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.player.PlayerEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerEvent {
	public static class Clone {
	}
	public static class NameFormat {
	}
	public static class PlayerChangeGameModeEvent {
	}
	public static class PlayerChangedDimensionEvent {
	}
	public static class PlayerLoggedInEvent {
	}
	public static class PlayerLoggedOutEvent {
	}
	public static class PlayerRespawnEvent {
	}
	public static class StartTracking {
	}
}
