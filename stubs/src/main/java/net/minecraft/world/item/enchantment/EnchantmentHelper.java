// Stand-in for Minecraft (net.minecraft.world.item.enchantment.EnchantmentHelper): only the members this mod calls.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class EnchantmentHelper {
	public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
		return stack.getEnchantments().getLevel(enchantment);
	}

	/** The highest level of the enchantment on what the entity holds or wears in the slots it acts in. */
	public static int getEnchantmentLevel(Holder<Enchantment> enchantment, LivingEntity entity) {
		int level = 0;
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			if (enchantment.value().matchingSlot(slot))
				level = Math.max(level, getItemEnchantmentLevel(enchantment, entity.getItemBySlot(slot)));
		}
		return level;
	}

	/**
	 * Returns damage unchanged; Minecraft applies the weapon's damage enchantments.
	 */
	public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
		return damage;
	}

	/**
	 * Does nothing here; Minecraft runs post-attack enchantment effects.
	 */
	public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {}

	/**
	 * Always picks none; Minecraft draws enchantments randomly by cost.
	 */
	public static List<EnchantmentInstance> selectEnchantment(RandomSource random, ItemStack stack, int cost,
			Stream<Holder<Enchantment>> candidates) {
		return new ArrayList<>();
	}

	public static ItemStack createBook(EnchantmentInstance instance) {
		ItemStack book = new ItemStack(Items.BOOK);
		book.enchant(instance.enchantment(), instance.level());
		return book;
	}
}
