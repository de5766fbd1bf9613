// Stand-in for Minecraft (net.minecraft.client.model.geom.builders.CubeListBuilder): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
	private int xTexOffs;
	private int yTexOffs;

	public static CubeListBuilder create() {
		return new CubeListBuilder();
	}

	public CubeListBuilder texOffs(int x, int y) {
		this.xTexOffs = x;
		this.yTexOffs = y;
		return this;
	}

	/**
	 * No cube is kept, unlike Minecraft.
	 */
	public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
		return this;
	}
}
