// Stand-in for Minecraft (net.minecraft.client.renderer.texture.MissingTextureAtlasSprite): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class MissingTextureAtlasSprite {
	private static final Identifier LOCATION = Identifier.withDefaultNamespace("missingno");

	public static Identifier getLocation() {
		return LOCATION;
	}
}
