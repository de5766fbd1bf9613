// Stand-in for Minecraft (net.minecraft.util.LightCoordsUtil): only the members this mod calls.
package net.minecraft.util;

public class LightCoordsUtil {
}
