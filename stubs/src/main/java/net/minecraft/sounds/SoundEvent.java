// Stand-in for Minecraft (net.minecraft.sounds.SoundEvent): only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public class SoundEvent {
	private final Identifier location;

	public SoundEvent(Identifier location) {
		this.location = location;
	}

	/**
	 * Holds no range, unlike the game's optional fixed range.
	 */
	public static SoundEvent createVariableRangeEvent(Identifier location) {
		return new SoundEvent(location);
	}

	public Identifier location() {
		return location;
	}

	@Override
	public String toString() {
		return "SoundEvent[" + location + "]";
	}
}
