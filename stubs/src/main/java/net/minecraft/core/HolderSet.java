// Stand-in for Minecraft (net.minecraft.core.HolderSet): only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

/** A list of holders. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
	List<Holder<T>> contents();

	default int size() {
		return contents().size();
	}

	default Stream<Holder<T>> stream() {
		return contents().stream();
	}

	default boolean contains(Holder<T> holder) {
		for (Holder<T> h : contents()) if (h.is(holder)) return true;
		return false;
	}

	default Holder<T> get(int i) {
		return contents().get(i);
	}

	@Override
	default Iterator<Holder<T>> iterator() {
		return contents().iterator();
	}

	@SafeVarargs
	static <T> HolderSet<T> direct(Holder<T>... holders) {
		List<Holder<T>> list = List.of(holders);
		return () -> list;
	}

	/** The holders of a tag. */
	class Named<T> implements HolderSet<T> {
		private final TagKey<T> key;
		private final List<Holder<T>> contents = new ArrayList<>();

		public Named(TagKey<T> key) {
			this.key = key;
		}

		public TagKey<T> key() {
			return key;
		}

		@Override
		public List<Holder<T>> contents() {
			return contents;
		}
	}
}
