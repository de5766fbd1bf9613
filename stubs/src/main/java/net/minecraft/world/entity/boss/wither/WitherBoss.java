// Stand-in for Minecraft (net.minecraft.world.entity.boss.wither.WitherBoss): only the members this mod calls.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WitherBoss extends net.minecraft.world.entity.monster.Monster {
	public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
		super(type, level);
	}
}
