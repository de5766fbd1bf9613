// Stand-in for Minecraft (net.minecraft.client.multiplayer.PlayerInfo): only the members this mod calls.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
