// Stand-in for Minecraft (net.minecraft.client.gui.narration.NarratableEntry): only the members this mod calls.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
	/**
	 * Narrates nothing by default; Minecraft leaves this abstract.
	 */
	default void updateNarration(NarrationElementOutput output) {
	}
}
