// Stand-in for Curios (top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler): only the members this mod calls.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;

/** The stacks in a slot type's slots. */
public interface IDynamicStackHandler {
	int getSlots();

	ItemStack getStackInSlot(int slot);
}
