// Stand-in for Minecraft (net.minecraft.util.random.WeightedList): only the members this mod calls.
package net.minecraft.util.random;

public class WeightedList {
}
