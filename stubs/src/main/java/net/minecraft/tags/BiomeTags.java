// Stand-in for Minecraft (net.minecraft.tags.BiomeTags): only the members this mod calls.
package net.minecraft.tags;

public class BiomeTags {
}
