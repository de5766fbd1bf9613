// Stand-in for Minecraft (net.minecraft.world.entity.monster.Shulker): only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Shulker extends net.minecraft.world.entity.animal.golem.AbstractGolem implements net.minecraft.world.entity.monster.Enemy {
	public Shulker(EntityType<? extends Shulker> type, Level level) {
		super(type, level);
	}
}
