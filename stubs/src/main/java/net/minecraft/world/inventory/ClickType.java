// Stand-in for Minecraft (net.minecraft.world.inventory.ClickType): only the members this mod calls.
package net.minecraft.world.inventory;

/** How a slot of an open menu is clicked: picking up or putting down, or moving the stack across with shift. */
public enum ClickType {
	/**
	 * Minecraft has more kinds, such as SWAP and THROW; this stub has only these two.
	 */
	PICKUP, QUICK_MOVE
}
