// Stand-in for Minecraft (net.minecraft.world.level.storage.TagValueInput): only the members this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
	private final CompoundTag tag;

	private TagValueInput(CompoundTag tag) {
		this.tag = tag;
	}

	/**
	 * The reporter and registries are ignored here, so codec reads get no registry context and
	 * problems go unreported, unlike Minecraft.
	 */
	public static ValueInput create(ProblemReporter reporter, RegistryAccess registries, CompoundTag tag) {
		return new TagValueInput(tag);
	}

	@Override
	public <T> Optional<T> read(String key, Codec<T> codec) {
		return tag.read(key, codec);
	}

	@Override
	public Optional<Integer> getInt(String key) {
		return tag.getInt(key);
	}

	@Override
	public int getIntOr(String key, int fallback) {
		return tag.getIntOr(key, fallback);
	}

	@Override
	public float getFloatOr(String key, float fallback) {
		return tag.getFloatOr(key, fallback);
	}

	@Override
	public double getDoubleOr(String key, double fallback) {
		return tag.getDoubleOr(key, fallback);
	}

	@Override
	public boolean getBooleanOr(String key, boolean fallback) {
		return tag.getBooleanOr(key, fallback);
	}

	@Override
	public String getStringOr(String key, String fallback) {
		return tag.getStringOr(key, fallback);
	}
}
