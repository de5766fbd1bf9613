// Stand-in for Minecraft (net.minecraft.world.inventory.Slot): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
	public final Container container;
	private final int slot;
	public int index;
	public final int x;
	public final int y;

	public Slot(Container container, int slot, int x, int y) {
		this.container = container;
		this.slot = slot;
		this.x = x;
		this.y = y;
	}

	public int getContainerSlot() { return slot; }
	public ItemStack getItem() { return container.getItem(slot); }
	public boolean hasItem() { return !getItem().isEmpty(); }
	public void set(ItemStack stack) { container.setItem(slot, stack); setChanged(); }
	public void setByPlayer(ItemStack stack) { set(stack); }
	public void setChanged() { container.setChanged(); }
	public ItemStack remove(int amount) { return container.removeItem(slot, amount); }
	public boolean mayPlace(ItemStack stack) { return true; }
	public boolean mayPickup(Player player) { return true; }
	public boolean isActive() { return true; }
	public void onTake(Player player, ItemStack stack) { setChanged(); }
}
