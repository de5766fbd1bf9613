// Stand-in for Minecraft (net.minecraft.world.entity.animal.wolf.WolfSoundVariant): only the members this mod calls.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public record WolfSoundVariant(WolfSoundSet adultSounds) {
	public record WolfSoundSet(Holder<SoundEvent> ambientSound, Holder<SoundEvent> growlSound, Holder<SoundEvent> pantSound,
			Holder<SoundEvent> whineSound) {
	}
}
