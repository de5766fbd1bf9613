// Stand-in for Minecraft (net.minecraft.world.level.storage.ValueInput): only the members this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

public interface ValueInput {
	<T> Optional<T> read(String key, Codec<T> codec);

	Optional<Integer> getInt(String key);

	int getIntOr(String key, int fallback);

	float getFloatOr(String key, float fallback);

	double getDoubleOr(String key, double fallback);

	boolean getBooleanOr(String key, boolean fallback);

	String getStringOr(String key, String fallback);
}
