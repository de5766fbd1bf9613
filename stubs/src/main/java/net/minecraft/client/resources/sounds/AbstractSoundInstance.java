// Stand-in for Minecraft (net.minecraft.client.resources.sounds.AbstractSoundInstance): only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
	protected final Identifier identifier;
	protected final SoundSource source;
	protected final RandomSource random;
	protected float volume = 1f;
	protected float pitch = 1f;
	protected double x;
	protected double y;
	protected double z;
	protected boolean looping;
	protected int delay;
	/**
	 * Defaults to no attenuation here, while Minecraft's AbstractSoundInstance defaults to linear
	 * falloff with distance.
	 */
	protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.NONE;
	protected boolean relative;

	protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
		this(sound.location(), source, random);
	}

	protected AbstractSoundInstance(Identifier identifier, SoundSource source, RandomSource random) {
		this.identifier = identifier;
		this.source = source;
		this.random = random;
	}

	@Override
	public Identifier getIdentifier() {
		return identifier;
	}

	@Override
	public SoundSource getSource() {
		return source;
	}

	@Override
	public boolean isRelative() {
		return relative;
	}

	public boolean canStartSilent() {
		return false;
	}
}
