// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket): only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitleTextPacket {
}
