package com.melberel.jjk.network;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The culling-map snapshot: map cells ({@code keys}) with their colours ({@code cols}) around a centre, plus
 * marker pins.
 */
public record CullingMapPayload(
		int centerX, int centerZ,
		long[] keys, byte[] cols,
		List<Marker> markers) implements CustomPacketPayload {

	/** What a pin depicts, carried in {@code Marker.kind}. */
	public static final int PLAYER = 0;
	/**
	 * These values go over the wire as kind, so renumbering them changes what existing clients
	 * draw.
	 */
	public static final int VESSEL = 1;
	public static final int OUTBREAK = 2;
	/** A sorcerer with a bounty on them. */
	public static final int HUNTED = 3;
	/** A map pin; {@code kind} is one of the constants above. */
	public record Marker(String id, String name, int x, int z, int kind) {}

	public static final Type<CullingMapPayload> TYPE = new Type<>(JJK.id("culling_map"));
	public static final StreamCodec<ByteBuf, CullingMapPayload> CODEC = StreamCodec.of(
			(buf, p) -> write(buf, p),
			buf -> read(buf));

	private static void write(ByteBuf b, CullingMapPayload p) {
		FriendlyByteBuf f = new FriendlyByteBuf(b);
		// Centre coordinates use fixed-width ints while marker kind uses a varint; read must
		// mirror each width.
		f.writeInt(p.centerX); f.writeInt(p.centerZ);
		f.writeLongArray(p.keys);
		// keys and cols are sent as separate arrays; the pairing relies on matching positions, and
		// nothing here checks that the lengths agree.
		f.writeByteArray(p.cols);
		f.writeVarInt(p.markers.size());
		for (Marker m : p.markers) { f.writeUtf(m.id); f.writeUtf(m.name); f.writeInt(m.x); f.writeInt(m.z); f.writeVarInt(m.kind); }
	}

	private static CullingMapPayload read(ByteBuf b) {
		FriendlyByteBuf f = new FriendlyByteBuf(b);
		int cx = f.readInt(), cz = f.readInt();
		long[] keys = f.readLongArray();
		// The colour array is read with an explicit length cap, so a longer array fails to decode
		// instead of being allocated.
		byte[] cols = f.readByteArray(4194304);
		int n = f.readVarInt();
		List<Marker> ms = new ArrayList<>(n);
		for (int i = 0; i < n; i++) ms.add(new Marker(f.readUtf(), f.readUtf(), f.readInt(), f.readInt(), f.readVarInt()));
		return new CullingMapPayload(cx, cz, keys, cols, ms);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
