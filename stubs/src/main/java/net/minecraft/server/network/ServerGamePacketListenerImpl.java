// Stand-in for Minecraft (net.minecraft.server.network.ServerGamePacketListenerImpl): only the members this mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;

/** A player's server-side connection: the packets sent to it are kept in {@link #sent}. */
public class ServerGamePacketListenerImpl {
	public ServerPlayer player;
	public final List<Packet<?>> sent = new ArrayList<>();

	public ServerGamePacketListenerImpl(ServerPlayer player) {
		this.player = player;
	}

	public void send(Packet<?> packet) {
		sent.add(packet);
	}

	public void teleport(double x, double y, double z, float yRot, float xRot) {
		player.snapTo(x, y, z, yRot, xRot);
	}

	public void teleport(PositionMoveRotation pos, Set<Relative> relatives) {
		player.setPos(pos.position());
	}

	public int latency() {
		return 0;
	}

	public void resetFlyingTicks() {
	}

	private int getMaximumFlyingTicks(Entity entity) {
		return 0;
	}

	private boolean shouldCheckPlayerMovement(boolean isFallFlying) {
		return true;
	}
}
