// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingEntityUseItemEvent {
	public static class Finish {
	}
	public static class Start {
	}
}
