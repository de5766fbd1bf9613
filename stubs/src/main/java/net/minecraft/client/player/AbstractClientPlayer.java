// Stand-in for Minecraft (net.minecraft.client.player.AbstractClientPlayer): only the members this mod calls.
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
