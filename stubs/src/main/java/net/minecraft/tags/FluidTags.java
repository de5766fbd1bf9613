// Stand-in for Minecraft (net.minecraft.tags.FluidTags): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
	private static final ResourceKey<Registry<Fluid>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("fluid"));
	public static final TagKey<Fluid> LAVA = create("lava");
	public static final TagKey<Fluid> WATER = create("water");

	private FluidTags() {
	}

	private static TagKey<Fluid> create(String name) {
		return TagKey.create(REGISTRY, Identifier.withDefaultNamespace(name));
	}
}
