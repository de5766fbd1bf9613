// Stand-in for Minecraft (net.minecraft.util.Prediction): only the members this mod calls.
package net.minecraft.util;

public enum Prediction {
	SERVER_ONLY
}
