// Stand-in for Minecraft (net.minecraft.util.LightCoordsUtil): only the members this mod calls.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class LightCoordsUtil {
	public static final int FULL_BRIGHT = pack(15, 15);

	private LightCoordsUtil() {
	}

	public static int pack(int block, int sky) {
		return block << 4 | sky << 20;
	}

	public static int block(int packed) {
		return packed >>> 4 & 0xF;
	}

	public static int sky(int packed) {
		return packed >>> 20 & 0xF;
	}

	public static int max(int a, int b) {
		return pack(Math.max(block(a), block(b)), Math.max(sky(a), sky(b)));
	}

	/**
	 * Ignores level and pos and always gives full bright, whereas the game reads the block and sky
	 * light at pos.
	 */
	public static int getLightCoords(BlockGetter level, BlockPos pos) {
		return FULL_BRIGHT;
	}
}
