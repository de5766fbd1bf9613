// Stand-in for Minecraft (net.minecraft.tags.FluidTags): only the members this mod calls.
package net.minecraft.tags;

public class FluidTags {
}
