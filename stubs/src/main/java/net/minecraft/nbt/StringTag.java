// Stand-in for Minecraft (net.minecraft.nbt.StringTag): only the members this mod calls.
package net.minecraft.nbt;

import java.util.Optional;

public record StringTag(String value) implements Tag {
	public static StringTag valueOf(String value) {
		return new StringTag(value);
	}

	@Override
	public StringTag copy() {
		return this;
	}

	@Override
	public Optional<String> asString() {
		return Optional.of(value);
	}

	@Override
	public String toString() {
		// No escaping in this stub, unlike Minecraft, which escapes quotes and backslashes inside
		// the text.
		return '"' + value + '"';
	}
}
