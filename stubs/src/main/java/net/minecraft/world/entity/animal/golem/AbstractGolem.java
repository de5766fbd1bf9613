// Stand-in for Minecraft (net.minecraft.world.entity.animal.golem.AbstractGolem): only the members this mod calls.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractGolem extends net.minecraft.world.entity.PathfinderMob {
	public AbstractGolem(EntityType<? extends AbstractGolem> type, Level level) {
		super(type, level);
	}
}
