// Stand-in for Minecraft (net.minecraft.world.entity.item.ItemEntity): only the members this mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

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
