// Stand-in for Minecraft (net.minecraft.client.StringSplitter): only the members this mod calls.
package net.minecraft.client;

import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
	/** The text as one line, as {@code Font.split} gives it. */
	public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
		return List.of(FormattedText.of(text));
	}
}
