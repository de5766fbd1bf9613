// Stand-in for Minecraft (net.minecraft.world.item.ItemDisplayContext): only the members this mod calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
	THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND;

	public boolean firstPerson() {
		return this == FIRST_PERSON_LEFT_HAND || this == FIRST_PERSON_RIGHT_HAND;
	}
}
