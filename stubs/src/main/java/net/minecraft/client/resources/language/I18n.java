// Stand-in for Minecraft (net.minecraft.client.resources.language.I18n): only the members this mod calls.
package net.minecraft.client.resources.language;

public class I18n {
	public static String get(String key, Object... args) {
		// Returns the key untranslated and ignores the args; Minecraft formats the translation.
		return key;
	}
}
