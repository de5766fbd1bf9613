// Stand-in for Minecraft (net.minecraft.stats.StatFormatter): only the members this mod calls.
package net.minecraft.stats;

/** Shows a stat's value. */
public interface StatFormatter {
	StatFormatter DEFAULT = value -> String.valueOf(value);

	String format(int value);
}
