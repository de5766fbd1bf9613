// Stand-in for NeoForge (net.neoforged.fml.config.ModConfig): only the members this mod calls.
package net.neoforged.fml.config;

import java.nio.file.Path;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;

public class ModConfig {
	public enum Type {
		CLIENT, STARTUP, SYNCED
	}

	private final Type type;
	private final IConfigSpec spec;
	private final ModContainer container;
	private final String fileName;

	public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
		this.type = type;
		this.spec = spec;
		this.container = container;
		this.fileName = fileName;
		spec.onRegistered(this);
		load();
	}

	/** Reads the file into the spec, as the loader does when the config loads (at registration here). */
	public void load() {
		spec.load(getFullPath());
	}

	/** The file in the game's config folder. */
	public Path getFullPath() {
		return FMLPaths.CONFIGDIR.get().resolve(fileName);
	}

	public Type getType() {
		return type;
	}

	public IConfigSpec getSpec() {
		return spec;
	}

	public String getFileName() {
		return fileName;
	}

	public String getModId() {
		return container.getModId();
	}
}
