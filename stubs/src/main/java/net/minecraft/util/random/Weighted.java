// Stand-in for Minecraft (net.minecraft.util.random.Weighted): only the members this mod calls.
package net.minecraft.util.random;

public record Weighted<T>(T value, int weight) {
}
