// Stand-in for Minecraft (net.minecraft.client.gui.components.AbstractSliderButton): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
	protected double value;
	protected boolean canChangeValue;

	public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
		super(x, y, width, height, message);
		this.value = value;
	}

	protected abstract void updateMessage();

	protected abstract void applyValue();

	protected void setValue(double value) {
		double old = this.value;
		this.value = Math.max(0.0, Math.min(1.0, value));
		if (old != this.value) applyValue();
		updateMessage();
	}
}
