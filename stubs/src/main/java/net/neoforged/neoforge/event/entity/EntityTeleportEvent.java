// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.EntityTeleportEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;

/** An entity about to move to a target position (in the level it is in). */
public abstract class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
	private final Vec3 prev;
	/**
	 * No setter here, so the target stays as built; NeoForge lets listeners change it.
	 */
	private Vec3 target;

	protected EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
		super(entity);
		this.prev = entity.position();
		this.target = new Vec3(targetX, targetY, targetZ);
	}

	public Vec3 getPrev() {
		return prev;
	}

	public Vec3 getTarget() {
		return target;
	}

	public ServerLevel getTargetLevel() {
		return getEntity().level() instanceof ServerLevel level ? level : null;
	}

	public static class TeleportCommand extends EntityTeleportEvent {
		public TeleportCommand(Entity entity, double targetX, double targetY, double targetZ) {
			super(entity, targetX, targetY, targetZ);
		}
	}

	public static class SpreadPlayersCommand extends EntityTeleportEvent {
		public SpreadPlayersCommand(Entity entity, double targetX, double targetY, double targetZ) {
			super(entity, targetX, targetY, targetZ);
		}
	}

	public static class EnderPearl extends EntityTeleportEvent {

		public EnderPearl(ServerPlayer entity, double targetX, double targetY, double targetZ, ThrownEnderpearl pearl,
				float attackDamage, HitResult hitResult) {
			// The pearl, attack damage and hit result are dropped here; NeoForge keeps them.
			super(entity, targetX, targetY, targetZ);
		}
	}

	public static class ItemConsumption extends EntityTeleportEvent {

		public ItemConsumption(LivingEntity entity, ItemStack stack, double targetX, double targetY, double targetZ) {
			super(entity, targetX, targetY, targetZ);
		}
	}
}
