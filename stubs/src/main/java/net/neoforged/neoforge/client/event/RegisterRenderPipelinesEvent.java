// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterRenderPipelinesEvent {
}
