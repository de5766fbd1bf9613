// Stand-in for Minecraft (net.minecraft.resources.ResourceKey): only the members this mod calls.
package net.minecraft.resources;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

/** The id of an entry (identifier) within a registry (registry); one instance per pair, as the game keeps them. */
public final class ResourceKey<T> {
	private static final Map<List<Identifier>, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
	private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

	private final Identifier registry;
	private final Identifier identifier;

	private ResourceKey(Identifier registry, Identifier identifier) {
		this.registry = registry;
		this.identifier = identifier;
	}

	public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier id) {
		return intern(registryKey.identifier, id);
	}

	@SuppressWarnings("unchecked")
	private static <T> ResourceKey<T> intern(Identifier registry, Identifier id) {
		return (ResourceKey<T>) VALUES.computeIfAbsent(List.of(registry, id), k -> new ResourceKey<>(registry, id));
	}

	public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
		return intern(ROOT, id);
	}

	public Identifier identifier() {
		return identifier;
	}

	public Identifier location() {
		return identifier;
	}

	public Identifier registry() {
		return registry;
	}

	public <E> ResourceKey<Registry<E>> registryKey() {
		return createRegistryKey(registry);
	}

	public boolean isFor(ResourceKey<? extends Registry<?>> registryKey) {
		return registry.equals(registryKey.identifier);
	}

	@SuppressWarnings("unchecked")
	public <E> Optional<ResourceKey<E>> cast(ResourceKey<? extends Registry<E>> registryKey) {
		return isFor(registryKey) ? Optional.of((ResourceKey<E>) this) : Optional.empty();
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof ResourceKey<?> k && registry.equals(k.registry) && identifier.equals(k.identifier);
	}

	@Override
	public int hashCode() {
		return Objects.hash(registry, identifier);
	}

	@Override
	public String toString() {
		return "ResourceKey[" + registry + " / " + identifier + "]";
	}
}
