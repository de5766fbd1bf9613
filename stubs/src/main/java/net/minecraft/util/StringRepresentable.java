// Stand-in for Minecraft (net.minecraft.util.StringRepresentable): only the members this mod calls.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Locale;
import java.util.function.Supplier;

public interface StringRepresentable {
	String getSerializedName();

	/** An enum's constants by their names in lower case, as the game saves them. */
	static <E extends Enum<E>> Codec<E> fromEnum(Supplier<E[]> values) {
		// Keys on lowercased name(), not getSerializedName().
		return Codec.STRING.flatXmap(name -> {
			for (E e : values.get()) if (e.name().toLowerCase(Locale.ROOT).equals(name)) return DataResult.success(e);
			return DataResult.error(() -> "Unknown name: " + name);
		}, e -> DataResult.success(e.name().toLowerCase(Locale.ROOT)));
	}
}
