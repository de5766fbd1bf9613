// Stand-in for Minecraft (net.minecraft.util.random.WeightedList): only the members this mod calls.
package net.minecraft.util.random;

import java.util.ArrayList;
import java.util.List;

/** Values with weights. */
public final class WeightedList<E> {
	private final List<Weighted<E>> items;

	private WeightedList(List<Weighted<E>> items) {
		this.items = List.copyOf(items);
	}

	public static <E> WeightedList<E> of() {
		return new WeightedList<>(List.of());
	}

	@SafeVarargs
	public static <E> WeightedList<E> of(E... values) {
		List<Weighted<E>> list = new ArrayList<>();
		for (E v : values) list.add(new Weighted<>(v, 1));
		return new WeightedList<>(list);
	}

	public static <E> WeightedList<E> of(List<Weighted<E>> items) {
		return new WeightedList<>(items);
	}

	public List<Weighted<E>> unwrap() {
		return items;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}
}
