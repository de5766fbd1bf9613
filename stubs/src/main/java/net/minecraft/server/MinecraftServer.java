// Stand-in for Minecraft (net.minecraft.server.MinecraftServer): only the members this mod calls.
package net.minecraft.server;

public class MinecraftServer {
}
