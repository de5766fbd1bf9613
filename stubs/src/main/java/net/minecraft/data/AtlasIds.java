// Stand-in for Minecraft (net.minecraft.data.AtlasIds): only the members this mod calls.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public final class AtlasIds {
	public static final Identifier GUI = Identifier.withDefaultNamespace("gui");
	public static final Identifier PARTICLES = Identifier.withDefaultNamespace("particles");

	private AtlasIds() {
	}
}
