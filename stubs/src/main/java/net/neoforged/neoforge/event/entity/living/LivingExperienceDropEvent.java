// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingExperienceDropEvent extends LivingEvent implements ICancellableEvent {
	private int droppedExperience;

	/**
	 * attackingPlayer is dropped here; NeoForge keeps it for getAttackingPlayer.
	 */
	public LivingExperienceDropEvent(LivingEntity entity, Player attackingPlayer, int droppedExperience) {
		super(entity);
		this.droppedExperience = droppedExperience;
	}

	public int getDroppedExperience() {
		return droppedExperience;
	}

	public void setDroppedExperience(int droppedExperience) {
		this.droppedExperience = droppedExperience;
	}
}
