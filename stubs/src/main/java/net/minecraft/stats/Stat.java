// Stand-in for Minecraft (net.minecraft.stats.Stat): only the members this mod calls.
package net.minecraft.stats;

/** One counted statistic: a value of a stat type. */
public class Stat<T> {
	private final StatType<T> type;
	private final T value;
	private final StatFormatter formatter;

	public Stat(StatType<T> type, T value, StatFormatter formatter) {
		this.type = type;
		this.value = value;
		this.formatter = formatter;
	}

	public StatType<T> getType() {
		return type;
	}

	public T getValue() {
		return value;
	}

	public String format(int v) {
		return formatter.format(v);
	}

	@Override
	public String toString() {
		return "Stat{" + type.name() + ":" + value + "}";
	}
}
