// Stand-in for Minecraft (net.minecraft.server.ServerScoreboard): only the members this mod calls.
package net.minecraft.server;

public class ServerScoreboard {
}
