// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RenderLivingEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderLivingEvent {
	public static class Post<T, U, V> {
	}
	public static class Pre<T, U, V> {
	}
}
