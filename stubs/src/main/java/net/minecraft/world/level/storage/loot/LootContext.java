// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.LootContext): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public class LootContext {
	private final LootParams params;
	private final RandomSource random;
	private Identifier queriedLootTableId;

	private LootContext(LootParams params, RandomSource random) {
		this.params = params;
		this.random = random;
	}

	public RandomSource getRandom() {
		return random;
	}

	public ServerLevel getLevel() {
		return params.getLevel();
	}

	public Identifier getQueriedLootTableId() {
		return queriedLootTableId;
	}

	void setQueriedLootTableId(Identifier id) {
		queriedLootTableId = id;
	}

	public static class Builder {
		private final LootParams params;

		public Builder(LootParams params) {
			this.params = params;
		}

		public LootContext create(Optional<Identifier> sequence) {
			// The sequence is ignored and a fresh random is used, not the level's named random
			// sequence as in Minecraft.
			return new LootContext(params, RandomSource.create());
		}
	}
}
