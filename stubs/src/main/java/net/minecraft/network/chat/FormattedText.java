// Stand-in for Minecraft (net.minecraft.network.chat.FormattedText): only the members this mod calls.
package net.minecraft.network.chat;

public interface FormattedText {
	String getString();

	static FormattedText of(String text) {
		return () -> text;
	}

	static FormattedText of(String text, Style style) {
		// The style is dropped in this stub, unlike Minecraft, which keeps it.
		return () -> text;
	}
}
