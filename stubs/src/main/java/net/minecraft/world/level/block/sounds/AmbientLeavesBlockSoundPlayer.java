// Stand-in for Minecraft (net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer): only the members this mod calls.
package net.minecraft.world.level.block.sounds;

public class AmbientLeavesBlockSoundPlayer {
	private static final AmbientLeavesBlockSoundPlayer NONE = new AmbientLeavesBlockSoundPlayer();

	public static AmbientLeavesBlockSoundPlayer noAmbientSound() {
		return NONE;
	}
}
