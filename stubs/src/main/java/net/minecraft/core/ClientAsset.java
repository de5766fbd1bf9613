// Stand-in for Minecraft (net.minecraft.core.ClientAsset): only the members this mod calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public class ClientAsset {
	/** A texture by id. */
	public record ResourceTexture(Identifier id) {
	}
}
