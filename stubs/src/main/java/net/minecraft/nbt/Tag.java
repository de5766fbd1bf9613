// Stand-in for Minecraft (net.minecraft.nbt.Tag): only the members this mod calls.
package net.minecraft.nbt;

public class Tag {
}
