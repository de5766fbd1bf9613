// Stand-in for Minecraft (net.minecraft.stats.Stat): only the members this mod calls.
package net.minecraft.stats;

public class Stat<T> {
}
