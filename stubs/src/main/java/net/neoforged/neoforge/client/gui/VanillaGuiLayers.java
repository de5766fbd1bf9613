// Stand-in for NeoForge (net.neoforged.neoforge.client.gui.VanillaGuiLayers): only the members this mod calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.Identifier;

/** The names of the game's own HUD layers. */
public final class VanillaGuiLayers {
	public static final Identifier BOSS_OVERLAY = id("boss_overlay");
	public static final Identifier CHAT = id("chat");
	public static final Identifier CONTEXTUAL_INFO_BAR = id("contextual_info_bar");
	public static final Identifier CONTEXTUAL_INFO_BAR_BACKGROUND = id("contextual_info_bar_background");
	public static final Identifier CROSSHAIR = id("crosshair");
	public static final Identifier EXPERIENCE_LEVEL = id("experience_level");
	public static final Identifier FOOD_LEVEL = id("food_level");
	public static final Identifier HOTBAR = id("hotbar");

	private VanillaGuiLayers() {
	}

	private static Identifier id(String path) {
		return Identifier.withDefaultNamespace(path);
	}
}
