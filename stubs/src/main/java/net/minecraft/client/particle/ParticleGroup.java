// Stand-in for Minecraft (net.minecraft.client.particle.ParticleGroup): only the members this mod calls.
package net.minecraft.client.particle;

public class ParticleGroup<T> {
}
