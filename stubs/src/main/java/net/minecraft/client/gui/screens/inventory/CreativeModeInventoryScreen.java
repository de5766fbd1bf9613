// Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen): only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.Collection;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
	private static CreativeModeTab selectedTab;
	private float scrollOffs;

	public CreativeModeInventoryScreen(LocalPlayer player, FeatureFlagSet enabledFeatures, boolean hasPermissions) {
		super(new ItemPickerMenu(player), player.getInventory(), Component.empty());
	}

	private void selectTab(CreativeModeTab tab) {
		selectedTab = tab;
	}

	/**
	 * Ignores the items in this stub, while Minecraft rebuilds the shown grid from them.
	 */
	private void refreshCurrentTabContents(Collection<ItemStack> items) {
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(graphics, mouseX, mouseY, partialTick);
	}

	public static class ItemPickerMenu extends AbstractContainerMenu {
		public final NonNullList<ItemStack> items = NonNullList.create();

		public ItemPickerMenu(Player player) {
			super(null, 0);
		}

		/**
		 * Does nothing here, while Minecraft shifts the shown rows of items to the scroll
		 * position.
		 */
		public void scrollTo(float position) {
		}

		@Override
		public ItemStack quickMoveStack(Player player, int index) {
			return ItemStack.EMPTY;
		}

		@Override
		public boolean stillValid(Player player) {
			return true;
		}
	}
}
