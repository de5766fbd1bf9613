// Stand-in for Minecraft (net.minecraft.util.ColorRGBA): only the members this mod calls.
package net.minecraft.util;

public record ColorRGBA(int rgba) {
}
