// Stand-in for Minecraft (net.minecraft.client.sounds.SoundManager): only the members this mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
	/** A sound the client plays goes first to the play event, whose listeners may change or drop it (nothing is heard). */
	public void play(SoundInstance sound) {
		NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound));
	}

	public void playDelayed(SoundInstance sound, int delay) {
		// The delay is ignored; Minecraft plays the sound that many ticks later.
		play(sound);
	}

	public void stop() {
	}

	public WeighedSoundEvents getSoundEvent(Identifier id) {
		return null;
	}
}
