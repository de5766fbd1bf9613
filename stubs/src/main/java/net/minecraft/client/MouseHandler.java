// Stand-in for Minecraft (net.minecraft.client.MouseHandler): only the members this mod calls.
package net.minecraft.client;

public class MouseHandler {
}
