// Stand-in for Minecraft (net.minecraft.util.ARGB): only the members this mod calls.
package net.minecraft.util;

public class ARGB {
}
