// Stand-in for Minecraft (net.minecraft.client.particle.SingleQuadParticle): only the members this mod calls.
package net.minecraft.client.particle;

public class SingleQuadParticle {
	public static class Layer {
	}
}
