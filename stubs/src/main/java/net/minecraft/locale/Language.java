// Stand-in for Minecraft (net.minecraft.locale.Language): only the members this mod calls.
package net.minecraft.locale;

public class Language {
}
