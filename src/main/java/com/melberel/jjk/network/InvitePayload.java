/*
 * Carries a faction invite to the client: the inviter's id and name and the faction name, all as
 * UTF-8 strings.
 */
package com.melberel.jjk.network;

import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: tells a player they've been invited to a faction, and by whom.
 */
public record InvitePayload(String fromId, String fromName, String faction) implements CustomPacketPayload {

	public static final Type<InvitePayload> TYPE = new Type<>(JJK.id("faction_invite"));
	/**
	 * The three strings are written and read in this order, and the inviter id travels as a
	 * string, not a UUID.
	 */
	public static final StreamCodec<ByteBuf, InvitePayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.STRING_UTF8, InvitePayload::fromId,
			ByteBufCodecs.STRING_UTF8, InvitePayload::fromName,
			ByteBufCodecs.STRING_UTF8, InvitePayload::faction,
			InvitePayload::new);

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
