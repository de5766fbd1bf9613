// Stand-in for Minecraft (net.minecraft.client.gui.Font): only the members this mod calls.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
	private static final int CHAR_WIDTH = 6;
	public final int lineHeight = 9;
	private final StringSplitter splitter = new StringSplitter();

	public int width(String text) {
		return text.length() * CHAR_WIDTH;
	}

	public int width(FormattedText text) {
		return width(text.getString());
	}

	/**
	 * Gives zero for any sequence here, while Minecraft's font measures its glyphs.
	 */
	public int width(FormattedCharSequence text) {
		return 0;
	}

	public String plainSubstrByWidth(String text, int maxWidth) {
		return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / CHAR_WIDTH)));
	}

	/** The text as one line (the stand-in wraps nothing). */
	public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
		return List.of(FormattedCharSequence.forward(text.getString(), Style.EMPTY));
	}

	public StringSplitter getSplitter() {
		return splitter;
	}
}
