// Stand-in for Minecraft (net.minecraft.world.entity.decoration.HangingEntity): only the members this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HangingEntity extends net.minecraft.world.entity.Entity {
	public HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
		super(type, level);
	}
}
