// Stand-in for Minecraft (net.minecraft.world.entity.projectile.arrow.Arrow): only the members this mod calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
	public Arrow(EntityType<? extends Arrow> type, Level level) {
		super(type, level);
	}

	public Arrow(Level level, double x, double y, double z, ItemStack pickup, ItemStack weapon) {
		this(net.minecraft.world.entity.EntityTypes.ARROW, level);
		setPos(x, y, z);
	}

	/** Shot by owner: it starts just below the owner's eyes. */
	public Arrow(Level level, LivingEntity owner, ItemStack pickup, ItemStack weapon) {
		this(net.minecraft.world.entity.EntityTypes.ARROW, level);
		setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
		setOwner(owner);
	}
}
