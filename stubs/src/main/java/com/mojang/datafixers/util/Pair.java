// Stand-in for Mojang's DataFixerUpper (com.mojang.datafixers.util.Pair): only the members this mod calls.
package com.mojang.datafixers.util;

import java.util.Objects;

public class Pair<T, U> {
	private final T first;
	private final U second;

	public Pair(T first, U second) {
		this.first = first;
		this.second = second;
	}

	public static <T, U> Pair<T, U> of(T first, U second) {
		return new Pair<>(first, second);
	}

	public T getFirst() {
		return first;
	}

	public U getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Pair<?, ?> p && Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
