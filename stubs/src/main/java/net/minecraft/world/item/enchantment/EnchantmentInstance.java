// Stand-in for Minecraft (net.minecraft.world.item.enchantment.EnchantmentInstance): only the members this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;

public record EnchantmentInstance(Holder<Enchantment> enchantment, int level) {
}
