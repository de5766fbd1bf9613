// Stand-in for Minecraft (net.minecraft.client.model.geom.EntityModelSet): only the members this mod calls.
package net.minecraft.client.model.geom;

public class EntityModelSet {
	public ModelPart bakeLayer(ModelLayerLocation layer) {
		// Always an empty part; Minecraft bakes the registered layer.
		return new ModelPart();
	}
}
