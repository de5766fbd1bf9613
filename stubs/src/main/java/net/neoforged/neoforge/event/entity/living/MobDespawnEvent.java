// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.MobDespawnEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;

public class MobDespawnEvent extends LivingEvent {
	public enum Result {
		DENY
	}

	/**
	 * Starts null here; NeoForge starts at DEFAULT.
	 */
	private Result result;
	private final Mob mob;

	public MobDespawnEvent(Mob entity) {
		super(entity);
		this.mob = entity;
	}

	@Override
	public Mob getEntity() {
		return mob;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}
}
