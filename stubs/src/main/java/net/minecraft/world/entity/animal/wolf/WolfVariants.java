// Stand-in for Minecraft (net.minecraft.world.entity.animal.wolf.WolfVariants): only the members this mod calls.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class WolfVariants {
	public static final ResourceKey<WolfVariant> SNOWY = ResourceKey.create(Registries.WOLF_VARIANT, Identifier.withDefaultNamespace("snowy"));
	public static final ResourceKey<WolfVariant> BLACK = ResourceKey.create(Registries.WOLF_VARIANT, Identifier.withDefaultNamespace("black"));
}
