// Stand-in for NeoForge (net.neoforged.neoforge.common.Tags): only the members this mod calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public final class Tags {
	private Tags() {
	}

	public static final class Blocks {
		public static final TagKey<Block> GLASS_BLOCKS = TagKey.create(Registries.BLOCK, id("glass_blocks"));
		public static final TagKey<Block> GLASS_PANES = TagKey.create(Registries.BLOCK, id("glass_panes"));

		private Blocks() {
		}
	}

	public static final class EntityTypes {
		public static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE, id("bosses"));

		private EntityTypes() {
		}
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("c", path);
	}
}
