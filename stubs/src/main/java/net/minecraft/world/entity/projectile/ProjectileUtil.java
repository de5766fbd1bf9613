// Stand-in for Minecraft (net.minecraft.world.entity.projectile.ProjectileUtil): only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
	public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
		return null;
	}

	public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box,
			Predicate<Entity> filter, float margin) {
		return null;
	}

	public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box,
			Predicate<Entity> filter, double maxDistanceSqr) {
		return null;
	}

	public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack ammo, float power, ItemStack weapon) {
		return null;
	}
}
