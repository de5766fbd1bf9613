// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.network.protocol.Packet;

public class ClientboundHurtAnimationPacket implements Packet<ClientGamePacketListener> {
	private final LivingEntity entity;

	/**
	 * This keeps the entity itself. Minecraft's packet stores only the entity's id and hurt
	 * direction.
	 */
	public ClientboundHurtAnimationPacket(LivingEntity entity) {
		this.entity = entity;
	}

	public LivingEntity entity() {
		return entity;
	}
}
