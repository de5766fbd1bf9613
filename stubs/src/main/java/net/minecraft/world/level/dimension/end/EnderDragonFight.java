// Stand-in for Minecraft (net.minecraft.world.level.dimension.end.EnderDragonFight): only the members this mod calls.
package net.minecraft.world.level.dimension.end;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/** The End's dragon fight, kept by the End level. */
public class EnderDragonFight {
	private final ServerBossEvent dragonEvent = new ServerBossEvent(UUID.randomUUID(), Component.empty(),
			BossEvent.BossBarColor.PINK, BossEvent.BossBarOverlay.PROGRESS);
	private final ServerLevel level;
	private final BlockPos origin;
	private boolean dragonKilled;
	private boolean hasPreviouslyKilledDragon;
	private UUID dragonUUID;
	private int ticksSinceDragonSeen;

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
		return hasPreviouslyKilledDragon;
	}

	public void tryRespawn() {
	}

	public void setDirty() {
	}

	public void tick() {
	}

	private EnderDragon createNewDragon() {
		return null;
	}

	private void spawnExitPortal(boolean previouslyKilled) {
	}

	private void spawnNewGateway() {
	}
}
