// Stand-in for Minecraft (net.minecraft.server.packs.resources.ResourceManager): only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

/** The loaded resource or data packs' files by id (the stand-in loads no packs: it has none). */
public interface ResourceManager {
	/**
	 * Abstract in the game; here a manager finds nothing by default.
	 */
	default Optional<Resource> getResource(Identifier id) {
		return Optional.empty();
	}

	default List<Resource> getResourceStack(Identifier id) {
		return getResource(id).map(List::of).orElse(List.of());
	}

	default Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
		return Map.of();
	}

	default InputStream open(Identifier id) throws IOException {
		return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
	}

	default BufferedReader openAsReader(Identifier id) throws IOException {
		return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).openAsReader();
	}
}
