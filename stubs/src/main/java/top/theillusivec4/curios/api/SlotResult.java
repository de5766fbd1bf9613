// Stand-in for Curios (top.theillusivec4.curios.api.SlotResult): only the members this mod calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

/** A curio found in a slot. */
public record SlotResult(SlotContext slotContext, ItemStack stack) {
}
