// Stand-in for Minecraft (net.minecraft.world.level.levelgen.WorldgenRandom): only the members this mod calls.
package net.minecraft.world.level.levelgen;

import java.util.Random;
import net.minecraft.util.RandomSource;

public class WorldgenRandom extends RandomSource.JavaRandom {
	public WorldgenRandom(long seed) {
		super(new Random(seed));
	}
}
