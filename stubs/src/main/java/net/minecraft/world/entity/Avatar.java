// Stand-in for Minecraft (net.minecraft.world.entity.Avatar): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {
	protected Avatar(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
	}
}
