// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.MobSpawnEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class MobSpawnEvent {
	public static class SpawnPlacementCheck {
		public static class Result {
		}
	}
}
