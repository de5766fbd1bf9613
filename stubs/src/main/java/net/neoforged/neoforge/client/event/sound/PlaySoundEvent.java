// Stand-in for NeoForge (net.neoforged.neoforge.client.event.sound.PlaySoundEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;

/** A sound about to play; setting it to null plays nothing. */
public class PlaySoundEvent extends Event {
	private SoundInstance sound;

	public PlaySoundEvent(SoundInstance sound) {
		this.sound = sound;
	}

	public SoundInstance getSound() {
		return sound;
	}

	public void setSound(SoundInstance sound) {
		this.sound = sound;
	}
}
