// Stand-in for Minecraft (net.minecraft.nbt.ByteTag): only the members this mod calls.
package net.minecraft.nbt;

import java.util.Optional;

public record ByteTag(byte value) implements Tag {
	public static ByteTag valueOf(byte value) {
		return new ByteTag(value);
	}

	@Override
	public ByteTag copy() {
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
