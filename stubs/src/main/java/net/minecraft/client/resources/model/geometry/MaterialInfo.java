// Stand-in for Minecraft (net.minecraft.client.resources.model.geometry.MaterialInfo): only the members this mod calls.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex) {
	public boolean isTinted() {
		return tintIndex != -1;
	}
}
