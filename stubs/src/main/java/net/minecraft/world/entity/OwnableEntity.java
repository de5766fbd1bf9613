// Stand-in for Minecraft (net.minecraft.world.entity.OwnableEntity): only the members this mod calls.
package net.minecraft.world.entity;

public interface OwnableEntity {
	/**
	 * Always null here; Minecraft resolves the reference in the level.
	 */
	default EntityReference<LivingEntity> getOwnerReference() {
		return null;
	}

	default LivingEntity getOwner() {
		return null;
	}
}
