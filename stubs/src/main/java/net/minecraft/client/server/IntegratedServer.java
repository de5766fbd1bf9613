// Stand-in for Minecraft (net.minecraft.client.server.IntegratedServer): only the members this mod calls.
package net.minecraft.client.server;

public class IntegratedServer {
}
