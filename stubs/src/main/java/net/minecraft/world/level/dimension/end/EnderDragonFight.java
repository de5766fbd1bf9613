// Stand-in for Minecraft (net.minecraft.world.level.dimension.end.EnderDragonFight): only the members this mod calls.
package net.minecraft.world.level.dimension.end;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** The End's dragon fight, kept by the End level. */
public class EnderDragonFight {
	private final ServerLevel level;
	private final BlockPos origin;
	private boolean previouslyKilled;

	public EnderDragonFight(ServerLevel level, BlockPos origin) {
		this.level = level;
		this.origin = origin;
	}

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
