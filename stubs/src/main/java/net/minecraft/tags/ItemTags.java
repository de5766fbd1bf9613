// Stand-in for Minecraft (net.minecraft.tags.ItemTags): only the members this mod calls.
package net.minecraft.tags;

public class ItemTags {
}
