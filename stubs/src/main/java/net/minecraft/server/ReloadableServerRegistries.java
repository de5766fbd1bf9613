// Stand-in for Minecraft (net.minecraft.server.ReloadableServerRegistries): only the members this mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
	/** The data-pack registries (the stand-in loads none: every loot table is a new one, with no entries). */
	public static class Holder {
		private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();

		public LootTable getLootTable(ResourceKey<LootTable> key) {
			return lootTables.computeIfAbsent(key, k -> new LootTable(k.identifier()));
		}
	}
}
