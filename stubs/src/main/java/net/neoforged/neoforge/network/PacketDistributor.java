// Stand-in for NeoForge (net.neoforged.neoforge.network.PacketDistributor): only the members this mod calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Sends payloads to clients; with no network here, nothing is sent. */
public final class PacketDistributor {
	private PacketDistributor() {
	}

	public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
	}

	public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
			double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
	}

	public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
			CustomPacketPayload... payloads) {
	}

	public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
	}
}
