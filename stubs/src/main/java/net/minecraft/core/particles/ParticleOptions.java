// Stand-in for Minecraft (net.minecraft.core.particles.ParticleOptions): only the members this mod calls.
package net.minecraft.core.particles;

/** A particle to show: its type and the type's data. */
public interface ParticleOptions {
	ParticleType<?> getType();
}
