// Stand-in for Minecraft (net.minecraft.client.renderer.blockentity.BeaconRenderer): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.resources.Identifier;

public class BeaconRenderer {
	public static final Identifier BEAM_LOCATION = Identifier.withDefaultNamespace("textures/entity/beacon_beam.png");
}
