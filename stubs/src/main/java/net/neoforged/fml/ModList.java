// Stand-in for NeoForge (net.neoforged.fml.ModList): only the members this mod calls.
package net.neoforged.fml;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The loaded mods: those whose ModContainer was made here, and the other mods the start is told are installed
 * (their ids, comma-separated, in the system property {@code jjk.mods}; none by default).
 */
public class ModList {
	private static final ModList INSTANCE = new ModList();
	private static final Set<String> INSTALLED = Set.copyOf(Arrays.asList(
			System.getProperty("jjk.mods", "").strip().split("\\s*,\\s*")));
	private final Map<String, ModContainer> containers = new LinkedHashMap<>();

	public static ModList get() {
		return INSTANCE;
	}

	synchronized void add(ModContainer container) {
		containers.put(container.getModId(), container);
	}

	public synchronized boolean isLoaded(String modId) {
		return containers.containsKey(modId) || !modId.isEmpty() && INSTALLED.contains(modId);
	}

	public synchronized Optional<ModContainer> getModContainerById(String modId) {
		return Optional.ofNullable(containers.get(modId));
	}
}
