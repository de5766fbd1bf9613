// Stand-in for Minecraft (net.minecraft.server.packs.resources.MultiPackResourceManager): the one pack here is the classpath.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/**
 * The files of one pack type ({@code data/} or {@code assets/}) as the classpath holds them: {@code <ns>:<path>} is
 * {@code <folder>/<ns>/<path>}. Where two classpath entries hold the same file, the first wins, and the stack has both.
 */
public class MultiPackResourceManager implements ResourceManager {
	private final String folder;
	private final ClassLoader loader = MultiPackResourceManager.class.getClassLoader();

	public MultiPackResourceManager(PackType type) {
		this.folder = type.getDirectory();
	}

	private String file(Identifier id) {
		return folder + "/" + id.getNamespace() + "/" + id.getPath();
	}

	@Override
	public Optional<Resource> getResource(Identifier id) {
		URL url = loader.getResource(file(id));
		return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
	}

	@Override
	public List<Resource> getResourceStack(Identifier id) {
		// Here the classpath order puts the copy getResource picks first. The game's stack runs
		// from the lowest-priority pack to the one it picks, so that copy comes last.
		List<Resource> out = new ArrayList<>();
		try {
			for (URL url : Collections.list(loader.getResources(file(id)))) out.add(new Resource(url::openStream));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out;
	}

	/** Every file under {@code <folder>/<any ns>/<path>/} whose id passes the filter, sorted by id. */
	@Override
	public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
		Map<Identifier, Resource> out = new TreeMap<>();
		try {
			for (URL url : Collections.list(loader.getResources(folder))) {
				Path root = root(url.toURI());
				try (Stream<Path> namespaces = Files.list(root)) {
					for (Path ns : namespaces.toList()) {
						Path dir = ns.resolve(path);
						if (!Files.isDirectory(dir)) continue;
						try (Stream<Path> files = Files.walk(dir)) {
							for (Path f : files.filter(Files::isRegularFile).toList()) {
								String rel = ns.relativize(f).toString().replace(f.getFileSystem().getSeparator(), "/");
								Identifier id = Identifier.fromNamespaceAndPath(ns.getFileName().toString(), rel);
								if (filter.test(id)) out.putIfAbsent(id, getResource(id).orElseThrow());
							}
						}
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	/** The folder a classpath URL names, in a directory or inside a jar. */
	private static Path root(URI uri) throws IOException {
		if ("jar".equals(uri.getScheme())) {
			try {
				FileSystems.newFileSystem(uri, Map.of());
			} catch (FileSystemAlreadyExistsException open) {
				// opened by an earlier listing
			}
		}
		return Path.of(uri);
	}
}
