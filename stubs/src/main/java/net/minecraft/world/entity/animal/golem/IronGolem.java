// Stand-in for Minecraft (net.minecraft.world.entity.animal.golem.IronGolem): only the members this mod calls.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class IronGolem extends net.minecraft.world.entity.animal.golem.AbstractGolem {
	public IronGolem(EntityType<? extends IronGolem> type, Level level) {
		super(type, level);
	}
}
