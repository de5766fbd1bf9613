// Stand-in for NeoForge (net.neoforged.neoforge.client.network.ClientPacketDistributor): only the members this mod calls.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads to the server; with no network here, nothing is sent. */
public final class ClientPacketDistributor {
	private ClientPacketDistributor() {
	}

	public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
	}
}
