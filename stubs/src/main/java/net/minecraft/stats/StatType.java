// Stand-in for Minecraft (net.minecraft.stats.StatType): only the members this mod calls.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A kind of statistic over values of type T; each value has one Stat. */
public class StatType<T> {
	private final String name;
	private final Map<T, Stat<T>> stats = new ConcurrentHashMap<>();

	public StatType(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	public Stat<T> get(T value) {
		return get(value, StatFormatter.DEFAULT);
	}

	public Stat<T> get(T value, StatFormatter formatter) {
		return stats.computeIfAbsent(value, v -> new Stat<>(this, v, formatter));
	}
}
