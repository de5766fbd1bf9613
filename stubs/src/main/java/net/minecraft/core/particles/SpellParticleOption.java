// Stand-in for Minecraft (net.minecraft.core.particles.SpellParticleOption): only the members this mod calls.
package net.minecraft.core.particles;

public class SpellParticleOption {
}
