// Stand-in for Minecraft (net.minecraft.client.gui.components.OptionsList): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

public class OptionsList extends AbstractContainerWidget {
	private final List<AbstractEntry> entries = new ArrayList<>();
	private int contentHeight;

	public OptionsList(Minecraft minecraft, int width, OptionsSubScreen screen) {
		super(0, 0, width, screen.height, Component.empty(), AbstractScrollArea.defaultSettings(10));
	}

	protected int addEntry(AbstractEntry entry, int height) {
		entry.setRect(getRowLeft(), getY() + contentHeight, getRowWidth(), height);
		contentHeight += height;
		entries.add(entry);
		return entries.size() - 1;
	}

	public void clearEntries() {
		entries.clear();
		contentHeight = 0;
	}

	/**
	 * Entries keep the rectangles set when they were added, and the scroll amount is not clamped
	 * again, unlike Minecraft, which refits both to the new bounds.
	 */
	public void updateSizeAndPosition(int width, int height, int x, int y) {
		this.width = width;
		this.height = height;
		setPosition(x, y);
	}

	@Override
	public List<? extends GuiEventListener> children() {
		return entries;
	}

	@Override
	protected int contentHeight() {
		return contentHeight;
	}

	public int getRowWidth() {
		return 310;
	}

	public int getRowLeft() {
		return getX() + width / 2 - getRowWidth() / 2;
	}

	protected void extractListBackground(GuiGraphicsExtractor graphics) {
	}

	protected void extractListSeparators(GuiGraphicsExtractor graphics) {
	}

	protected void extractSelection(GuiGraphicsExtractor graphics, AbstractEntry entry, int outlineColor) {
	}

	public abstract static class AbstractEntry implements ContainerEventHandler {
		private int x;
		private int y;
		private int width;
		private int height;
		private GuiEventListener focused;

		void setRect(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

		public abstract List<? extends NarratableEntry> narratables();

		@Override
		public GuiEventListener getFocused() {
			return focused;
		}

		@Override
		public void setFocused(GuiEventListener focused) {
			this.focused = focused;
		}
	}
}
