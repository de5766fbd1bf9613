// Stand-in for Minecraft (net.minecraft.world.entity.monster.Enderman): only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Enderman extends net.minecraft.world.entity.monster.Monster {
	public Enderman(EntityType<? extends Enderman> type, Level level) {
		super(type, level);
	}
}
