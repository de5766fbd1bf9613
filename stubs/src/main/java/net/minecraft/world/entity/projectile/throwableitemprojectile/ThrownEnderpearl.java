// Stand-in for Minecraft (net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl): only the members this mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ThrownEnderpearl extends net.minecraft.world.entity.projectile.Projectile {
	public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) {
		super(type, level);
	}
}
