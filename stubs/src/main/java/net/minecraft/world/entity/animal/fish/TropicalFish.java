// Stand-in for Minecraft (net.minecraft.world.entity.animal.fish.TropicalFish): only the members this mod calls.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TropicalFish extends net.minecraft.world.entity.animal.fish.AbstractFish {
	public TropicalFish(EntityType<? extends TropicalFish> type, Level level) {
		super(type, level);
	}
}
