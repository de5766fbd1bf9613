// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ViewportEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
	public static class ComputeCameraAngles {
	}
	public static class ComputeFogColor {
	}
	public static class ComputeFov {
	}
	public static class RenderFog {
	}
}
