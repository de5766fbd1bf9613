// Stand-in for Minecraft (net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile): only the members this mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractHurtingProjectile extends net.minecraft.world.entity.projectile.Projectile {
	public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
		super(type, level);
	}
}
