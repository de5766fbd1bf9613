// Stand-in for Minecraft (net.minecraft.util.RandomSource): only the members this mod calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
	static RandomSource create() {
		return new JavaRandom(new Random());
	}

	static RandomSource create(long seed) {
		return new JavaRandom(new Random(seed));
	}

	void setSeed(long seed);

	int nextInt();

	int nextInt(int bound);

	default int nextInt(int origin, int bound) {
		// Gives origin when origin >= bound, whereas the game throws IllegalArgumentException
		// there.
		return origin >= bound ? origin : origin + nextInt(bound - origin);
	}

	default int nextIntBetweenInclusive(int lo, int hi) {
		return nextInt(hi - lo + 1) + lo;
	}

	long nextLong();

	boolean nextBoolean();

	float nextFloat();

	double nextDouble();

	double nextGaussian();

	default double triangle(double mid, double dev) {
		return mid + dev * (nextDouble() - nextDouble());
	}

	default float triangle(float mid, float dev) {
		return mid + dev * (nextFloat() - nextFloat());
	}

	default RandomSource fork() {
		return create(nextLong());
	}

	/** A RandomSource backed by java.util.Random. */
	class JavaRandom implements RandomSource {
		private final Random random;

		protected JavaRandom(Random random) {
			this.random = random;
		}

		@Override
		public void setSeed(long seed) {
			random.setSeed(seed);
		}

		@Override
		public int nextInt() {
			return random.nextInt();
		}

		@Override
		public int nextInt(int bound) {
			return random.nextInt(bound);
		}

		@Override
		public long nextLong() {
			return random.nextLong();
		}

		@Override
		public boolean nextBoolean() {
			return random.nextBoolean();
		}

		@Override
		public float nextFloat() {
			return random.nextFloat();
		}

		@Override
		public double nextDouble() {
			return random.nextDouble();
		}

		@Override
		public double nextGaussian() {
			return random.nextGaussian();
		}
	}
}
