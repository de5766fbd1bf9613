// Stand-in for Minecraft (net.minecraft.world.level.dimension.end.EnderDragonFight): only the members this mod calls.
package net.minecraft.world.level.dimension.end;

import net.minecraft.core.BlockPos;

public class EnderDragonFight {
	private boolean previouslyKilled;

	public static BlockPos getPodiumLocation(BlockPos origin) {
		return origin;
	}

	public int aliveCrystals() {
		return 0;
	}

	public boolean hasPreviouslyKilledDragon() {
		return previouslyKilled;
	}

	public void tryRespawn() {
	}

	public void setDirty() {
	}
}
