// Stand-in for Minecraft (net.minecraft.resources.Identifier): only the members this mod calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.function.UnaryOperator;

public final class Identifier implements Comparable<Identifier> {
	public static final String DEFAULT_NAMESPACE = "minecraft";
	public static final Codec<Identifier> CODEC = Codec.STRING.flatXmap(Identifier::read, id -> DataResult.success(id.toString()));

	private final String namespace;
	private final String path;

	private Identifier(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		// A bad character throws IllegalArgumentException in this stub, whereas Minecraft throws
		// its own exception type, which is not an IllegalArgumentException; read and tryParse here
		// catch only IllegalArgumentException.
		if (!validNamespace(namespace) || !validPath(path))
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
		return new Identifier(namespace, path);
	}

	public static Identifier withDefaultNamespace(String path) {
		return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
	}

	/** "ns:path", or "path" in the default namespace; throws on a malformed id. */
	public static Identifier parse(String id) {
		int colon = id.indexOf(':');
		return colon >= 0 ? fromNamespaceAndPath(colon == 0 ? DEFAULT_NAMESPACE : id.substring(0, colon), id.substring(colon + 1))
				: withDefaultNamespace(id);
	}

	private static DataResult<Identifier> read(String id) {
		try {
			return DataResult.success(parse(id));
		} catch (IllegalArgumentException e) {
			return DataResult.error(e::getMessage);
		}
	}

	/** Like {@link #parse} but gives null on a malformed id. */
	public static Identifier tryParse(String id) {
		if (id == null) return null;
		try {
			return parse(id);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static boolean validNamespace(String ns) {
		for (int i = 0; i < ns.length(); i++) {
			char c = ns.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
		}
		return true;
	}

	private static boolean validPath(String p) {
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
		}
		return true;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPath() {
		return path;
	}

	public Identifier withPath(String newPath) {
		return fromNamespaceAndPath(namespace, newPath);
	}

	public Identifier withPath(UnaryOperator<String> f) {
		return withPath(f.apply(path));
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public int compareTo(Identifier o) {
		int c = path.compareTo(o.path);
		return c != 0 ? c : namespace.compareTo(o.namespace);
	}
}
