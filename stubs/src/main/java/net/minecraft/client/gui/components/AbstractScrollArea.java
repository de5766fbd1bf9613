// Stand-in for Minecraft (net.minecraft.client.gui.components.AbstractScrollArea): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractScrollArea extends AbstractWidget {
	private final ScrollbarSettings scrollbarSettings;
	private double scrollAmount;

	public AbstractScrollArea(int x, int y, int width, int height, Component message, ScrollbarSettings settings) {
		super(x, y, width, height, message);
		this.scrollbarSettings = settings;
	}

	public static ScrollbarSettings defaultSettings(int scrollRate) {
		return new ScrollbarSettings(6, 32, scrollRate);
	}

	protected abstract int contentHeight();

	protected double scrollRate() {
		return scrollbarSettings.scrollRate();
	}

	public double scrollAmount() {
		return scrollAmount;
	}

	public void setScrollAmount(double scrollAmount) {
		this.scrollAmount = Math.max(0, Math.min(maxScrollAmount(), scrollAmount));
	}

	public int maxScrollAmount() {
		return Math.max(0, contentHeight() - height);
	}

	protected boolean scrollable() {
		return maxScrollAmount() > 0;
	}

	protected int scrollBarX() {
		return getRight() - scrollbarSettings.scrollbarWidth();
	}

	protected int scrollerHeight() {
		int content = Math.max(1, contentHeight());
		return Math.max(scrollbarSettings.minThumbHeight(), height * height / content);
	}

	protected int scrollBarY() {
		int max = maxScrollAmount();
		return max == 0 ? getY() : (int) (scrollAmount * (height - scrollerHeight()) / max) + getY();
	}

	/**
	 * Draws nothing, unlike Minecraft, which draws the scrollbar track and thumb.
	 */
	protected void extractScrollbar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
	}

	public record ScrollbarSettings(int scrollbarWidth, int minThumbHeight, int scrollRate) {
	}
}
