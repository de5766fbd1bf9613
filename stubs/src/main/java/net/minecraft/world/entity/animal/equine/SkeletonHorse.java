// Stand-in for Minecraft (net.minecraft.world.entity.animal.equine.SkeletonHorse): only the members this mod calls.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SkeletonHorse extends net.minecraft.world.entity.animal.Animal {
	public SkeletonHorse(EntityType<? extends SkeletonHorse> type, Level level) {
		super(type, level);
	}
}
