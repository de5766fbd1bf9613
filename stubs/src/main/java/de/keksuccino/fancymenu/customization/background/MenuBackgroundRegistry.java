// Stand-in for FancyMenu (de.keksuccino.fancymenu.customization.background.MenuBackgroundRegistry): only the members this mod calls.
package de.keksuccino.fancymenu.customization.background;

import java.util.LinkedHashMap;
import java.util.Map;

/** The kinds of menu background, by id. */
public final class MenuBackgroundRegistry {
	private static final Map<String, MenuBackgroundBuilder<?>> BACKGROUNDS = new LinkedHashMap<>();

	public static void register(MenuBackgroundBuilder<?> builder) {
		BACKGROUNDS.put(builder.getIdentifier(), builder);
	}

	private MenuBackgroundRegistry() {
	}
}
