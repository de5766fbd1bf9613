// Stand-in for Minecraft (net.minecraft.world.entity.vehicle.VehicleEntity): only the members this mod calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class VehicleEntity extends net.minecraft.world.entity.Entity {
	public VehicleEntity(EntityType<? extends VehicleEntity> type, Level level) {
		super(type, level);
	}
}
