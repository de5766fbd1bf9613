// Stand-in for Minecraft (net.minecraft.client.sounds.SoundManager): only the members this mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
	public void play(SoundInstance sound) {
	}

	public void playDelayed(SoundInstance sound, int delay) {
	}

	public void stop() {
	}

	public WeighedSoundEvents getSoundEvent(Identifier id) {
		return null;
	}
}
