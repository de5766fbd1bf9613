// Stand-in for NeoForge (net.neoforged.neoforge.client.network.ClientPacketDistributor): only the members this mod calls.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Sends payloads from the client to the server it is joined to. */
public final class ClientPacketDistributor {
	private ClientPacketDistributor() {
	}

	public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
		NetworkRegistry.sendToServer(payload);
		for (CustomPacketPayload p : payloads) NetworkRegistry.sendToServer(p);
	}
}
