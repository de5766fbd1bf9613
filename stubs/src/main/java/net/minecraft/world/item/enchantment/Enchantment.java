// Stand-in for Minecraft (net.minecraft.world.item.enchantment.Enchantment): only the members this mod calls.
package net.minecraft.world.item.enchantment;

import java.util.List;
import java.util.Locale;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An enchantment as its data file gives it: its description, highest level, the items it goes on and the slots it acts in. */
public class Enchantment {
	private final Component description;
	private final int maxLevel;
	private final TagKey<Item> supportedItems;
	private final List<String> slots;

	public Enchantment(Component description, int maxLevel, TagKey<Item> supportedItems, List<String> slots) {
		this.description = description;
		this.maxLevel = maxLevel;
		this.supportedItems = supportedItems;
		this.slots = slots;
	}

	public Component description() { return description; }
	public int getMaxLevel() { return maxLevel; }
	public boolean canEnchant(ItemStack stack) { return supportedItems != null && stack.is(supportedItems); }

	/** Whether the enchantment acts on what is worn or held in slot: its slot groups by name ("any", "hand", "armor" or one slot). */
	public boolean matchingSlot(EquipmentSlot slot) {
		String name = slot.name().toLowerCase(Locale.ROOT);
		for (String group : slots) {
			if (group.equals("any") || group.equals(name)
					|| group.equals("hand") && slot.getType() == EquipmentSlot.Type.HAND
					|| group.equals("armor") && slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) return true;
		}
		return false;
	}
}
