// Stand-in for Minecraft (net.minecraft.world.level.block.SoundType): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

public class SoundType {
	public static final SoundType AMETHYST = new SoundType(1.0f, 1.0f, null, null);
	public static final SoundType CHERRY_LEAVES = new SoundType(1.0f, 1.0f, null, null);
	public static final SoundType DEEPSLATE = new SoundType(1.0f, 1.0f, null, null);
	public static final SoundType DEEPSLATE_TILES = new SoundType(1.0f, 1.0f, null, null);
	public static final SoundType GLASS = new SoundType(1.0f, 1.0f, null, null);
	public static final SoundType GRASS = new SoundType(1.0f, 1.0f, null, null);
	public static final SoundType GRAVEL = new SoundType(1.0f, 1.0f, null, null);
	public static final SoundType METAL = new SoundType(1.0f, 1.0f, null, null);
	public static final SoundType MUD = new SoundType(1.0f, 1.0f, null, null);
	public static final SoundType POLISHED_DEEPSLATE = new SoundType(1.0f, 1.0f, null, null);
	public static final SoundType SAND = new SoundType(1.0f, 1.0f, null, null);
	public static final SoundType SCULK = new SoundType(1.0f, 1.0f, null, null);
	public static final SoundType SLIME_BLOCK = new SoundType(1.0f, 1.0f, null, null);
	public static final SoundType STONE = new SoundType(1.0f, 1.0f, null, null);
	public static final SoundType WOOD = new SoundType(1.0f, 1.0f, null, null);

	private final float volume;
	private final float pitch;
	private final SoundEvent breakSound;
	private final SoundEvent stepSound;

	public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound) {
		this.volume = volume;
		this.pitch = pitch;
		this.breakSound = breakSound;
		this.stepSound = stepSound;
	}

	public SoundEvent getBreakSound() {
		return breakSound;
	}

	public SoundEvent getStepSound() {
		return stepSound;
	}
}
