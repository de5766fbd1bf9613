// Stand-in for Minecraft (net.minecraft.world.entity.item.PrimedTnt): only the members this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PrimedTnt extends net.minecraft.world.entity.Entity {
	public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
		super(type, level);
	}
}
