// Stand-in for Minecraft (net.minecraft.core.UUIDUtil): only the members this mod calls.
package net.minecraft.core;

public class UUIDUtil {
}
