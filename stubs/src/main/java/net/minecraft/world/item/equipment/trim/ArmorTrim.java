// Stand-in for Minecraft (net.minecraft.world.item.equipment.trim.ArmorTrim): only the members this mod calls.
package net.minecraft.world.item.equipment.trim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFixedCodec;

public record ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
	/** The trim material's and pattern's ids. */
	public static final Codec<ArmorTrim> CODEC = RecordCodecBuilder.create(i -> i.group(
			RegistryFixedCodec.create(Registries.TRIM_MATERIAL).fieldOf("material").forGetter(ArmorTrim::material),
			RegistryFixedCodec.create(Registries.TRIM_PATTERN).fieldOf("pattern").forGetter(ArmorTrim::pattern)).apply(i, ArmorTrim::new));
}
