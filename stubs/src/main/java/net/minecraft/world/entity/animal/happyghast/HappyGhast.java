// Stand-in for Minecraft (net.minecraft.world.entity.animal.happyghast.HappyGhast): only the members this mod calls.
package net.minecraft.world.entity.animal.happyghast;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HappyGhast extends net.minecraft.world.entity.animal.Animal {
	public HappyGhast(EntityType<? extends HappyGhast> type, Level level) {
		super(type, level);
	}
}
