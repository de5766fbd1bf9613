// Stand-in for Minecraft (net.minecraft.client.resources.sounds.AbstractTickableSoundInstance): only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance {
	private boolean stopped;

	protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
		super(sound, source, random);
	}

	protected final void stop() {
		// Nothing reads this flag here; Minecraft exposes it through isStopped().
		stopped = true;
	}

	public abstract void tick();
}
