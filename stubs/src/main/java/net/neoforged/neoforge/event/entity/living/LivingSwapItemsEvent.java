// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingSwapItemsEvent {
	public static class Hands {
	}
}
