// Stand-in for Minecraft (net.minecraft.util.StringRepresentable): only the members this mod calls.
package net.minecraft.util;

public interface StringRepresentable {
	String getSerializedName();
}
