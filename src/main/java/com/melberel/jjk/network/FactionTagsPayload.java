package com.melberel.jjk.network;

import com.melberel.jjk.JJK;
import com.melberel.jjk.games.Factions;

import io.netty.buffer.ByteBuf;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: players' faction tags by UUID. The client replaces {@link Factions#CLIENT_TAGS} with it.
 * FULL-SNAPSHOT semantics: a player absent from the map has no tag.
 */
public record FactionTagsPayload(Map<String, Integer> tags) implements CustomPacketPayload {

	public static final Type<FactionTagsPayload> TYPE = new Type<>(JJK.id("faction_tags"));
	public static final StreamCodec<ByteBuf, FactionTagsPayload> CODEC = ByteBufCodecs
			.map(LinkedHashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT)
			.map(FactionTagsPayload::new, FactionTagsPayload::tags);

	public static void handle(FactionTagsPayload p, IPayloadContext ctx) {
		// The map is cleared first because the payload is a full snapshot; anyone missing from it
		// must lose their tag.
		Factions.CLIENT_TAGS.clear();
		p.tags.forEach((id, tag) -> {
			// An id that is not a valid UUID is skipped rather than failing the whole update.
			try { Factions.CLIENT_TAGS.put(UUID.fromString(id), tag); } catch (IllegalArgumentException ignored) {}
		});
		// Refresh display names so the new tags show.
		if (ctx.player() != null) {
			for (Player other : ctx.player().level().players()) other.refreshDisplayName();
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
