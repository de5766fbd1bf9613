// Stand-in for NeoForge (net.neoforged.neoforge.common.damagesource.DamageContainer): only the members this mod calls.
package net.neoforged.neoforge.common.damagesource;

import net.minecraft.world.damagesource.DamageSource;

/** One hit's damage: its source, the amount first dealt and the amount now dealt. */
public class DamageContainer {
	public enum Reduction {
		ARMOR, ENCHANTMENTS
	}

	@FunctionalInterface
	public interface IReductionFunction {
		float modify(DamageContainer container, float reduction);
	}

	private final DamageSource source;
	private final float originalDamage;
	private float newDamage;

	public DamageContainer(DamageSource source, float originalDamage) {
		this.source = source;
		this.originalDamage = originalDamage;
		this.newDamage = originalDamage;
	}

	public DamageSource getSource() {
		return source;
	}

	public float getOriginalDamage() {
		return originalDamage;
	}

	public float getNewDamage() {
		return newDamage;
	}

	public void setNewDamage(float damage) {
		this.newDamage = damage;
	}

	/**
	 * Does nothing here; NeoForge applies the function to that reduction.
	 */
	public void addModifier(Reduction type, IReductionFunction function) {
	}
}
