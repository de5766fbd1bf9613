// Stand-in for Minecraft (net.minecraft.nbt.IntTag): only the members this mod calls.
package net.minecraft.nbt;

import java.util.Optional;

public record IntTag(int value) implements Tag {
	public static IntTag valueOf(int value) {
		return new IntTag(value);
	}

	@Override
	public IntTag copy() {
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
