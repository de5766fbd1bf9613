// Stand-in for Minecraft (net.minecraft.client.model.geom.ModelLayers): only the members this mod calls.
package net.minecraft.client.model.geom;

public class ModelLayers {
	public static final ArmorModelSet<ModelLayerLocation> PLAYER_ARMOR = new ArmorModelSet<>(
			new ModelLayerLocation(null, "helmet"), new ModelLayerLocation(null, "chestplate"),
			new ModelLayerLocation(null, "leggings"), new ModelLayerLocation(null, "boots"));
}
