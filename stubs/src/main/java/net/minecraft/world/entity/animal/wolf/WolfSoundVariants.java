// Stand-in for Minecraft (net.minecraft.world.entity.animal.wolf.WolfSoundVariants): only the members this mod calls.
package net.minecraft.world.entity.animal.wolf;

public class WolfSoundVariants {
	public enum SoundSet {
		CLASSIC,
		ANGRY,
		BIG
	}
}
