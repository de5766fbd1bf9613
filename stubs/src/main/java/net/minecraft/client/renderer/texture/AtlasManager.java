// Stand-in for Minecraft (net.minecraft.client.renderer.texture.AtlasManager): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class AtlasManager {
	private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

	/**
	 * Never throws here, unlike Minecraft's.
	 */
	public TextureAtlas getAtlasOrThrow(Identifier id) {
		return atlases.computeIfAbsent(id, k -> new TextureAtlas());
	}
}
