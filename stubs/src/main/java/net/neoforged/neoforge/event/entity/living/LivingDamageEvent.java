// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingDamageEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDamageEvent {
	public static class Post {
	}
	public static class Pre {
	}
}
