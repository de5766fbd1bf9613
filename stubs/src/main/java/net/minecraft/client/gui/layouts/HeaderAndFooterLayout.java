// Stand-in for Minecraft (net.minecraft.client.gui.layouts.HeaderAndFooterLayout): only the members this mod calls.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;

public class HeaderAndFooterLayout {
	private final List<Object> contents = new ArrayList<>();
	private final List<Object> footer = new ArrayList<>();

	public <T> T addToContents(T element) {
		contents.add(element);
		return element;
	}

	public <T> T addToFooter(T element) {
		footer.add(element);
		return element;
	}

	/**
	 * Positions nothing, unlike Minecraft, which lays out every area.
	 */
	public void arrangeElements() {
	}
}
