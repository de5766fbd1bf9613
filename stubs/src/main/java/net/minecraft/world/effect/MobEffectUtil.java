// Stand-in for Minecraft (net.minecraft.world.effect.MobEffectUtil): only the members this mod calls.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public final class MobEffectUtil {
	/**
	 * Always false in this stub, where Minecraft answers true under water breathing or conduit
	 * power.
	 */
	public static boolean hasWaterBreathing(LivingEntity entity) { return false; }
}
