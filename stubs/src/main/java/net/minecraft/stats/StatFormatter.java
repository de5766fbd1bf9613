// Stand-in for Minecraft (net.minecraft.stats.StatFormatter): only the members this mod calls.
package net.minecraft.stats;

public class StatFormatter {
}
