package com.melberel.jjk.network;

import com.melberel.jjk.JJK;
import com.melberel.jjk.games.Factions;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The client's faction view — its faction, the roster, pending invites, and the online non-members it can
 * invite. Sent server→client, built from the server's {@link Factions}.
 */
public record FactionPayload(
		String faction,              // the player's faction, or "" if none
		List<Member> members,        // the roster (empty if no faction)
		List<String> invites,        // pending invites addressed to you
		List<Member> online,         // online players you could invite
		boolean friendlyFire,        // your faction's friendly-fire setting
		int emblem,                  // your faction's packed emblem, or 0 if no faction
		boolean leader,              // are YOU the faction's owner
		List<Integer> taken          // packed emblems already taken
) implements CustomPacketPayload {

	/**
	 * id is a UUID string; owner marks the faction's owner within the roster.
	 */
	public record Member(String id, String name, boolean online, boolean owner) {}

	public static final Type<FactionPayload> TYPE = new Type<>(JJK.id("faction"));
	public static final StreamCodec<ByteBuf, FactionPayload> CODEC = StreamCodec.of(
			(buf, p) -> write(buf, p),
			buf -> read(buf));

	/** Build the payload for {@code to} from the server state. */
	public static FactionPayload of(Factions fs, ServerPlayer to) {
		MinecraftServer server = to.level().getServer();
		// A null faction leaves members empty, faction "", emblem 0 and leader false.
		Factions.Faction f = fs.of(to.getUUID());
		List<Member> members = new ArrayList<>();
		if (f != null) {
			for (Map.Entry<UUID, String> m : f.members.entrySet()) {
				members.add(new Member(m.getKey().toString(), m.getValue(),
						server.getPlayerList().getPlayer(m.getKey()) != null,
						m.getKey().equals(f.owner)));
			}
		}
		List<Member> online = new ArrayList<>();
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			// The candidate list skips the recipient and anyone already in their faction; with no
			// faction, every other online player is listed.
			if (p != to && (f == null || !f.members.containsKey(p.getUUID())))
				online.add(new Member(p.getStringUUID(), p.getGameProfile().name(), true, false));
		}
		List<String> invites = fs.invitesFor(to.getUUID());
		return new FactionPayload(f == null ? "" : f.name, members, invites, online,
				f != null && f.friendlyFire, f == null ? 0 : Factions.pack(f),
				f != null && f.owner.equals(to.getUUID()), fs.takenPairs());
	}

	private static void writeMembers(FriendlyByteBuf f, List<Member> ms) {
		f.writeVarInt(ms.size());
		for (Member m : ms) { f.writeUtf(m.id); f.writeUtf(m.name); f.writeBoolean(m.online); f.writeBoolean(m.owner); }
	}

	private static List<Member> readMembers(FriendlyByteBuf f) {
		int n = f.readVarInt();
		List<Member> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) out.add(new Member(f.readUtf(), f.readUtf(), f.readBoolean(), f.readBoolean()));
		return out;
	}

	/**
	 * Write order defines the format: name, roster, invites, online list, friendly fire, emblem,
	 * leader flag, taken emblems; read must follow the same sequence.
	 */
	private static void write(ByteBuf b, FactionPayload p) {
		FriendlyByteBuf f = new FriendlyByteBuf(b);
		f.writeUtf(p.faction);
		writeMembers(f, p.members);
		f.writeVarInt(p.invites.size());
		for (String s : p.invites) f.writeUtf(s);
		writeMembers(f, p.online);
		f.writeBoolean(p.friendlyFire);
		f.writeVarInt(p.emblem);
		f.writeBoolean(p.leader);
		f.writeVarInt(p.taken.size());
		// Each taken emblem is unboxed as it is written, so the list must not hold null.
		for (int t : p.taken) f.writeVarInt(t);
	}

	private static FactionPayload read(ByteBuf b) {
		FriendlyByteBuf f = new FriendlyByteBuf(b);
		String name = f.readUtf();
		List<Member> members = readMembers(f);
		int n = f.readVarInt();
		List<String> inv = new ArrayList<>(n);
		for (int i = 0; i < n; i++) inv.add(f.readUtf());
		List<Member> online = readMembers(f);
		boolean ff = f.readBoolean();
		int emblem = f.readVarInt();
		boolean leader = f.readBoolean();
		int t = f.readVarInt();
		List<Integer> taken = new ArrayList<>(t);
		for (int i = 0; i < t; i++) taken.add(f.readVarInt());
		return new FactionPayload(name, members, inv, online, ff, emblem, leader, taken);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() { return TYPE; }

	/** Parse a member id back to a UUID. */
	static UUID uuid(String s) { return UUID.fromString(s); }
}
