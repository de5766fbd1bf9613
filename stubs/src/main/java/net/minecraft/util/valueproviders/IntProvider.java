// Stand-in for Minecraft (net.minecraft.util.valueproviders.IntProvider): only the members this mod calls.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** An int drawn from a random source. */
public abstract class IntProvider {
	public abstract int sample(RandomSource random);
}
