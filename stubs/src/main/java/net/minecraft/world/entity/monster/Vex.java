// Stand-in for Minecraft (net.minecraft.world.entity.monster.Vex): only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Vex extends net.minecraft.world.entity.monster.Monster {
	public Vex(EntityType<? extends Vex> type, Level level) {
		super(type, level);
	}
}
