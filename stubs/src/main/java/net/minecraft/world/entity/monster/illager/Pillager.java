// Stand-in for Minecraft (net.minecraft.world.entity.monster.illager.Pillager): only the members this mod calls.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pillager extends net.minecraft.world.entity.monster.illager.AbstractIllager {
	public Pillager(EntityType<? extends Pillager> type, Level level) {
		super(type, level);
	}
}
