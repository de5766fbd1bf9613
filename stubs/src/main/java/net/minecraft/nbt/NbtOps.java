// Stand-in for Minecraft (net.minecraft.nbt.NbtOps): only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;
import net.minecraft.resources.RegistryOps;

/** Values as NBT tags: a number keeps its type (an int is an IntTag), booleans are bytes, maps are compounds. */
public class NbtOps implements DynamicOps<Tag> {
	public static final NbtOps INSTANCE = new NbtOps();

	protected NbtOps() {
	}

	@Override
	public Tag createNumeric(Number value) {
		return switch (value) {
			case Integer i -> IntTag.valueOf(i);
			case Long l -> LongTag.valueOf(l);
			case Float f -> FloatTag.valueOf(f);
			case Double d -> DoubleTag.valueOf(d);
			case Byte b -> ByteTag.valueOf(b);
			// A short becomes an IntTag here, unlike Minecraft's NbtOps, which makes a ShortTag,
			// so a short read back is an int.
			case Short s -> IntTag.valueOf(s);
			// a number read from text (JSON): whole numbers become ints or longs, others doubles
			default -> {
				String text = value.toString();
				if (text.matches("-?\\d+")) {
					long l = value.longValue();
					yield l == (int) l ? IntTag.valueOf((int) l) : LongTag.valueOf(l);
				}
				yield DoubleTag.valueOf(value.doubleValue());
			}
		};
	}

	@Override
	public Tag createString(String value) {
		return StringTag.valueOf(value);
	}

	@Override
	public Tag createBoolean(boolean value) {
		return ByteTag.valueOf((byte) (value ? 1 : 0));
	}

	@Override
	public Tag createList(List<Tag> values) {
		ListTag list = new ListTag();
		list.addAll(values);
		return list;
	}

	@Override
	public Tag createMap(Map<String, Tag> fields) {
		CompoundTag tag = new CompoundTag();
		fields.forEach(tag::put);
		return tag;
	}

	@Override
	public Tag createLongList(LongStream values) {
		return new LongArrayTag(values.toArray());
	}

	@Override
	public DataResult<Number> getNumberValue(Tag input) {
		return input.asNumber().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a number: " + input));
	}

	@Override
	public DataResult<String> getStringValue(Tag input) {
		return input.asString().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a string: " + input));
	}

	@Override
	public DataResult<Boolean> getBooleanValue(Tag input) {
		return getNumberValue(input).map(n -> n.byteValue() != 0);
	}

	@Override
	public DataResult<List<Tag>> getList(Tag input) {
		List<Tag> out = new ArrayList<>();
		switch (input) {
			case ListTag l -> out.addAll(l);
			case LongArrayTag a -> LongStream.of(a.value()).forEach(v -> out.add(LongTag.valueOf(v)));
			case IntArrayTag a -> java.util.stream.IntStream.of(a.value()).forEach(v -> out.add(IntTag.valueOf(v)));
			case ByteArrayTag a -> {
				for (byte b : a.value()) out.add(ByteTag.valueOf(b));
			}
			default -> {
				return DataResult.error(() -> "Not a list: " + input);
			}
		}
		return DataResult.success(out);
	}

	@Override
	public DataResult<Map<String, Tag>> getMap(Tag input) {
		if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a compound: " + input);
		Map<String, Tag> out = new LinkedHashMap<>();
		for (String key : c.keySet()) out.put(key, c.get(key));
		return DataResult.success(out);
	}

	/** Into NBT again, a copy of the tag as it is (values a compound keeps through a codec included). */
	@Override
	@SuppressWarnings("unchecked")
	public <U> U convertTo(DynamicOps<U> out, Tag input) {
		DynamicOps<U> target = out instanceof RegistryOps<U> r ? r.delegate() : out;
		return target == this ? (U) input.copy() : DynamicOps.super.convertTo(out, input);
	}
}
