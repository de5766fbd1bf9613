// Stand-in for Minecraft (net.minecraft.world.damagesource.DamageSources): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.Explosion;

/** Damage sources of the damage types in a world's registry (the shared data registry when none is given). */
public class DamageSources {
	private final Registry<DamageType> damageTypes;

	public DamageSources(RegistryAccess registries) {
		// A null registries falls back to a new RegistryAccess here, whereas the game's
		// constructor fails on null.
		this.damageTypes = (registries != null ? registries : new RegistryAccess()).lookupOrThrow(Registries.DAMAGE_TYPE);
	}

	public DamageSource source(ResourceKey<DamageType> key, Entity causing) { return source(key, causing, causing); }

	private DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
		return new DamageSource(damageTypes.getOrThrow(key), direct, causing);
	}

	private DamageSource source(ResourceKey<DamageType> key) { return source(key, null, null); }

	/**
	 * Builds a new source on each call, whereas the game keeps the fixed sources in fields.
	 */
	public DamageSource generic() { return source(DamageTypes.GENERIC); }
	public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
	public DamageSource magic() { return source(DamageTypes.MAGIC); }
	public DamageSource indirectMagic(Entity direct, Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }
	public DamageSource wither() { return source(DamageTypes.WITHER); }
	public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }
	public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
	public DamageSource lava() { return source(DamageTypes.LAVA); }
	public DamageSource fall() { return source(DamageTypes.FALL); }
	public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }
	public DamageSource drown() { return source(DamageTypes.DROWN); }
	public DamageSource starve() { return source(DamageTypes.STARVE); }
	public DamageSource cactus() { return source(DamageTypes.CACTUS); }
	public DamageSource cramming() { return source(DamageTypes.CRAMMING); }
	public DamageSource stalagmite() { return source(DamageTypes.STALAGMITE); }
	public DamageSource freeze() { return source(DamageTypes.FREEZE); }
	public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob, mob); }
	public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player, player); }
	public DamageSource arrow(AbstractArrow arrow, Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
	/**
	 * Always uses the explosion type here, whereas the game picks player_explosion when both
	 * entities are set.
	 */
	public DamageSource explosion(Entity direct, Entity causing) { return source(DamageTypes.EXPLOSION, direct, causing); }
	/** Of the explosion's own source and attacker. */
	public DamageSource explosion(Explosion explosion) {
		DamageSource by = explosion.getDamageSource();
		return explosion(by.getDirectEntity(), by.getEntity());
	}
}
