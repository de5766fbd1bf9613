// Stand-in for Minecraft (net.minecraft.client.particle.ParticleGroup): only the members this mod calls.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.Queue;

public class ParticleGroup<P extends Particle> {
	final Queue<P> particles = new ArrayDeque<>();
}
