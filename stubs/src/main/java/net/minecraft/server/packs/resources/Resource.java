// Stand-in for Minecraft (net.minecraft.server.packs.resources.Resource): only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** A file in a resource or data pack. */
public class Resource {
	/** Opens the file's contents. */
	@FunctionalInterface
	public interface IoSupplier<T> {
		T get() throws IOException;
	}

	private final IoSupplier<InputStream> streamSupplier;

	public Resource(IoSupplier<InputStream> streamSupplier) {
		this.streamSupplier = streamSupplier;
	}

	public InputStream open() throws IOException {
		return streamSupplier.get();
	}

	public String readAllAsString() throws IOException {
		try (InputStream in = open()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public BufferedReader openAsReader() throws IOException {
		return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
	}
}
