// Stand-in for Minecraft (net.minecraft.world.entity.DropChances): only the members this mod calls.
package net.minecraft.world.entity;

public final class DropChances {
	public float byEquipment(EquipmentSlot slot) {
		// Always 0 in this stub, where Minecraft gives the chance set for that slot.
		return 0.0f;
	}
}
