// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.LootParams): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

public class LootParams {
	private final ServerLevel level;
	private final Map<ContextKey<?>, Object> params;
	private final float luck;

	private LootParams(ServerLevel level, Map<ContextKey<?>, Object> params, float luck) {
		this.level = level;
		this.params = params;
		this.luck = luck;
	}

	public ServerLevel getLevel() {
		return level;
	}

	public static class Builder {
		private final ServerLevel level;
		private final Map<ContextKey<?>, Object> params = new HashMap<>();
		private float luck;

		public Builder(ServerLevel level) {
			this.level = level;
		}

		public <T> Builder withParameter(ContextKey<T> key, T value) {
			params.put(key, value);
			return this;
		}

		public <T> Builder withOptionalParameter(ContextKey<T> key, T value) {
			if (value != null) params.put(key, value);
			return this;
		}

		public Builder withLuck(float luck) {
			this.luck = luck;
			return this;
		}

		/**
		 * The set is ignored here. Minecraft checks that every required parameter is present and
		 * throws otherwise, but this stub checks nothing.
		 */
		public LootParams create(LootContextParamSets.ParamSet set) {
			return new LootParams(level, Map.copyOf(params), luck);
		}
	}
}
