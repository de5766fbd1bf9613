// Stand-in for Minecraft (net.minecraft.core.particles.ItemParticleOption): only the members this mod calls.
package net.minecraft.core.particles;

public class ItemParticleOption {
}
