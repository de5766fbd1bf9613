// Stand-in for NeoForge (net.neoforged.fml.ModList): only the members this mod calls.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The loaded mods: only those whose ModContainer was made here, so every other mod is absent. */
public class ModList {
	private static final ModList INSTANCE = new ModList();
	private final Map<String, ModContainer> containers = new LinkedHashMap<>();

	public static ModList get() {
		return INSTANCE;
	}

	synchronized void add(ModContainer container) {
		containers.put(container.getModId(), container);
	}

	public synchronized boolean isLoaded(String modId) {
		return containers.containsKey(modId);
	}

	public synchronized Optional<ModContainer> getModContainerById(String modId) {
		return Optional.ofNullable(containers.get(modId));
	}
}
