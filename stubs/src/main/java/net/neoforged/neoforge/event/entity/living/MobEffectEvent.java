// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.MobEffectEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class MobEffectEvent {
	public static class Added {
	}
	public static class Applicable {
		public static class Result {
		}
	}
}
