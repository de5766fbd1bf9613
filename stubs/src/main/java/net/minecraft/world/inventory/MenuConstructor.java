// Stand-in for Minecraft (net.minecraft.world.inventory.MenuConstructor): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface MenuConstructor {
	AbstractContainerMenu createMenu(int id, Inventory inventory, Player player);
}
