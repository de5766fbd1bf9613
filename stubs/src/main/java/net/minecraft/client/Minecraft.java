// Stand-in for Minecraft (net.minecraft.client.Minecraft): only the members this mod calls.
package net.minecraft.client;

public class Minecraft {
}
