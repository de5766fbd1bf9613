// Stand-in for Minecraft (net.minecraft.core.RegistryAccess): only the members this mod calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/**
 * The registries of a world: the built-in ones, and each data-driven registry, filled from the data files on the
 * classpath when first asked for; every world shares them, as they are the same data.
 */
public class RegistryAccess {
	private static final Map<Identifier, Registry<?>> DATA = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
		Registry<?> builtIn = BuiltInRegistries.REGISTRY.getValue(key.identifier());
		if (builtIn != null) return (Registry<T>) builtIn;
		return (Registry<T>) DATA.computeIfAbsent(key.identifier(),
				id -> RegistryDataLoader.load(ResourceKey.<T>createRegistryKey(id)));
	}

	public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
		// Never empty, unlike Minecraft, whose lookup is empty for a registry the world lacks.
		return Optional.of(lookupOrThrow(key));
	}

	public <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
		return new RegistryOps<>(ops, this);
	}
}
