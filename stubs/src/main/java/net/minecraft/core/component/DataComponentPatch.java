// Stand-in for Minecraft (net.minecraft.core.component.DataComponentPatch): only the members this mod calls.
package net.minecraft.core.component;

/** Changes to an item's default data. */
public class DataComponentPatch {
	public static final DataComponentPatch EMPTY = new DataComponentPatch();
}
