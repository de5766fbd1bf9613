// Stand-in for Minecraft (net.minecraft.core.particles.DustColorTransitionOptions): only the members this mod calls.
package net.minecraft.core.particles;

public class DustColorTransitionOptions implements ParticleOptions {
	private final int fromColor;
	private final int toColor;
	private final float scale;

	public DustColorTransitionOptions(int fromColor, int toColor, float scale) {
		this.fromColor = fromColor;
		this.toColor = toColor;
		// Unclamped here; Minecraft clamps scale to 0.01 through 4.
		this.scale = scale;
	}

	public float getScale() {
		return scale;
	}

	@Override
	public ParticleType<DustColorTransitionOptions> getType() {
		return ParticleTypes.DUST_COLOR_TRANSITION;
	}
}
