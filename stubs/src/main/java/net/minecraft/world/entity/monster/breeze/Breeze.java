// Stand-in for Minecraft (net.minecraft.world.entity.monster.breeze.Breeze): only the members this mod calls.
package net.minecraft.world.entity.monster.breeze;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Breeze extends net.minecraft.world.entity.monster.Monster {
	public Breeze(EntityType<? extends Breeze> type, Level level) {
		super(type, level);
	}
}
