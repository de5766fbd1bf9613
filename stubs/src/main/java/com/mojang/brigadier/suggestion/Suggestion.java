// Stand-in for Brigadier (com.mojang.brigadier.suggestion.Suggestion): small working replacement, only the members this mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

/** One completion: the text that replaces the range, with an optional tooltip. */
public class Suggestion {
	private final StringRange range;
	private final String text;
	private final Message tooltip;

	public Suggestion(StringRange range, String text, Message tooltip) {
		this.range = range;
		this.text = text;
		this.tooltip = tooltip;
	}

	public StringRange getRange() { return range; }
	public String getText() { return text; }
	public Message getTooltip() { return tooltip; }

	/**
	 * Brigadier's toString also shows the range; this one omits it.
	 */
	@Override
	public String toString() {
		return text + (tooltip == null ? "" : " (" + tooltip.getString() + ")");
	}
}
