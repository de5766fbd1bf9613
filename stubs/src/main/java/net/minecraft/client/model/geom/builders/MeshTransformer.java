// Stand-in for Minecraft (net.minecraft.client.model.geom.builders.MeshTransformer): only the members this mod calls.
package net.minecraft.client.model.geom.builders;
public interface MeshTransformer { MeshDefinition apply(MeshDefinition mesh); }
