// Stand-in for Minecraft (net.minecraft.world.level.storage.TagValueOutput): only the members this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
	private final CompoundTag tag = new CompoundTag();

	private TagValueOutput() {
	}

	/**
	 * The reporter and registries are ignored here, while Minecraft's version encodes through
	 * registry-aware ops and reports failures.
	 */
	public static TagValueOutput createWithContext(ProblemReporter reporter, RegistryAccess registries) {
		return new TagValueOutput();
	}

	public CompoundTag buildResult() {
		return tag;
	}

	@Override
	public <T> void store(String key, Codec<T> codec, T value) {
		tag.store(key, codec, value);
	}

	@Override
	public void putInt(String key, int value) {
		tag.putInt(key, value);
	}

	@Override
	public void putFloat(String key, float value) {
		tag.putFloat(key, value);
	}

	@Override
	public void putDouble(String key, double value) {
		tag.putDouble(key, value);
	}

	@Override
	public void putBoolean(String key, boolean value) {
		tag.putBoolean(key, value);
	}

	@Override
	public void putString(String key, String value) {
		tag.putString(key, value);
	}
}
