package com.melberel.jjk.network;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Domain audio, server → client. Each cue (cast, activate, tell, cancel) is sent only to players in the
 * domain's level within hearing range, carrying a distance-scaled volume. Nothing is sent while
 * {@link Config#DOMAIN_HUSH} is off.
 */
public record DomainHushPayload(int kind, int id, float volume, int cue, int ticks) implements CustomPacketPayload {

	/** The domain being cast. */
	public static final int CAST = 0;
	/** The domain opening. */
	public static final int ACTIVATE = 1;
	/** Stop a domain's audio; sent to everyone in the level at full volume. */
	public static final int CANCEL = 2;
	/** A one-shot cue. */
	public static final int TELL = 3;

	public static final Type<DomainHushPayload> TYPE = new Type<>(JJK.id("domain_hush"));
	/**
	 * Field order and encodings here are the wire format; cue is a fixed 4-byte int while the
	 * others are varints.
	 */
	public static final StreamCodec<ByteBuf, DomainHushPayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, DomainHushPayload::kind,
			ByteBufCodecs.VAR_INT, DomainHushPayload::id,
			ByteBufCodecs.FLOAT, DomainHushPayload::volume,
			ByteBufCodecs.INT, DomainHushPayload::cue,
			ByteBufCodecs.VAR_INT, DomainHushPayload::ticks,
			DomainHushPayload::new);

	public static void cast(ServerLevel level, int id, Vec3 center, double radius) {
		send(level, CAST, id, center, radius, 0, 0);
	}

	/** CAST carrying a tick count for the client. */
	public static void cast(ServerLevel level, int id, Vec3 center, double radius, int ticks) {
		send(level, CAST, id, center, radius, 0, ticks);
	}

	public static void activate(ServerLevel level, int id, Vec3 center, double radius) {
		send(level, ACTIVATE, id, center, radius, 0, 0);
	}

	/** ACTIVATE with an explicit cue. */
	public static void activate(ServerLevel level, int id, Vec3 center, double radius, int cue) {
		send(level, ACTIVATE, id, center, radius, cue, 0);
	}

	public static void tell(ServerLevel level, int id, Vec3 center, double radius, int cue) {
		send(level, TELL, id, center, radius, cue, 0);
	}

	public static void cancel(ServerLevel level, int id) {
		send(level, CANCEL, id, null, 0, 0, 0);
	}

	/** Distance beyond which a domain's audio isn't sent: 1.2× the radius, at least 100 blocks. */
	public static double hearing(double radius) {
		// Example: radius 50 gives 100 (the floor); radius 200 gives 240.
		return Math.max(100.0, radius * 1.2);
	}

	public static float volumeAt(double dist, double radius) {
		// Full volume within the near band, then a squared falloff to silence at the hearing edge.
		double near = Math.min(radius * 1.1, hearing(radius) * 0.5);
		if (dist <= near) return 1.0F;
		// The divisor is kept at 1 or more so the band width can never be zero, and k is clamped
		// so volume never goes negative.
		double k = Math.max(0.0, 1.0 - (dist - near) / Math.max(1.0, hearing(radius) - near));
		return (float) (k * k);
	}

	private static void send(ServerLevel level, int kind, int id, @Nullable Vec3 center, double radius, int cue,
			int ticks) {
		boolean hush;
		// If the config cannot be read yet, the cue is treated as enabled rather than dropped.
		try { hush = Config.DOMAIN_HUSH.get(); } catch (IllegalStateException e) { hush = true; }
		if (!hush) return;
		if (Boolean.getBoolean("jjk.autotest")) {
			com.melberel.jjk.JJK.devLog("[DomainHush] server: {} domain {} -> {} player(s) in {}",
					kind == CAST ? "cast" : kind == ACTIVATE ? "activate" : kind == TELL ? "tell" : "cancel", id,
					level.players().size(), level.dimension().identifier());
		}
		for (ServerPlayer p : level.players()) {
			// CANCEL has no centre, so every player in the level gets it at volume 1 regardless of
			// position.
			double dist = center == null ? 0 : p.position().distanceTo(center);
			// Players beyond hearing range get nothing.
			if (center != null && dist > hearing(radius)) continue;
			PacketDistributor.sendToPlayer(p,
					new DomainHushPayload(kind, id, center == null ? 1.0F : volumeAt(dist, radius), cue, ticks));
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
