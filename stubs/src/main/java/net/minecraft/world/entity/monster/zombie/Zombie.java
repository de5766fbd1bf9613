// Stand-in for Minecraft (net.minecraft.world.entity.monster.zombie.Zombie): only the members this mod calls.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Zombie extends net.minecraft.world.entity.monster.Monster {
	public Zombie(EntityType<? extends Zombie> type, Level level) {
		super(type, level);
	}

	/** It walks at its target and hits it; it turns on what hurt it, else on the nearest player it sees. */
	@Override
	protected void registerGoals() {
		// Minecraft also targets villagers and iron golems, and wanders.
		goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
		targetSelector.addGoal(1, new HurtByTargetGoal(this));
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}
}
