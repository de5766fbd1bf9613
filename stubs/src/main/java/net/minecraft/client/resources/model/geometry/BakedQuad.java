// Stand-in for Minecraft (net.minecraft.client.resources.model.geometry.BakedQuad): only the members this mod calls.
package net.minecraft.client.resources.model.geometry;

public class BakedQuad {
}
