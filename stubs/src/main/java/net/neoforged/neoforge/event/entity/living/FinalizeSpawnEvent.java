// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;

public class FinalizeSpawnEvent extends LivingEvent {
	private final Mob mob;
	private final ServerLevelAccessor level;
	private final EntitySpawnReason spawnType;
	private boolean spawnCancelled;

	public FinalizeSpawnEvent(Mob entity, ServerLevelAccessor level, EntitySpawnReason spawnType) {
		super(entity);
		this.mob = entity;
		this.level = level;
		this.spawnType = spawnType;
	}

	@Override
	public Mob getEntity() {
		return mob;
	}

	public ServerLevelAccessor getLevel() {
		return level;
	}

	public EntitySpawnReason getSpawnType() {
		return spawnType;
	}

	public void setSpawnCancelled(boolean cancel) {
		this.spawnCancelled = cancel;
	}

	public boolean isSpawnCancelled() {
		return spawnCancelled;
	}
}
