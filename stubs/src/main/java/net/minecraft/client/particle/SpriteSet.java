// Stand-in for Minecraft (net.minecraft.client.particle.SpriteSet): only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteSet {
	TextureAtlasSprite get(int index, int max);

	TextureAtlasSprite first();
}
