// Stand-in for Minecraft (net.minecraft.tags.EnchantmentTags): only the members this mod calls.
package net.minecraft.tags;

public class EnchantmentTags {
}
