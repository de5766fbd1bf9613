// Stand-in for Minecraft (net.minecraft.client.gui.components.SpriteIconButton): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SpriteIconButton extends Button {
	protected SpriteIconButton(int width, int height, Component message, OnPress onPress) {
		super(0, 0, width, height, message, onPress, DEFAULT_NARRATION);
	}

	/**
	 * Ignores iconOnly, unlike Minecraft, which builds either a centered-icon button or a
	 * text-and-icon button from it.
	 */
	public static Builder builder(Component message, OnPress onPress, boolean iconOnly) {
		return new Builder(message, onPress);
	}

	public static class Builder {
		private final Component message;
		private final OnPress onPress;
		private int width = 150;
		private int height = 20;
		private Identifier sprite;
		private boolean tooltip;

		public Builder(Component message, OnPress onPress) {
			this.message = message;
			this.onPress = onPress;
		}

		public Builder size(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		public Builder sprite(Identifier sprite, int spriteWidth, int spriteHeight) {
			this.sprite = sprite;
			return this;
		}

		public Builder withTootip() {
			this.tooltip = true;
			return this;
		}

		public SpriteIconButton build() {
			SpriteIconButton button = new SpriteIconButton(width, height, message, onPress);
			if (tooltip) button.setTooltip(Tooltip.create(message));
			return button;
		}
	}
}
