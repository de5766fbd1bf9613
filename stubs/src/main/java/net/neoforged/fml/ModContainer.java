// Stand-in for NeoForge (net.neoforged.fml.ModContainer): only the members this mod calls.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforgespi.language.IModInfo;

/** One loaded mod: its id, its mod bus, its configs and extension points. Making one marks the mod loaded. */
public class ModContainer {
	private final String modId;
	private final IEventBus eventBus;
	private final IModInfo modInfo;
	private final Map<Class<?>, Object> extensions = new LinkedHashMap<>();

	public ModContainer(String modId, IEventBus eventBus) {
		this.modId = modId;
		this.eventBus = eventBus;
		this.modInfo = new IModInfo.Simple("0.0.0", "");
		ModList.get().add(this);
		ModLoadingContext.get().setActiveContainer(this);
	}

	public String getModId() {
		return modId;
	}

	public IEventBus getEventBus() {
		return eventBus;
	}

	public IModInfo getModInfo() {
		return modInfo;
	}

	public ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
		ModConfig config = new ModConfig(type, spec, this, fileName);
		ModConfigs.add(config);
		return config;
	}

	public <T> void registerExtensionPoint(Class<T> point, T extension) {
		extensions.put(point, extension);
	}

	public <T> Optional<T> getCustomExtension(Class<T> point) {
		return Optional.ofNullable(point.cast(extensions.get(point)));
	}
}
