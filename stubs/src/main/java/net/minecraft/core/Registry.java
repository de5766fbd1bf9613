// Stand-in for Minecraft (net.minecraft.core.Registry): only the members this mod calls.
package net.minecraft.core;

public class Registry<T> {
}
