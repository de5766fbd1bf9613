// Stand-in for Minecraft (net.minecraft.util.Unit): only the members this mod calls.
package net.minecraft.util;

public enum Unit {
	INSTANCE
}
