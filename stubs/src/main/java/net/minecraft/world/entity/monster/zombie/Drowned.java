// Stand-in for Minecraft (net.minecraft.world.entity.monster.zombie.Drowned): only the members this mod calls.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Drowned extends net.minecraft.world.entity.monster.zombie.Zombie {
	public Drowned(EntityType<? extends Drowned> type, Level level) {
		super(type, level);
	}
}
