// Stand-in for Minecraft (net.minecraft.world.level.ExplosionDamageCalculator): only the members this mod calls.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class ExplosionDamageCalculator {
	/**
	 * Always empty; Minecraft gives the larger block or fluid blast resistance.
	 */
	public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, FluidState fluid) {
		return Optional.empty();
	}

	public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
		return true;
	}

	public float getKnockbackMultiplier(Entity entity) {
		return 1.0f;
	}
}
