// Stand-in for Minecraft (net.minecraft.network.chat.ComponentUtils): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Collection;

public final class ComponentUtils {
	private ComponentUtils() {
	}

	/**
	 * Uses literal brackets, while Minecraft uses the chat.square_brackets translation.
	 */
	public static MutableComponent wrapInSquareBrackets(Component c) {
		return Component.literal("[").append(c).append("]");
	}

	public static Component formatList(Collection<? extends Component> list, Component separator) {
		MutableComponent out = Component.empty();
		boolean first = true;
		for (Component c : list) {
			if (!first) out.append(separator);
			out.append(c);
			first = false;
		}
		return out;
	}
}
