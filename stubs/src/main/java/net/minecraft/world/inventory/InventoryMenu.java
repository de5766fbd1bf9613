// Stand-in for Minecraft (net.minecraft.world.inventory.InventoryMenu): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Adds no slots, unlike Minecraft's; quick-moving always yields empty.
 */
public class InventoryMenu extends AbstractContainerMenu {
	public InventoryMenu(Inventory inventory, boolean active, Player owner) {
		super(null, 0);
	}

	@Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
	@Override public boolean stillValid(Player player) { return true; }
}
