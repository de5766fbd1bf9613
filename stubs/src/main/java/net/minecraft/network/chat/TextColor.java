// Stand-in for Minecraft (net.minecraft.network.chat.TextColor): only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
	private final int value;

	private TextColor(int value) {
		this.value = value;
	}

	public static TextColor fromRgb(int rgb) {
		return new TextColor(rgb & 0xFFFFFF);
	}

	/**
	 * The result carries no colour name, while Minecraft's keeps the format's name.
	 */
	public static TextColor fromLegacyFormat(ChatFormatting format) {
		Integer c = format.getColor();
		return c == null ? null : fromRgb(c);
	}

	public int getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TextColor t && t.value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}
}
