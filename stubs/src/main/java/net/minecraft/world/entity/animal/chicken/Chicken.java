// Stand-in for Minecraft (net.minecraft.world.entity.animal.chicken.Chicken): only the members this mod calls.
package net.minecraft.world.entity.animal.chicken;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Chicken extends net.minecraft.world.entity.animal.Animal {
	public Chicken(EntityType<? extends Chicken> type, Level level) {
		super(type, level);
	}
}
