// Stand-in for Minecraft (net.minecraft.util.Util): only the members this mod calls.
package net.minecraft.util;

public class Util {
}
