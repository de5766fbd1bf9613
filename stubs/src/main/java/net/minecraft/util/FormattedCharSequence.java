// Stand-in for Minecraft (net.minecraft.util.FormattedCharSequence): only the members this mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
	String text();

	/**
	 * The style is dropped; the game keeps it for each character.
	 */
	static FormattedCharSequence forward(String text, Style style) {
		return () -> text;
	}
}
