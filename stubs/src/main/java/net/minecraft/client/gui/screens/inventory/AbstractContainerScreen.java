// Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen): only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
	protected final T menu;
	protected int imageWidth = 176;
	protected int imageHeight = 166;
	protected int leftPos;
	protected int topPos;
	protected Slot hoveredSlot;
	protected int titleLabelX = 8;
	protected int titleLabelY = 6;
	protected int inventoryLabelX = 8;
	protected int inventoryLabelY = imageHeight - 94;
	protected final Component playerInventoryTitle;

	public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
		super(title);
		this.menu = menu;
		this.playerInventoryTitle = Component.translatable("container.inventory");
	}

	@Override
	protected void init() {
		leftPos = (width - imageWidth) / 2;
		topPos = (height - imageHeight) / 2;
	}

	/** The screen, then its labels over it. */
	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		extractLabels(graphics, mouseX, mouseY);
	}

	/**
	 * Draws no labels in this stub, unlike Minecraft, which writes the title and the player
	 * inventory title.
	 */
	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
	}

	/** Closed (Esc): the player closes its menu, on the server too. */
	@Override
	public void onClose() {
		if (minecraft.player != null) minecraft.player.closeContainer();
		super.onClose();
	}

	public T getMenu() {
		return menu;
	}

	public Slot getHoveredSlot() {
		return hoveredSlot;
	}

	/**
	 * Always gives null here, while Minecraft returns the menu slot under the point.
	 */
	private Slot getHoveredSlot(double x, double y) {
		return null;
	}

	protected boolean hasClickedOutside(double x, double y, int left, int top) {
		return x < left || y < top || x >= left + imageWidth || y >= top + imageHeight;
	}

	public int getLeftPos() {
		return leftPos;
	}

	public int getTopPos() {
		return topPos;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}
}
