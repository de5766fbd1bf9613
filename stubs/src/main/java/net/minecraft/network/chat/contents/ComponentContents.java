// Stand-in for Minecraft (net.minecraft.network.chat.contents.ComponentContents): only the members this mod calls.
package net.minecraft.network.chat.contents;

public interface ComponentContents {
	/** The plain text these contents stand for (no language file is loaded). */
	String text();
}
