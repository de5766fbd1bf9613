// Stand-in for Minecraft (net.minecraft.client.particle.ParticleEngine): only the members this mod calls.
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;

public class ParticleEngine {
	private final Map<SingleQuadParticle.Layer, ParticleGroup<?>> particles = new HashMap<>();
	private int count;

	public void add(Particle particle) {
		count++;
	}

	public String countParticles() {
		return String.valueOf(count);
	}
}
