// Stand-in for Minecraft (net.minecraft.client.model.geom.ModelLayers): only the members this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public class ModelLayers {
	private static final Identifier PLAYER = Identifier.withDefaultNamespace("player");
	public static final ArmorModelSet<ModelLayerLocation> PLAYER_ARMOR = new ArmorModelSet<>(
			new ModelLayerLocation(PLAYER, "helmet"), new ModelLayerLocation(PLAYER, "chestplate"),
			new ModelLayerLocation(PLAYER, "leggings"), new ModelLayerLocation(PLAYER, "boots"));
}
