// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity;

public class RegisterSpawnPlacementsEvent {
	public static class Operation {
	}
}
