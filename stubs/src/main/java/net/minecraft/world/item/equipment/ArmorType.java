// Stand-in for Minecraft (net.minecraft.world.item.equipment.ArmorType): only the members this mod calls.
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlot;

public enum ArmorType {
	/**
	 * Minecraft also has BODY, absent here.
	 */
	HELMET(11, EquipmentSlot.HEAD), CHESTPLATE(16, EquipmentSlot.CHEST), LEGGINGS(15, EquipmentSlot.LEGS), BOOTS(13, EquipmentSlot.FEET);

	private final int unitDurability;
	private final EquipmentSlot slot;

	ArmorType(int unitDurability, EquipmentSlot slot) {
		this.unitDurability = unitDurability;
		this.slot = slot;
	}

	public int getDurability(int baseDurability) { return unitDurability * baseDurability; }

	public EquipmentSlot getSlot() { return slot; }
}
