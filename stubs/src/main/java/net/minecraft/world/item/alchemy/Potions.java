// Stand-in for Minecraft (net.minecraft.world.item.alchemy.Potions): only the members this mod calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Potions {
	public static final Holder<Potion> AWKWARD = register("awkward");
	public static final Holder<Potion> FIRE_RESISTANCE = register("fire_resistance");
	public static final Holder<Potion> NIGHT_VISION = register("night_vision");
	public static final Holder<Potion> REGENERATION = register("regeneration");
	public static final Holder<Potion> STRENGTH = register("strength");

	private static Holder<Potion> register(String id) {
		// Potions here carry no effects, while Minecraft's hold their mob effects.
		return new Holder.Reference<>(ResourceKey.create(Registries.POTION, Identifier.withDefaultNamespace(id)), new Potion(id));
	}
}
