// Stand-in for Minecraft (net.minecraft.core.Holder): only the members this mod calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

/** A handle to a value, with the key it was registered under if any. */
public interface Holder<T> {
	T value();

	default Optional<ResourceKey<T>> unwrapKey() {
		return Optional.empty();
	}

	default boolean isBound() {
		return value() != null;
	}

	default boolean is(ResourceKey<T> key) {
		return unwrapKey().map(key::equals).orElse(false);
	}

	default boolean is(Identifier id) {
		return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false);
	}

	/** The same entry: the same registry key, or else the same value. */
	default boolean is(Holder<T> other) {
		if (other == this) return true;
		Optional<ResourceKey<T>> mine = unwrapKey(), theirs = other.unwrapKey();
		return mine.isPresent() && theirs.isPresent() ? mine.get().equals(theirs.get()) : value() == other.value();
	}

	/** Whether the entry is in that tag: a holder of no registry entry is in none. */
	default boolean is(TagKey<T> tag) {
		return tags().anyMatch(tag::equals);
	}

	default Stream<TagKey<T>> tags() {
		return Stream.empty();
	}

	/** NeoForge's data maps: the stand-in loads none, so an entry has no data. */
	default <D> D getData(DataMapType<T, D> type) {
		return null;
	}

	default String getRegisteredName() {
		return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]");
	}

	static <T> Holder<T> direct(T value) {
		return new Direct<>(value);
	}

	/** A holder of a value that is not in any registry. */
	record Direct<T>(T value) implements Holder<T> {
	}

	/** A holder of a registry entry. */
	class Reference<T> implements Holder<T> {
		private final ResourceKey<T> key;
		private T value;
		private final java.util.Set<TagKey<T>> tags = new java.util.LinkedHashSet<>();

		public Reference(ResourceKey<T> key, T value) {
			this.key = key;
			this.value = value;
		}

		public ResourceKey<T> key() {
			return key;
		}

		@Override
		public T value() {
			return value;
		}

		public void bindValue(T value) {
			this.value = value;
		}

		/** Marks this entry as in tag. */
		public void bindTag(TagKey<T> tag) {
			tags.add(tag);
		}

		@Override
		public Stream<TagKey<T>> tags() {
			return tags.stream();
		}

		@Override
		public Optional<ResourceKey<T>> unwrapKey() {
			return Optional.of(key);
		}

		/** The same entry as any holder of its key (a mod's deferred holder of it too). */
		@Override
		public boolean equals(Object other) {
			return other == this || key != null && other instanceof Holder<?> h && h.unwrapKey().filter(key::equals).isPresent();
		}

		@Override
		public int hashCode() {
			return key == null ? System.identityHashCode(this) : key.hashCode();
		}

		@Override
		public String toString() {
			return "Reference{" + key + "=" + value + "}";
		}
	}
}
