// Stand-in for Minecraft (net.minecraft.world.entity.monster.zombie.Husk): only the members this mod calls.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Husk extends net.minecraft.world.entity.monster.zombie.Zombie {
	public Husk(EntityType<? extends Husk> type, Level level) {
		super(type, level);
	}
}
