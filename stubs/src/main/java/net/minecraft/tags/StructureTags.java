// Stand-in for Minecraft (net.minecraft.tags.StructureTags): only the members this mod calls.
package net.minecraft.tags;

public class StructureTags {
}
