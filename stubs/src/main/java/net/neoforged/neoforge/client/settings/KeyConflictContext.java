// Stand-in for NeoForge (net.neoforged.neoforge.client.settings.KeyConflictContext): only the members this mod calls.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext {
	/**
	 * Only IN_GAME here; NeoForge also has UNIVERSAL and GUI.
	 */
	IN_GAME
}
