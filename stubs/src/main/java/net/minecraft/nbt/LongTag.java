// Stand-in for Minecraft (net.minecraft.nbt.LongTag): only the members this mod calls.
package net.minecraft.nbt;

import java.util.Optional;

public record LongTag(long value) implements Tag {
	public static LongTag valueOf(long value) {
		return new LongTag(value);
	}

	@Override
	public LongTag copy() {
		return this;
	}

	@Override
	public Optional<Number> asNumber() {
		return Optional.of(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
