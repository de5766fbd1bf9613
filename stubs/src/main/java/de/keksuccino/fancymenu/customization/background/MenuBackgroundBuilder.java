// Stand-in for FancyMenu (de.keksuccino.fancymenu.customization.background.MenuBackgroundBuilder): only the members this mod calls.
package de.keksuccino.fancymenu.customization.background;

import de.keksuccino.fancymenu.util.properties.PropertyContainer;
import net.minecraft.network.chat.Component;

/** Makes, saves and loads one kind of menu background. */
public abstract class MenuBackgroundBuilder<T extends MenuBackground<T>> {
	private final String identifier;

	public MenuBackgroundBuilder(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public abstract T buildDefaultInstance();

	public abstract void deserializeBackground(PropertyContainer serialized, T background);

	public abstract void serializeBackground(T background, PropertyContainer serializeTo);

	public abstract Component getDisplayName();

	public abstract Component getDescription();
}
