// Stand-in for Minecraft (net.minecraft.client.model.geom.ModelLayerLocation): only the members this mod calls.
package net.minecraft.client.model.geom;

public class ModelLayerLocation {
}
