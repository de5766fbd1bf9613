// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket): only the members this mod calls.
package net.minecraft.network.protocol.game;


import net.minecraft.network.protocol.Packet;

public record ClientboundSetHeldSlotPacket(int slot) implements Packet<ClientGamePacketListener> {
}
