// Stand-in for Minecraft (net.minecraft.world.entity.animal.allay.Allay): only the members this mod calls.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Allay extends net.minecraft.world.entity.PathfinderMob {
	public Allay(EntityType<? extends Allay> type, Level level) {
		super(type, level);
	}
}
