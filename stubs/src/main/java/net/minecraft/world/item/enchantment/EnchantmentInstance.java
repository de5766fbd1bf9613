// Stand-in for Minecraft (net.minecraft.world.item.enchantment.EnchantmentInstance): only the members this mod calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentInstance {
}
