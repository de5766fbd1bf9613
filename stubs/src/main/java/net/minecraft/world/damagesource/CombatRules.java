// Stand-in for Minecraft (net.minecraft.world.damagesource.CombatRules): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
	/**
	 * Returns damage unchanged; the game reduces it by armor and toughness.
	 */
	public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float toughness) {
		return damage;
	}
}
