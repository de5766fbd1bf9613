// Stand-in for Minecraft (net.minecraft.client.multiplayer.ClientLevel): only the members this mod calls.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
