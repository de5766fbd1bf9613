// Stand-in for Minecraft (net.minecraft.network.codec.ByteBufCodecs): only the members this mod calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ByteBufCodecs {
	public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
	public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
	public static final StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
	public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
	public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
	public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
	public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVarLong, ByteBufCodecs::readVarLong);
	public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
	/** The stand-in tags keep their values rather than encode them (see CompoundTag): a compound tag crosses as a copy. */
	public static final StreamCodec<ByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = NetworkRegistry.inFlight(CompoundTag::copy);

	private ByteBufCodecs() {
	}

	public static void writeVarInt(ByteBuf buf, int v) {
		while ((v & ~0x7F) != 0) {
			buf.writeByte(v & 0x7F | 0x80);
			v >>>= 7;
		}
		buf.writeByte(v);
	}

	/**
	 * After five bytes the loop stops without error, while Minecraft throws on a further
	 * continuation byte.
	 */
	public static int readVarInt(ByteBuf buf) {
		int v = 0, shift = 0;
		byte b;
		do {
			b = buf.readByte();
			v |= (b & 0x7F) << shift;
			shift += 7;
		} while ((b & 0x80) != 0 && shift < 35);
		return v;
	}

	public static void writeVarLong(ByteBuf buf, long v) {
		while ((v & ~0x7FL) != 0) {
			buf.writeByte((int) (v & 0x7F) | 0x80);
			v >>>= 7;
		}
		buf.writeByte((int) v);
	}

	/**
	 * After ten bytes the loop stops without error, unlike Minecraft, which throws.
	 */
	public static long readVarLong(ByteBuf buf) {
		long v = 0;
		int shift = 0;
		byte b;
		do {
			b = buf.readByte();
			v |= (long) (b & 0x7F) << shift;
			shift += 7;
		} while ((b & 0x80) != 0 && shift < 70);
		return v;
	}

	/**
	 * maxLength is never checked here, while Minecraft throws when a string exceeds it.
	 */
	public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
		return StreamCodec.of((buf, s) -> {
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			writeVarInt(buf, bytes.length);
			buf.writeBytes(bytes);
		}, buf -> {
			byte[] bytes = new byte[readVarInt(buf)];
			buf.readBytes(bytes);
			return new String(bytes, StandardCharsets.UTF_8);
		});
	}

	/**
	 * maxSize is never checked, while Minecraft rejects longer lists.
	 */
	public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
		return codec -> StreamCodec.of((buf, list) -> {
			writeVarInt(buf, list.size());
			for (V v : list) codec.encode(buf, v);
		}, buf -> {
			int n = readVarInt(buf);
			List<V> list = new ArrayList<>(n);
			for (int i = 0; i < n; i++) list.add(codec.decode(buf));
			return list;
		});
	}

	public static <B extends ByteBuf, K, V> StreamCodec<B, Map<K, V>> map(IntFunction<? extends Map<K, V>> factory,
			StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values) {
		return StreamCodec.of((buf, map) -> {
			writeVarInt(buf, map.size());
			map.forEach((k, v) -> {
				keys.encode(buf, k);
				values.encode(buf, v);
			});
		}, buf -> {
			int n = readVarInt(buf);
			Map<K, V> map = factory.apply(n);
			for (int i = 0; i < n; i++) map.put(keys.decode(buf), values.decode(buf));
			return map;
		});
	}
}
