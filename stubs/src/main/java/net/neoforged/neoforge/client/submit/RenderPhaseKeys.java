// Stand-in for NeoForge (net.neoforged.neoforge.client.submit.RenderPhaseKeys): only the members this mod calls.
package net.neoforged.neoforge.client.submit;

import net.minecraft.resources.Identifier;

/** Named points in the frame where submitted geometry is drawn. */
public final class RenderPhaseKeys {
	public static final Identifier AFTER_TERRAIN = Identifier.fromNamespaceAndPath("neoforge", "after_terrain");

	private RenderPhaseKeys() {
	}
}
