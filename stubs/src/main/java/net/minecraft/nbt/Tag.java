// Stand-in for Minecraft (net.minecraft.nbt.Tag): only the members this mod calls.
package net.minecraft.nbt;

import java.util.Optional;

/** A value stored in a CompoundTag or ListTag. */
public interface Tag {
	Tag copy();

	default Optional<String> asString() {
		return Optional.empty();
	}

	default Optional<Number> asNumber() {
		return Optional.empty();
	}
}
