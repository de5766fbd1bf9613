// Stand-in for Minecraft (net.minecraft.nbt.NbtUtils): only the members this mod calls.
package net.minecraft.nbt;

public class NbtUtils {
}
