// Stand-in for Minecraft (net.minecraft.client.resources.sounds.SoundInstance): only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
	static RandomSource createUnseededRandom() {
		return RandomSource.create();
	}

	Identifier getIdentifier();

	SoundSource getSource();

	boolean isRelative();

	enum Attenuation {
		/**
		 * Minecraft also has LINEAR.
		 */
		NONE
	}
}
