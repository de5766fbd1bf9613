// Stand-in for NeoForge (net.neoforged.neoforge.event.level.ExplosionEvent): only the members this mod calls.
package net.neoforged.neoforge.event.level;

public class ExplosionEvent {
	public static class Detonate {
	}
}
