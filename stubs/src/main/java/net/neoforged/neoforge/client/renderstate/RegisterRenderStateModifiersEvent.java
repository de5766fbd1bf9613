// Stand-in for NeoForge (net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent): only the members this mod calls.
package net.neoforged.neoforge.client.renderstate;

public class RegisterRenderStateModifiersEvent {
}
