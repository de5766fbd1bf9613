// Stand-in for NeoForge (net.neoforged.neoforge.client.network.ClientPacketDistributor): only the members this mod calls.
package net.neoforged.neoforge.client.network;

public class ClientPacketDistributor {
}
