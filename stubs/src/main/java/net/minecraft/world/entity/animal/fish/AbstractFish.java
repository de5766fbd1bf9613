// Stand-in for Minecraft (net.minecraft.world.entity.animal.fish.AbstractFish): only the members this mod calls.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractFish extends net.minecraft.world.entity.PathfinderMob {
	public AbstractFish(EntityType<? extends AbstractFish> type, Level level) {
		super(type, level);
	}
}
