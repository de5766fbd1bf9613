// Stand-in for Minecraft (net.minecraft.util.Mth): only the members this mod calls.
package net.minecraft.util;

public class Mth {
}
