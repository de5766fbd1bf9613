// Stand-in for Minecraft (net.minecraft.world.entity.EquipmentSlotGroup): only the members this mod calls.
package net.minecraft.world.entity;

/** The slots an item's attribute modifier applies in: each group here is the one slot of its name. */
public enum EquipmentSlotGroup {
	MAINHAND,
	FEET,
	LEGS,
	CHEST,
	HEAD;

	/**
	 * Throws for OFFHAND in this stub, which has no such group; Minecraft gives its OFFHAND group.
	 */
	public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
		return valueOf(slot.name());
	}

	public boolean test(EquipmentSlot slot) {
		return name().equals(slot.name());
	}
}
