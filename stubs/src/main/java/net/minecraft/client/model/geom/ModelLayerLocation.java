// Stand-in for Minecraft (net.minecraft.client.model.geom.ModelLayerLocation): only the members this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public record ModelLayerLocation(Identifier model, String layer) {
}
