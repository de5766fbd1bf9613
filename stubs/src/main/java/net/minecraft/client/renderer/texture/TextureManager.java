// Stand-in for Minecraft (net.minecraft.client.renderer.texture.TextureManager): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
	private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

	public void register(Identifier id, AbstractTexture texture) {
		textures.put(id, texture);
	}

	public void release(Identifier id) {
		// Unlike Minecraft, the removed texture is not closed.
		textures.remove(id);
	}
}
