// Stand-in for Minecraft (net.minecraft.tags.StructureTags): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class StructureTags {
	public static final TagKey<Structure> ON_TREASURE_MAPS = create("on_treasure_maps");
	public static final TagKey<Structure> VILLAGE = create("village");

	private StructureTags() {
	}

	private static TagKey<Structure> create(String name) {
		return TagKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace(name));
	}
}
