// Stand-in for Minecraft (net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball): only the members this mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LargeFireball extends net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile {
	public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
		super(type, level);
	}
}
