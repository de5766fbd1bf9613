// Stand-in for Minecraft (net.minecraft.world.entity.EquipmentSlot): only the members this mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
	MAINHAND(Type.HAND),
	OFFHAND(Type.HAND),
	FEET(Type.HUMANOID_ARMOR),
	LEGS(Type.HUMANOID_ARMOR),
	CHEST(Type.HUMANOID_ARMOR),
	HEAD(Type.HUMANOID_ARMOR);

	private final Type type;

	EquipmentSlot(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public enum Type {
		HAND,
		HUMANOID_ARMOR
	}
}
