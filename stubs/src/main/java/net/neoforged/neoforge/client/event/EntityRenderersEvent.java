// Stand-in for NeoForge (net.neoforged.neoforge.client.event.EntityRenderersEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class EntityRenderersEvent {
	public static class AddLayers {
	}
	public static class RegisterLayerDefinitions {
	}
	public static class RegisterRenderers {
	}
}
