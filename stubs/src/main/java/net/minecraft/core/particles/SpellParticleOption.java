// Stand-in for Minecraft (net.minecraft.core.particles.SpellParticleOption): only the members this mod calls.
package net.minecraft.core.particles;

public class SpellParticleOption implements ParticleOptions {
	private final ParticleType<SpellParticleOption> type;
	private final int color;
	private final float power;

	private SpellParticleOption(ParticleType<SpellParticleOption> type, int color, float power) {
		this.type = type;
		this.color = color;
		this.power = power;
	}

	public static SpellParticleOption create(ParticleType<SpellParticleOption> type, int rgb, float power) {
		return new SpellParticleOption(type, rgb, power);
	}

	@Override
	public ParticleType<SpellParticleOption> getType() {
		return type;
	}
}
