// Stand-in for Minecraft (net.minecraft.world.entity.monster.Ghast): only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Ghast extends net.minecraft.world.entity.Mob implements net.minecraft.world.entity.monster.Enemy {
	public Ghast(EntityType<? extends Ghast> type, Level level) {
		super(type, level);
	}
}
