// Stand-in for Minecraft (net.minecraft.nbt.CompoundTag): only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Named tags: keeps what is put in it. */
public class CompoundTag implements Tag {
	/** The compound in any format; read back, anything but a compound fails. */
	public static final Codec<CompoundTag> CODEC = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag input) {
			return DataResult.success(NbtOps.INSTANCE.convertTo(ops, input));
		}

		@Override
		public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
			return ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag c ? DataResult.success(c)
					: DataResult.error(() -> "Not a compound: " + input);
		}
	};

	private final Map<String, Tag> tags = new LinkedHashMap<>();
	/** Values stored through a codec, kept as they are (not every stand-in type's codec writes its value). */
	private final Map<String, Object> stored = new LinkedHashMap<>();

	public CompoundTag() {
	}

	// --- put ---
	public Tag put(String key, Tag value) {
		stored.remove(key);
		return tags.put(key, value);
	}

	public void putInt(String key, int v) {
		put(key, IntTag.valueOf(v));
	}

	public void putLong(String key, long v) {
		put(key, LongTag.valueOf(v));
	}

	public void putFloat(String key, float v) {
		put(key, FloatTag.valueOf(v));
	}

	public void putDouble(String key, double v) {
		put(key, DoubleTag.valueOf(v));
	}

	public void putBoolean(String key, boolean v) {
		put(key, ByteTag.valueOf((byte) (v ? 1 : 0)));
	}

	public void putString(String key, String v) {
		put(key, StringTag.valueOf(v));
	}

	public void putIntArray(String key, int[] v) {
		put(key, new IntArrayTag(v));
	}

	public void putLongArray(String key, long[] v) {
		put(key, new LongArrayTag(v));
	}

	public void putByteArray(String key, byte[] v) {
		put(key, new ByteArrayTag(v));
	}

	/**
	 * The codec is ignored and the value is kept as it is, with no tag, unlike Minecraft, which
	 * encodes the value through the codec into a tag under the key.
	 */
	public <T> void store(String key, Codec<T> codec, T value) {
		tags.remove(key);
		stored.put(key, value);
	}

	/** A value stored through a codec as it is, or else the tag under the key read through the codec. */
	@SuppressWarnings("unchecked")
	public <T> Optional<T> read(String key, Codec<T> codec) {
		// A value kept by store comes back as it was put, without the codec parsing anything.
		if (stored.containsKey(key)) return Optional.ofNullable((T) stored.get(key));
		Tag tag = tags.get(key);
		return tag == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, tag).result();
	}

	// --- get ---
	public Tag get(String key) {
		return tags.get(key);
	}

	public boolean contains(String key) {
		return tags.containsKey(key) || stored.containsKey(key);
	}

	public Tag remove(String key) {
		stored.remove(key);
		return tags.remove(key);
	}

	/**
	 * Keys written through store are left out here, unlike Minecraft, where store puts a tag, so
	 * such keys are in its key set.
	 */
	public Set<String> keySet() {
		return tags.keySet();
	}

	public int size() {
		return tags.size() + stored.size();
	}

	public boolean isEmpty() {
		return tags.isEmpty() && stored.isEmpty();
	}

	private Optional<Number> number(String key) {
		Tag t = tags.get(key);
		return t == null ? Optional.empty() : t.asNumber();
	}

	public Optional<Byte> getByte(String key) {
		return number(key).map(Number::byteValue);
	}

	public Optional<Short> getShort(String key) {
		return number(key).map(Number::shortValue);
	}

	public Optional<Integer> getInt(String key) {
		return number(key).map(Number::intValue);
	}

	public Optional<Long> getLong(String key) {
		return number(key).map(Number::longValue);
	}

	public Optional<Float> getFloat(String key) {
		return number(key).map(Number::floatValue);
	}

	public Optional<Double> getDouble(String key) {
		return number(key).map(Number::doubleValue);
	}

	public Optional<Boolean> getBoolean(String key) {
		return number(key).map(n -> n.byteValue() != 0);
	}

	public Optional<String> getString(String key) {
		Tag t = tags.get(key);
		return t == null ? Optional.empty() : t.asString();
	}

	public Optional<CompoundTag> getCompound(String key) {
		return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
	}

	public Optional<ListTag> getList(String key) {
		return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
	}

	public Optional<int[]> getIntArray(String key) {
		return tags.get(key) instanceof IntArrayTag a ? Optional.of(a.value()) : Optional.empty();
	}

	public Optional<long[]> getLongArray(String key) {
		return tags.get(key) instanceof LongArrayTag a ? Optional.of(a.value()) : Optional.empty();
	}

	public Optional<byte[]> getByteArray(String key) {
		return tags.get(key) instanceof ByteArrayTag a ? Optional.of(a.value()) : Optional.empty();
	}

	public int getIntOr(String key, int fallback) {
		return getInt(key).orElse(fallback);
	}

	public long getLongOr(String key, long fallback) {
		return getLong(key).orElse(fallback);
	}

	public float getFloatOr(String key, float fallback) {
		return getFloat(key).orElse(fallback);
	}

	public double getDoubleOr(String key, double fallback) {
		return getDouble(key).orElse(fallback);
	}

	public boolean getBooleanOr(String key, boolean fallback) {
		return getBoolean(key).orElse(fallback);
	}

	public String getStringOr(String key, String fallback) {
		return getString(key).orElse(fallback);
	}

	public CompoundTag getCompoundOrEmpty(String key) {
		return getCompound(key).orElseGet(CompoundTag::new);
	}

	public ListTag getListOrEmpty(String key) {
		return getList(key).orElseGet(ListTag::new);
	}

	public CompoundTag merge(CompoundTag other) {
		for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
			if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(c);
			else put(e.getKey(), e.getValue().copy());
		}
		stored.putAll(other.stored);
		return this;
	}

	@Override
	public CompoundTag copy() {
		CompoundTag copy = new CompoundTag();
		for (Map.Entry<String, Tag> e : tags.entrySet()) copy.tags.put(e.getKey(), e.getValue().copy());
		// Values kept through store are shared with the copy rather than copied, while each tag is
		// copied, as Minecraft copies every tag.
		copy.stored.putAll(stored);
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof CompoundTag c && tags.equals(c.tags) && stored.equals(c.stored);
	}

	@Override
	public int hashCode() {
		return tags.hashCode();
	}

	@Override
	public String toString() {
		return tags.toString();
	}
}
