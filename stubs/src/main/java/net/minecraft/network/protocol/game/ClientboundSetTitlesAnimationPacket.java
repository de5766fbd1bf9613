// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket): only the members this mod calls.
package net.minecraft.network.protocol.game;


import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<ClientGamePacketListener> {
}
