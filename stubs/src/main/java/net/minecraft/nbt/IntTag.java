// Stand-in for Minecraft (net.minecraft.nbt.IntTag): only the members this mod calls.
package net.minecraft.nbt;

public class IntTag {
}
