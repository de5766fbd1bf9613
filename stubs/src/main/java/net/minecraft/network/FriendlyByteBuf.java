// Stand-in for Minecraft (net.minecraft.network.FriendlyByteBuf): only the members this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.SwappedByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;

/** A buffer with the game's extra read/write helpers; it reads and writes through to the wrapped buffer. */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends SwappedByteBuf {
	/**
	 * Multi-byte values such as writeLong pass through SwappedByteBuf, which reverses their byte
	 * order; Minecraft's class writes them unswapped.
	 */
	public FriendlyByteBuf(ByteBuf source) {
		super(source);
	}

	public FriendlyByteBuf writeVarInt(int v) {
		ByteBufCodecs.writeVarInt(this, v);
		return this;
	}

	public int readVarInt() {
		return ByteBufCodecs.readVarInt(this);
	}

	public FriendlyByteBuf writeVarLong(long v) {
		ByteBufCodecs.writeVarLong(this, v);
		return this;
	}

	public long readVarLong() {
		return ByteBufCodecs.readVarLong(this);
	}

	public FriendlyByteBuf writeUtf(String s) {
		ByteBufCodecs.STRING_UTF8.encode(this, s);
		return this;
	}

	public String readUtf() {
		return ByteBufCodecs.STRING_UTF8.decode(this);
	}

	/**
	 * maxLength is ignored here, while Minecraft throws when the string is longer.
	 */
	public String readUtf(int maxLength) {
		return readUtf();
	}

	public FriendlyByteBuf writeByteArray(byte[] bytes) {
		writeVarInt(bytes.length);
		writeBytes(bytes);
		return this;
	}

	public byte[] readByteArray() {
		return readByteArray(readableBytes());
	}

	public byte[] readByteArray(int maxLength) {
		int n = readVarInt();
		if (n > maxLength) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
		byte[] bytes = new byte[n];
		readBytes(bytes);
		return bytes;
	}

	public FriendlyByteBuf writeLongArray(long[] values) {
		writeVarInt(values.length);
		for (long v : values) writeLong(v);
		return this;
	}

	public long[] readLongArray() {
		long[] values = new long[readVarInt()];
		for (int i = 0; i < values.length; i++) values[i] = readLong();
		return values;
	}
}
