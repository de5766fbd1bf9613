// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.TemptGoal): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Follows the nearest player in range holding what tempts it, looking at them, up to a couple of blocks off. */
public class TemptGoal extends Goal {
	protected final PathfinderMob mob;
	private final double speedModifier;
	private final Predicate<ItemStack> items;
	/**
	 * This flag is ignored here, while in Minecraft it lets sudden player moves end the goal.
	 */
	private final boolean canScare;
	protected Player player;

	public TemptGoal(PathfinderMob mob, double speedModifier, Predicate<ItemStack> items, boolean canScare) {
		this.mob = mob;
		this.speedModifier = speedModifier;
		this.items = items;
		this.canScare = canScare;
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		double range = mob.getAttributeValue(Attributes.TEMPT_RANGE);
		player = null;
		for (Player p : mob.level().players())
			if (!p.isSpectator() && p.level() == mob.level() && mob.distanceToSqr(p) <= range * range
					&& (items.test(p.getMainHandItem()) || items.test(p.getOffhandItem()))
					&& (player == null || mob.distanceToSqr(p) < mob.distanceToSqr(player)))
				player = p;
		return player != null;
	}

	@Override
	public void stop() {
		// There is no cool-down here, while Minecraft waits 100 ticks before the goal may start
		// again.
		player = null;
		mob.getNavigation().stop();
	}

	@Override
	public void tick() {
		mob.getLookControl().setLookAt(player, 30.0f, mob.getMaxHeadXRot());
		if (mob.distanceToSqr(player) < 6.25) mob.getNavigation().stop();
		else mob.getNavigation().moveTo(player, speedModifier);
	}
}
