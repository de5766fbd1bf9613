// Stand-in for Minecraft (net.minecraft.world.entity.Relative): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.Set;

public enum Relative {
	Y_ROT,
	X_ROT;

	public static final Set<Relative> ROTATION = Set.of(Y_ROT, X_ROT);
}
