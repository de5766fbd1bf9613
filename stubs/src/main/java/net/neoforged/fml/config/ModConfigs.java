// Stand-in for NeoForge (net.neoforged.fml.config.ModConfigs): only the members this mod calls.
package net.neoforged.fml.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Every ModConfig registered through a ModContainer. */
public class ModConfigs {
	private static final List<ModConfig> ALL = new ArrayList<>();

	public static synchronized void add(ModConfig config) {
		ALL.add(config);
	}

	public static synchronized List<ModConfig> getModConfigs(String modId) {
		return ALL.stream().filter(c -> c.getModId().equals(modId)).toList();
	}

	public static synchronized Set<ModConfig> getConfigSet(ModConfig.Type type) {
		Set<ModConfig> out = new LinkedHashSet<>();
		for (ModConfig c : ALL) {
			if (c.getType() == type) {
				out.add(c);
			}
		}
		return out;
	}

	public static synchronized Map<String, ModConfig> getFileMap() {
		Map<String, ModConfig> out = new LinkedHashMap<>();
		for (ModConfig c : ALL) {
			out.put(c.getFileName(), c);
		}
		return out;
	}
}
