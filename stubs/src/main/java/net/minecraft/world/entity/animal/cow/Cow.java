// Stand-in for Minecraft (net.minecraft.world.entity.animal.cow.Cow): only the members this mod calls.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Cow extends net.minecraft.world.entity.animal.Animal {
	public Cow(EntityType<? extends Cow> type, Level level) {
		super(type, level);
	}
}
