// Stand-in for Minecraft (net.minecraft.client.renderer.texture.SpriteContents): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.Optional;
import net.minecraft.client.resources.metadata.MetadataSectionType;
import net.minecraft.resources.Identifier;

public class SpriteContents {
	private final Identifier name;
	private final int width;
	private final int height;

	public SpriteContents(Identifier name, int width, int height) {
		this.name = name;
		this.width = width;
		this.height = height;
	}

	public Identifier name() {
		return name;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	/**
	 * Always empty here, while Minecraft returns the section read from the sprite's metadata.
	 */
	public <T> Optional<T> getAdditionalMetadata(MetadataSectionType<T> type) {
		return Optional.empty();
	}
}
