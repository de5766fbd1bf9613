// Stand-in for Minecraft (net.minecraft.world.entity.animal.wolf.Wolf): only the members this mod calls.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
	public Wolf(EntityType<? extends Wolf> type, Level level) {
		super(type, level);
	}

	/**
	 * The player is ignored here, while Minecraft records them as owner.
	 */
	public void tame(Player player) {
		setTame(true, true);
	}

	public boolean isAngry() {
		return false;
	}
}
