// Stand-in for NeoForge (net.neoforged.neoforge.registries.datamaps.builtin.NeoForgeDataMaps): only the members this mod calls.
package net.neoforged.neoforge.registries.datamaps.builtin;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public final class NeoForgeDataMaps {
	/** What a block turns into when worked with a tool (e.g. a log stripped by an axe). */
	public static final DataMapType<Block, Block> TRANSFORMABLES =
			new DataMapType<>(Registries.BLOCK, Identifier.fromNamespaceAndPath("neoforge", "transformables"));

	private NeoForgeDataMaps() {
	}
}
