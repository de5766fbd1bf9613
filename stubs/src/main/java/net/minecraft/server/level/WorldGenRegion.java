// Stand-in for Minecraft (net.minecraft.server.level.WorldGenRegion): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;

public class WorldGenRegion implements WorldGenLevel {
	private final ServerLevel level;
	/**
	 * Unseeded here, unlike the game, whose region random follows the world seed.
	 */
	private final RandomSource random = RandomSource.create();

	public WorldGenRegion(ServerLevel level) {
		this.level = level;
	}

	@Override
	public ServerLevel getLevel() {
		return level;
	}

	@Override
	public long getSeed() {
		return level.getSeed();
	}

	@Override
	public RandomSource getRandom() {
		return random;
	}
}
