// Stand-in for Minecraft (net.minecraft.client.renderer.texture.TextureAtlas): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;
import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
	public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
	public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");
	private GpuTextureView textureView;

	public GpuTextureView getTextureView() {
		return textureView;
	}

	/**
	 * Any id gives a new 16 by 16 sprite here, while Minecraft looks up the sprite stitched into
	 * the atlas.
	 */
	public TextureAtlasSprite getSprite(Identifier id) {
		return new TextureAtlasSprite(new SpriteContents(id, 16, 16));
	}
}
