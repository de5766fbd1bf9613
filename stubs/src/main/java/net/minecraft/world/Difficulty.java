// Stand-in for Minecraft (net.minecraft.world.Difficulty): only the members this mod calls.
package net.minecraft.world;

import java.util.Locale;

public enum Difficulty {
	PEACEFUL, EASY, NORMAL, HARD;

	public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
