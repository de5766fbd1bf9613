// Stand-in for Minecraft (net.minecraft.stats.Stats): only the members this mod calls.
package net.minecraft.stats;

public class Stats {
}
