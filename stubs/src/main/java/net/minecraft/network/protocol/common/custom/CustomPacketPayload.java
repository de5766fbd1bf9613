// Stand-in for Minecraft (net.minecraft.network.protocol.common.custom.CustomPacketPayload): only the members this mod calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A mod's network message. */
public interface CustomPacketPayload {
	Type<? extends CustomPacketPayload> type();

	/** The id of a kind of payload. */
	record Type<T extends CustomPacketPayload>(Identifier id) {
	}
}
