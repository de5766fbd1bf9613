// Stand-in for Minecraft (net.minecraft.world.entity.item.ItemEntity): only the members this mod calls.
package net.minecraft.world.entity.item;

import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
	private ItemStack item = ItemStack.EMPTY;
	private int age;
	private int pickupDelay;
	private UUID target;
	private Entity thrower;

	public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
		super(type, level);
	}

	public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
		this(level, x, y, z, item, 0.0, 0.0, 0.0);
	}

	public ItemEntity(Level level, double x, double y, double z, ItemStack item, double dx, double dy, double dz) {
		this(net.minecraft.world.entity.EntityTypes.ITEM, level);
		setPos(x, y, z);
		setDeltaMovement(dx, dy, dz);
		this.item = item;
	}

	/**
	 * One tick: first its item's own update (which may take the tick over); an empty one is gone. Its pickup delay
	 * counts down and it ages; on the server it falls and moves by its motion (slowed by drag, most on the ground), a
	 * player it touches picks it up, and after five minutes it is gone.
	 */
	@Override
	public void tick() {
		if (!item.isEmpty() && item.getItem().onEntityItemUpdate(item, this)) return;
		if (item.isEmpty()) {
			discard();
			return;
		}
		super.tick();
		if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
		if (age != -32768) age++;
		if (!(level() instanceof ServerLevel level)) return;
		setDeltaMovement(getDeltaMovement().add(0, -getGravity(), 0));
		move(MoverType.SELF, getDeltaMovement());
		Vec3 v = getDeltaMovement();
		// Fixed on any ground here; Minecraft uses 0.98 times the friction of the block below
		// (0.588 for most blocks).
		double drag = onGround() ? 0.588 : 0.98;
		setDeltaMovement(v.x * drag, v.y * 0.98, v.z * drag);
		if (age >= 6000) {
			discard();
			return;
		}
		// Nearby equal stacks never merge here, unlike Minecraft.
		AABB reach = getBoundingBox().inflate(1.0, 0.5, 1.0);
		for (ServerPlayer player : List.copyOf(level.players()))
			if (!isRemoved() && player.getBoundingBox().intersects(reach)) playerTouch(player);
	}

	@Override
	public double getGravity() {
		return isNoGravity() ? 0.0 : 0.04;
	}

	/**
	 * Picked up once its delay is over, unless it is meant for someone else: what fits goes into the player's
	 * inventory, and once all of it went in it is gone.
	 */
	public void playerTouch(Player player) {
		if (level().isClientSide() || pickupDelay > 0 || target != null && !target.equals(player.getUUID())) return;
		player.getInventory().add(item);
		if (item.isEmpty()) discard();
	}

	public ItemStack getItem() {
		return item;
	}

	public int getAge() {
		return age;
	}

	public void setUnlimitedLifetime() {
		age = -32768;
	}

	public void setPickUpDelay(int pickupDelay) {
		this.pickupDelay = pickupDelay;
	}

	public void setNoPickUpDelay() {
		pickupDelay = 0;
	}

	public void setNeverPickUp() {
		pickupDelay = 32767;
	}

	public void setDefaultPickUpDelay() {
		pickupDelay = 10;
	}

	public void setTarget(UUID target) {
		this.target = target;
	}

	public void setThrower(Entity thrower) {
		this.thrower = thrower;
	}
}
