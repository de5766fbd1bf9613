// Stand-in for Minecraft (net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball): only the members this mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SmallFireball extends AbstractHurtingProjectile {
	public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
		super(type, level);
	}

	public SmallFireball(Level level, double x, double y, double z, Vec3 movement) {
		this(net.minecraft.world.entity.EntityTypes.SMALL_FIREBALL, level);
		setPos(x, y, z);
		setDeltaMovement(movement);
	}
}
