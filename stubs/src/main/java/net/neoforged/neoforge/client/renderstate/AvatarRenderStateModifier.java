// Stand-in for NeoForge (net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier): only the members this mod calls.
package net.neoforged.neoforge.client.renderstate;

public class AvatarRenderStateModifier {
}
