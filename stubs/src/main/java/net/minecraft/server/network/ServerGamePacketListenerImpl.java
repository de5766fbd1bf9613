// Stand-in for Minecraft (net.minecraft.server.network.ServerGamePacketListenerImpl): only the members this mod calls.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
