// Stand-in for Minecraft (net.minecraft.world.entity.monster.piglin.AbstractPiglin): only the members this mod calls.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractPiglin extends net.minecraft.world.entity.monster.Monster {
	public AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level) {
		super(type, level);
	}
}
