// Stand-in for Minecraft (net.minecraft.client.renderer.texture.TextureAtlasSprite): only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
	private final SpriteContents contents;
	private float u0;
	/**
	 * The UVs stay fixed at 0 to 1, the whole texture, while Minecraft's sprites cover their own
	 * atlas region.
	 */
	private float u1 = 1f;
	private float v0;
	private float v1 = 1f;

	public TextureAtlasSprite(SpriteContents contents) {
		this.contents = contents;
	}

	public SpriteContents contents() {
		return contents;
	}

	public float getU0() {
		return u0;
	}

	public float getU1() {
		return u1;
	}

	public float getV0() {
		return v0;
	}

	public float getV1() {
		return v1;
	}

	public float getU(float offset) {
		return u0 + (u1 - u0) * offset;
	}

	public float getV(float offset) {
		return v0 + (v1 - v0) * offset;
	}
}
