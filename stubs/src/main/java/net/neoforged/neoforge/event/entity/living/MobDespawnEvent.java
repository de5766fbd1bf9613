// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.MobDespawnEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class MobDespawnEvent {
	public static class Result {
	}
}
