// Stand-in for Minecraft (net.minecraft.world.level.storage.DimensionDataStorage): only the members this mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
	private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
		// This always constructs a new instance, while Minecraft's first tries loading saved data
		// from disk.
		return (T) cache.computeIfAbsent(type, t -> type.constructor().get());
	}
}
