// Stand-in for Minecraft (net.minecraft.client.particle.ParticleEngine): only the members this mod calls.
package net.minecraft.client.particle;

public class ParticleEngine {
}
