// Stand-in for Controlify (dev.isxander.controlify.bindings.RadialIcons): only the members this mod calls.
package dev.isxander.controlify.bindings;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Icons for the radial menu. */
public final class RadialIcons {
	/** The icon id of an item. */
	public static Identifier getItem(Item item) {
		// The same icon for every item here, unlike Controlify.
		return Identifier.fromNamespaceAndPath("controlify", "radial/item");
	}

	private RadialIcons() {
	}
}
