// Stand-in for Minecraft (net.minecraft.world.item.equipment.ArmorType): only the members this mod calls.
package net.minecraft.world.item.equipment;

public enum ArmorType {
	HELMET(11), CHESTPLATE(16), LEGGINGS(15), BOOTS(13);

	private final int unitDurability;

	ArmorType(int unitDurability) { this.unitDurability = unitDurability; }

	public int getDurability(int baseDurability) { return unitDurability * baseDurability; }
}
