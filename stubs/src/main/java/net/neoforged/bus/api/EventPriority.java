// Stand-in for NeoForge (net.neoforged.bus.api.EventPriority): only the members this mod calls.
package net.neoforged.bus.api;

public enum EventPriority {
	HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
