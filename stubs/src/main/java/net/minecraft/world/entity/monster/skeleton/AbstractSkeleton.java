// Stand-in for Minecraft (net.minecraft.world.entity.monster.skeleton.AbstractSkeleton): only the members this mod calls.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractSkeleton extends net.minecraft.world.entity.monster.Monster {
	public AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
		super(type, level);
	}
}
