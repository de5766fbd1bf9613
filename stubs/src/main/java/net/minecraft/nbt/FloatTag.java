// Stand-in for Minecraft (net.minecraft.nbt.FloatTag): only the members this mod calls.
package net.minecraft.nbt;

public class FloatTag {
}
