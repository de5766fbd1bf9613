// Stand-in for Minecraft (net.minecraft.core.component.DataComponentMap): only the members this mod calls.
package net.minecraft.core.component;

import java.util.HashMap;
import java.util.Map;

/** Item data values by component type. */
public class DataComponentMap {
	public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());

	private final Map<DataComponentType<?>, Object> values;

	public DataComponentMap(Map<DataComponentType<?>, Object> values) {
		this.values = values;
	}

	public static Builder builder() {
		return new Builder();
	}

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<? extends T> type) {
		return (T) values.get(type);
	}

	public boolean has(DataComponentType<?> type) {
		return values.containsKey(type);
	}

	/** Builds a component map. */
	public static class Builder {
		private final Map<DataComponentType<?>, Object> values = new HashMap<>();

		public <T> Builder set(DataComponentType<T> type, T value) {
			if (value == null) values.remove(type);
			else values.put(type, value);
			return this;
		}

		public DataComponentMap build() {
			return new DataComponentMap(values);
		}
	}
}
