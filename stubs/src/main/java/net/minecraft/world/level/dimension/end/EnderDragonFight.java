// Stand-in for Minecraft (net.minecraft.world.level.dimension.end.EnderDragonFight): only the members this mod calls.
package net.minecraft.world.level.dimension.end;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/**
 * The End's dragon fight, kept by the End level. The start applies no mixin, so this class carries the mod's
 * accessor the way Mixin generates one at load: each method reads, writes or calls the member it names.
 */
public class EnderDragonFight implements com.melberel.jjk.mixin.EnderDragonFightAccessor {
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

	/**
	 * Always 0 here, whatever crystals stand.
	 */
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

	/**
	 * Builds nothing here, so jjk$spawnExitPortal and jjk$spawnNewGateway change no blocks, unlike
	 * Minecraft.
	 */
	private void spawnExitPortal(boolean previouslyKilled) {
	}

	private void spawnNewGateway() {
	}

	@Override
	public ServerBossEvent jjk$dragonEvent() {
		return dragonEvent;
	}

	@Override
	public ServerLevel jjk$level() {
		return level;
	}

	@Override
	public BlockPos jjk$origin() {
		return origin;
	}

	@Override
	public boolean jjk$dragonKilled() {
		return dragonKilled;
	}

	@Override
	public void jjk$setDragonKilled(boolean v) {
		dragonKilled = v;
	}

	@Override
	public boolean jjk$previouslyKilled() {
		return hasPreviouslyKilledDragon;
	}

	@Override
	public void jjk$setPreviouslyKilled(boolean v) {
		hasPreviouslyKilledDragon = v;
	}

	@Override
	public void jjk$setDragonUUID(UUID uuid) {
		dragonUUID = uuid;
	}

	@Override
	public void jjk$setTicksSinceDragonSeen(int ticks) {
		ticksSinceDragonSeen = ticks;
	}

	@Override
	public void jjk$spawnExitPortal(boolean previouslyKilled) {
		spawnExitPortal(previouslyKilled);
	}

	@Override
	public void jjk$spawnNewGateway() {
		spawnNewGateway();
	}
}
