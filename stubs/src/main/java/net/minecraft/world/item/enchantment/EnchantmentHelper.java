// Stand-in for Minecraft (net.minecraft.world.item.enchantment.EnchantmentHelper): only the members this mod calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}
