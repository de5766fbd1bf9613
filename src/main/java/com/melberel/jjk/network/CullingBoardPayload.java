/*
 * Builds the culling-games board one player sees and carries it over the network. The server calls
 * of() with the games state and the recipient. It gathers one Row per games entry, adding bounty
 * levels, bounty minutes and an online flag from the server's player list. It then works out the
 * recipient's own standing, rejoin right and placed bounty. The codec's write and read must handle
 * the same fields in the same order: three header values, a row count, the rows, then the
 * placed-bounty target.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.JJK;
import com.melberel.jjk.games.Bounties;
import com.melberel.jjk.games.CullingGames;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The full board synced to a player: live standings, the target of the bounty they placed, and whether they
 * may rejoin.
 */
public record CullingBoardPayload(
		boolean in, int kills, boolean canRejoin,
		List<Row> rows,
		String myBounty /* target id, or "" */
) implements CustomPacketPayload {

	/**
	 * grade carries an enum ordinal, so the number a grade maps to shifts if that enum's constants
	 * are reordered.
	 */
	public record Row(String id, String name, int grade, int level, int points, boolean online,
			int bounty /* levels */, int bountyMinutes /* time left, rounded up */) {}

	public static final Type<CullingBoardPayload> TYPE = new Type<>(JJK.id("culling_board"));
	public static final StreamCodec<ByteBuf, CullingBoardPayload> CODEC = StreamCodec.of(
			(buf, p) -> write(buf, p),
			buf -> read(buf));

	public static CullingBoardPayload of(CullingGames g, ServerPlayer to) {
		MinecraftServer server = to.level().getServer();
		List<Row> rows = new ArrayList<>();
		Bounties bs = Bounties.get(server);
		for (CullingGames.Entry e : g.entries()) {
			var b = bs.on(e.id);
			// Bounty minutes round ticks up at 1200 ticks per minute: 1 tick left gives
			// (1+1199)/1200 = 1, 1200 gives 1, and 1201 gives 2. An entry with no bounty sends 0
			// for both bounty fields.
			rows.add(new Row(e.id.toString(), e.name, e.grade.ordinal(), e.level, e.points,
					server.getPlayerList().getPlayer(e.id) != null,
					b == null ? 0 : b.levels, b == null ? 0 : (b.ticksLeft + 1199) / 1200));
		}
		Bounties.Bounty mine = bs.placedBy(to.getUUID());
		// A player who left the games may rejoin if awakened and at least the entry grade.
		CullingGames.Entry me = g.entry(to.getUUID());
		SorcererData d = SorcererManager.data(to);
		boolean canRejoin = me == null && g.hasLeft(to.getUUID()) && d.awakened()
				&& d.grade().atLeast(CullingGames.ENTRY_GRADE);
		// Outside the games the player gets in=false and 0 kills. An empty string stands for no
		// placed bounty, because the string is always written.
		return new CullingBoardPayload(me != null, me == null ? 0 : me.kills, canRejoin, rows,
				mine == null ? "" : mine.target.toString());
	}

	private static void write(ByteBuf b, CullingBoardPayload p) {
		FriendlyByteBuf f = new FriendlyByteBuf(b);
		f.writeBoolean(p.in);
		f.writeVarInt(p.kills);
		f.writeBoolean(p.canRejoin);
		f.writeVarInt(p.rows.size());
		for (Row r : p.rows) {
			f.writeUtf(r.id); f.writeUtf(r.name); f.writeVarInt(r.grade); f.writeVarInt(r.level);
			f.writeVarInt(r.points); f.writeBoolean(r.online);
			f.writeVarInt(r.bounty); f.writeVarInt(r.bountyMinutes);
		}
		f.writeUtf(p.myBounty);
	}

	private static CullingBoardPayload read(ByteBuf b) {
		FriendlyByteBuf f = new FriendlyByteBuf(b);
		boolean in = f.readBoolean();
		int kills = f.readVarInt();
		boolean canRejoin = f.readBoolean();
		int n = f.readVarInt();
		List<Row> rows = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			// Java evaluates constructor arguments left to right, so these reads consume each
			// row's fields in the order write emits them.
			rows.add(new Row(f.readUtf(), f.readUtf(), f.readVarInt(), f.readVarInt(),
					f.readVarInt(), f.readBoolean(), f.readVarInt(), f.readVarInt()));
		}
		return new CullingBoardPayload(in, kills, canRejoin, rows, f.readUtf());
	}

	@Override
	public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
