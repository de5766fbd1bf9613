// Stand-in for Minecraft (net.minecraft.server.level.ServerBossEvent): only the members this mod calls.
package net.minecraft.server.level;

public class ServerBossEvent {
}
