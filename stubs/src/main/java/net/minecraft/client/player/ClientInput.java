// Stand-in for Minecraft (net.minecraft.client.player.ClientInput): only the members this mod calls.
package net.minecraft.client.player;

public class ClientInput {
}
