// Stand-in for Minecraft (net.minecraft.core.Rotations): only the members this mod calls.
package net.minecraft.core;

/**
 * Angles are kept as given, unlike Minecraft, which takes them modulo 360.
 */
public record Rotations(float x, float y, float z) {
}
