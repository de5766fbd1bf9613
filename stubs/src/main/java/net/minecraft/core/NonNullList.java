// Stand-in for Minecraft (net.minecraft.core.NonNullList): only the members this mod calls.
package net.minecraft.core;

public class NonNullList<T> {
}
