// Stand-in for Minecraft (net.minecraft.world.entity.monster.cubemob.AbstractCubeMob): only the members this mod calls.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractCubeMob extends net.minecraft.world.entity.Mob implements net.minecraft.world.entity.monster.Enemy {
	public AbstractCubeMob(EntityType<? extends AbstractCubeMob> type, Level level) {
		super(type, level);
	}
}
