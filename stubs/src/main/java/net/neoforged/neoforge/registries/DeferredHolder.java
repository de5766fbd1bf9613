// Stand-in for NeoForge (net.neoforged.neoforge.registries.DeferredHolder): only the members this mod calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry entry made later: get() gives the value once its RegisterEvent has been posted. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
	private final ResourceKey<R> key;
	private T value;

	protected DeferredHolder(ResourceKey<R> key) {
		this.key = key;
	}

	public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
			Identifier id) {
		return new DeferredHolder<>(ResourceKey.create(registryKey, id));
	}

	/** Called by DeferredRegister when the entry is created. */
	void bind(T created) {
		this.value = created;
	}

	@Override
	public T get() {
		if (value == null) {
			throw new IllegalStateException("Registry entry not created yet (its RegisterEvent was not posted): " + key);
		}
		return value;
	}

	@Override
	public R value() {
		return get();
	}

	@Override
	public boolean isBound() {
		return value != null;
	}

	@Override
	public Optional<ResourceKey<R>> unwrapKey() {
		return Optional.of(key);
	}

	public Identifier getId() {
		return key.identifier();
	}

	public ResourceKey<R> getKey() {
		return key;
	}

	/** The same entry as any holder of its key, the registry's own included. */
	@Override
	public boolean equals(Object other) {
		return other == this || other instanceof Holder<?> h && h.unwrapKey().filter(key::equals).isPresent();
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return "DeferredHolder{" + key + "}";
	}
}
