// Stand-in for Minecraft (net.minecraft.client.resources.language.LanguageManager): only the members this mod calls.
package net.minecraft.client.resources.language;

public class LanguageManager {
	private String selected = "en_us";

	public String getSelected() {
		// Always en_us here, unlike Minecraft, which returns the chosen language.
		return selected;
	}
}
