// Stand-in for Minecraft (net.minecraft.locale.Language): only the members this mod calls.
package net.minecraft.locale;

/** The selected language's texts: no language file is loaded, so every key maps to itself or the fallback. */
public class Language {
	private static final Language INSTANCE = new Language();

	public static Language getInstance() {
		return INSTANCE;
	}

	public boolean has(String key) {
		return false;
	}

	public String getOrDefault(String key) {
		return key;
	}

	public String getOrDefault(String key, String fallback) {
		return fallback;
	}
}
