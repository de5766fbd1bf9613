// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundAddEntityPacket): only the members this mod calls.
package net.minecraft.network.protocol.game;


import net.minecraft.network.protocol.Packet;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
	private final int id;

	public ClientboundAddEntityPacket(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
