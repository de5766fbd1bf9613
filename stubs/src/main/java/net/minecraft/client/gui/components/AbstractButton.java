// Stand-in for Minecraft (net.minecraft.client.gui.components.AbstractButton): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
	public AbstractButton(int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
	}

	public abstract void onPress(InputWithModifiers input);

	@Override
	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		onPress(event);
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		extractContents(graphics, mouseX, mouseY, partialTick);
	}

	public void extractScrollingStringOverContents(ActiveTextCollector output, Component message, int margin) {
	}

	protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
	}

	/**
	 * Draws no sprite, unlike Minecraft, which draws the button's background sprite for its state.
	 */
	protected void extractDefaultSprite(GuiGraphicsExtractor graphics) {
	}

	protected void extractDefaultLabel(ActiveTextCollector output) {
	}
}
