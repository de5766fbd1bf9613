// Stand-in for Minecraft (net.minecraft.world.inventory.AbstractContainerMenu): only the members this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
	public final List<Slot> slots = new ArrayList<>();
	public final int containerId;
	private final MenuType<?> menuType;
	private ItemStack carried = ItemStack.EMPTY;

	protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
		this.menuType = menuType;
		this.containerId = containerId;
	}

	public MenuType<?> getType() { return menuType; }

	protected Slot addSlot(Slot slot) {
		slot.index = slots.size();
		slots.add(slot);
		return slot;
	}

	/** The player's three rows of inventory (slots 9 to 35), then the hotbar (0 to 8) below them. */
	protected void addStandardInventorySlots(Inventory inventory, int left, int top) {
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, 9 + row * 9 + col, left + col * 18, top + row * 18));
		for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
	}

	public Slot getSlot(int index) { return slots.get(index); }

	public ItemStack getCarried() { return carried; }

	public void slotsChanged(Container container) {}
	/**
	 * Does nothing here, unlike Minecraft, which sends changed slots to the clients watching the
	 * menu.
	 */
	public void broadcastChanges() {}
	public void broadcastFullState() {}

	public abstract ItemStack quickMoveStack(Player player, int index);
	public abstract boolean stillValid(Player player);

	/**
	 * This stub is always true. Minecraft checks that the block still stands there and that the
	 * player is within reach.
	 */
	protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) { return true; }

	/**
	 * A click on a slot. Shift (QUICK_MOVE) moves the slot's stack across as the menu's quick move does, again while
	 * it moves the same item. A plain click (PICKUP) with nothing carried picks the stack up (button 1: half of it);
	 * carrying something, it puts it down (button 1: one), onto the same item or in place of another.
	 */
	public void clicked(int slotId, int button, ClickType clickType, Player player) {
		if (slotId < 0 || slotId >= slots.size()) return;
		Slot slot = slots.get(slotId);
		if (clickType == ClickType.QUICK_MOVE) {
			if (!slot.mayPickup(player)) return;
			for (ItemStack moved = quickMoveStack(player, slotId); !moved.isEmpty() && slot.getItem().is(moved.getItem());)
				moved = quickMoveStack(player, slotId);
			return;
		}
		ItemStack in = slot.getItem();
		if (in.isEmpty()) {
			if (!carried.isEmpty() && slot.mayPlace(carried)) slot.setByPlayer(carried.split(button == 0 ? carried.getCount() : 1));
		} else if (slot.mayPickup(player)) {
			if (carried.isEmpty()) {
				carried = slot.remove(button == 0 ? in.getCount() : (in.getCount() + 1) / 2);
				slot.onTake(player, carried);
			} else if (slot.mayPlace(carried)) {
				if (ItemStack.isSameItemSameComponents(in, carried)) {
					int n = Math.min(button == 0 ? carried.getCount() : 1, in.getMaxStackSize() - in.getCount());
					in.grow(n);
					carried.shrink(n);
					slot.setChanged();
				} else {
					slot.setByPlayer(carried);
					carried = in;
				}
			}
		}
	}

	/** Closing it: what the player still carries goes back into their inventory. */
	public void removed(Player player) {
		if (!carried.isEmpty()) player.getInventory().placeItemBackInInventory(carried, Prediction.SERVER_ONLY);
		carried = ItemStack.EMPTY;
	}

	/** Everything in the container goes back into the player's inventory (what finds no room drops at their feet). */
	protected void clearContainer(Player player, Container container) {
		for (int i = 0; i < container.getContainerSize(); i++)
			player.getInventory().placeItemBackInInventory(container.removeItemNoUpdate(i), Prediction.SERVER_ONLY);
	}

	/**
	 * As much of the stack as fits into the slots from startIndex up to endIndex (from the end when reversed): first
	 * onto stacks of the same item, then into the first empty slot that takes it. True when any of it moved.
	 */
	protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
		boolean moved = false;
		for (int n = 0; n < endIndex - startIndex && !stack.isEmpty(); n++) {
			Slot slot = slots.get(reverseDirection ? endIndex - 1 - n : startIndex + n);
			ItemStack in = slot.getItem();
			if (in.isEmpty() || !ItemStack.isSameItemSameComponents(in, stack)) continue;
			int room = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
			if (room <= 0) continue;
			in.grow(room);
			stack.shrink(room);
			slot.setChanged();
			moved = true;
		}
		for (int n = 0; n < endIndex - startIndex && !stack.isEmpty(); n++) {
			Slot slot = slots.get(reverseDirection ? endIndex - 1 - n : startIndex + n);
			if (!slot.getItem().isEmpty() || !slot.mayPlace(stack)) continue;
			slot.setByPlayer(stack.split(stack.getMaxStackSize()));
			moved = true;
			break;
		}
		return moved;
	}
}
