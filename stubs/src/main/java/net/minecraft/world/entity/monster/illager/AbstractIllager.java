// Stand-in for Minecraft (net.minecraft.world.entity.monster.illager.AbstractIllager): only the members this mod calls.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractIllager extends net.minecraft.world.entity.monster.Monster {
	public AbstractIllager(EntityType<? extends AbstractIllager> type, Level level) {
		super(type, level);
	}
}
