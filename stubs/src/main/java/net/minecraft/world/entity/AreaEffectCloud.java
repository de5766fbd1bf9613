// Stand-in for Minecraft (net.minecraft.world.entity.AreaEffectCloud): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity implements TraceableEntity {
	public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
		super(type, level);
	}

	@Override
	public LivingEntity getOwner() {
		// Always null in this stub, where Minecraft gives the owner the cloud was given.
		return null;
	}
}
