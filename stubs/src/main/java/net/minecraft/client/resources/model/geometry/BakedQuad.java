// Stand-in for Minecraft (net.minecraft.client.resources.model.geometry.BakedQuad): only the members this mod calls.
package net.minecraft.client.resources.model.geometry;

public class BakedQuad {
	private final MaterialInfo materialInfo;

	public BakedQuad(MaterialInfo materialInfo) {
		this.materialInfo = materialInfo;
	}

	public MaterialInfo materialInfo() {
		return materialInfo;
	}
}
