// Stand-in for Combat Roll (net.combat_roll.client.Keybindings): only the members this mod calls.
package net.combat_roll.client;

import net.minecraft.client.KeyMapping;

/** Combat Roll's key mappings (none here). */
public final class Keybindings {
	public static KeyMapping roll;

	private Keybindings() {
	}
}
