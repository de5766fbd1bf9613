// Stand-in for Minecraft (net.minecraft.world.entity.animal.pig.Pig): only the members this mod calls.
package net.minecraft.world.entity.animal.pig;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pig extends net.minecraft.world.entity.animal.Animal {
	public Pig(EntityType<? extends Pig> type, Level level) {
		super(type, level);
	}
}
