// Stand-in for Brigadier (com.mojang.brigadier.Message): small working replacement, only the members this mod calls.
package com.mojang.brigadier;

/** A text shown to the player: an error or a suggestion's tooltip. */
public interface Message {
	String getString();
}
