// Stand-in for Minecraft (net.minecraft.nbt.ShortTag): only the members this mod calls.
package net.minecraft.nbt;

import java.util.Optional;

public record ShortTag(short value) implements Tag {
	public static ShortTag valueOf(short value) {
		return new ShortTag(value);
	}

	@Override
	public ShortTag copy() {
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
