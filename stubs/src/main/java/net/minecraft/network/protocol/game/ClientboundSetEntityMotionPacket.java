// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
	private final Entity entity;

	/**
	 * This keeps the entity itself. Minecraft's packet copies the entity's id and motion when it
	 * is made.
	 */
	public ClientboundSetEntityMotionPacket(Entity entity) {
		this.entity = entity;
	}

	public Entity entity() {
		return entity;
	}
}
