// Stand-in for Minecraft (net.minecraft.client.model.geom.builders.LayerDefinition): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
}
