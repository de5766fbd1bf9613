// Stand-in for Minecraft (net.minecraft.world.entity.projectile.ProjectileUtil): only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
	/**
	 * What the projectile meets along this tick's movement: the nearest entity passing the filter whose box (0.3
	 * wider) the segment crosses before any block, else the block clip's result.
	 */
	public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
		Vec3 from = projectile.position();
		Vec3 motion = projectile.getDeltaMovement();
		Level level = projectile.level();
		BlockHitResult block = level.clip(new ClipContext(from, from.add(motion), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
		Vec3 to = block.getType() == HitResult.Type.MISS ? from.add(motion) : block.getLocation();
		EntityHitResult entity = getEntityHitResult(level, projectile, from, to,
				projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter, 0.3f);
		return entity != null ? entity : block;
	}

	/** The nearest of the level's entities in {@code box} passing the filter whose box, grown by {@code margin}, the segment crosses. */
	public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box,
			Predicate<Entity> filter, float margin) {
		return nearest(level.getEntities(projectile, box, filter), from, to, margin, Double.MAX_VALUE);
	}

	/** The nearest entity in {@code box} passing the filter whose box the segment crosses, within the distance given. */
	public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box,
			Predicate<Entity> filter, double maxDistanceSqr) {
		return nearest(shooter.level().getEntities(shooter, box, filter), from, to, 0.0, maxDistanceSqr);
	}

	/** A box holding {@code from} is met at once, at {@code from}. */
	private static EntityHitResult nearest(List<Entity> entities, Vec3 from, Vec3 to, double margin, double maxDistanceSqr) {
		EntityHitResult best = null;
		double bestSqr = maxDistanceSqr;
		for (Entity e : entities) {
			AABB bb = e.getBoundingBox().inflate(margin);
			Optional<Vec3> at = bb.contains(from) ? Optional.of(from) : bb.clip(from, to);
			if (at.isEmpty()) continue;
			double d = from.distanceToSqr(at.get());
			if (d < bestSqr) {
				bestSqr = d;
				best = new EntityHitResult(e, at.get());
			}
		}
		return best;
	}

	/** An arrow the mob shoots: owned by it, starting at its eyes. */
	public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack ammo, float power, ItemStack weapon) {
		return new Arrow(shooter.level(), shooter, ammo, weapon);
	}
}
