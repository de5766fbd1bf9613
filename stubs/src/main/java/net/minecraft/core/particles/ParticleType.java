// Stand-in for Minecraft (net.minecraft.core.particles.ParticleType): only the members this mod calls.
package net.minecraft.core.particles;

public class ParticleType<T> {
}
