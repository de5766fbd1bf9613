// Stand-in for Minecraft (net.minecraft.network.chat.Component): only the members this mod calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.network.chat.contents.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
	ComponentContents getContents();

	Style getStyle();

	List<Component> getSiblings();

	default MutableComponent copy() {
		MutableComponent c = new MutableComponent(getContents());
		c.setStyle(getStyle());
		for (Component s : getSiblings()) c.append(s.copy());
		return c;
	}

	default MutableComponent plainCopy() {
		return new MutableComponent(getContents());
	}

	@Override
	default String getString() {
		StringBuilder sb = new StringBuilder(getContents().text());
		for (Component s : getSiblings()) sb.append(s.getString());
		return sb.toString();
	}

	/**
	 * The whole string takes this component's own style, so siblings' styles are lost, while
	 * Minecraft keeps each part's style.
	 */
	default FormattedCharSequence getVisualOrderText() {
		return FormattedCharSequence.forward(getString(), getStyle());
	}

	static MutableComponent literal(String text) {
		return new MutableComponent(new MutableComponent.Literal(text));
	}

	static MutableComponent empty() {
		return literal("");
	}

	static MutableComponent translatable(String key) {
		return new MutableComponent(new TranslatableContents(key, null, new Object[0]));
	}

	static MutableComponent translatable(String key, Object... args) {
		return new MutableComponent(new TranslatableContents(key, null, args));
	}

	static MutableComponent translatableWithFallback(String key, String fallback) {
		return new MutableComponent(new TranslatableContents(key, fallback, new Object[0]));
	}

	static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
		return new MutableComponent(new TranslatableContents(key, fallback, args));
	}
}
