// Stand-in for Minecraft (net.minecraft.client.resources.sounds.SimpleSoundInstance): only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
	public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, double x, double y, double z) {
		// This stub gives such a positioned sound no attenuation, whereas Minecraft's constructor
		// uses linear attenuation so the sound fades with distance.
		this(sound.location(), source, volume, pitch, random, false, 0, SoundInstance.Attenuation.NONE, x, y, z, false);
	}

	public SimpleSoundInstance(Identifier identifier, SoundSource source, float volume, float pitch, RandomSource random, boolean looping, int delay,
			SoundInstance.Attenuation attenuation, double x, double y, double z, boolean relative) {
		super(identifier, source, random);
		this.volume = volume;
		this.pitch = pitch;
		this.looping = looping;
		this.delay = delay;
		this.attenuation = attenuation;
		this.x = x;
		this.y = y;
		this.z = z;
		this.relative = relative;
	}

	public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
		return forUI(sound.value(), pitch, 0.25f);
	}

	public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
		return new SimpleSoundInstance(sound.location(), SoundSource.UI, volume, pitch, SoundInstance.createUnseededRandom(), false, 0,
				SoundInstance.Attenuation.NONE, 0, 0, 0, true);
	}

	public static SimpleSoundInstance forLocalAmbience(SoundEvent sound, float pitch, float volume) {
		return new SimpleSoundInstance(sound.location(), SoundSource.AMBIENT, volume, pitch, SoundInstance.createUnseededRandom(), false, 0,
				SoundInstance.Attenuation.NONE, 0, 0, 0, true);
	}
}
