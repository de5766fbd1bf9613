// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundAddEntityPacket): only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundAddEntityPacket {
}
