// Stand-in for Minecraft (net.minecraft.world.entity.TamableAnimal): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
	private boolean tame;
	private boolean orderedToSit;
	private boolean inSittingPose;
	private EntityReference<LivingEntity> owner;

	protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
		super(type, level);
	}

	public boolean isTame() {
		return tame;
	}

	/**
	 * The second argument is ignored here; Minecraft then also applies the type's taming side
	 * effects.
	 */
	public void setTame(boolean tame, boolean applyTamingSideEffects) {
		this.tame = tame;
	}

	public boolean isOwnedBy(LivingEntity entity) {
		return entity != null && entity == getOwner();
	}

	public void setOrderedToSit(boolean orderedToSit) {
		this.orderedToSit = orderedToSit;
	}

	public void setInSittingPose(boolean inSittingPose) {
		this.inSittingPose = inSittingPose;
	}

	@Override
	public EntityReference<LivingEntity> getOwnerReference() {
		return owner;
	}
}
