// Stand-in for Minecraft (net.minecraft.client.particle.Particle): only the members this mod calls.
package net.minecraft.client.particle;

public class Particle {
}
