// Stand-in for Minecraft (net.minecraft.network.chat.MutableComponent): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.ComponentContents;

public class MutableComponent implements Component {
	/** Literal text contents. */
	public record Literal(String text) implements ComponentContents {
	}

	private final ComponentContents contents;
	private final List<Component> siblings = new ArrayList<>();
	private Style style = Style.EMPTY;

	public MutableComponent(ComponentContents contents) {
		this.contents = contents;
	}

	@Override
	public ComponentContents getContents() {
		return contents;
	}

	@Override
	public Style getStyle() {
		return style;
	}

	@Override
	public List<Component> getSiblings() {
		return siblings;
	}

	public MutableComponent setStyle(Style style) {
		this.style = style;
		return this;
	}

	public MutableComponent append(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	public MutableComponent append(String text) {
		return append(Component.literal(text));
	}

	/**
	 * Replaces the style outright, while Minecraft merges the given style over the current one.
	 */
	public MutableComponent withStyle(Style style) {
		this.style = style;
		return this;
	}

	public MutableComponent withStyle(UnaryOperator<Style> op) {
		this.style = op.apply(style);
		return this;
	}

	public MutableComponent withStyle(ChatFormatting... formats) {
		this.style = style.applyFormats(formats);
		return this;
	}

	public MutableComponent withStyle(ChatFormatting format) {
		this.style = style.applyFormat(format);
		return this;
	}

	public MutableComponent withColor(int rgb) {
		this.style = style.withColor(rgb);
		return this;
	}

	/**
	 * Gives the plain text, while Minecraft prints the contents, siblings and style.
	 */
	@Override
	public String toString() {
		return getString();
	}
}
