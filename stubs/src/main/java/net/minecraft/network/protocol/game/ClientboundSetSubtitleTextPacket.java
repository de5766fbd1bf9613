// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket): only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetSubtitleTextPacket {
}
