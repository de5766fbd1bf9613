// Stand-in for Minecraft (net.minecraft.util.TriState): only the members this mod calls.
package net.minecraft.util;

public enum TriState {
	TRUE, FALSE, DEFAULT
}
