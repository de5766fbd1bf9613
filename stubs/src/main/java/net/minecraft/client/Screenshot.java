// Stand-in for Minecraft (net.minecraft.client.Screenshot): only the members this mod calls.
package net.minecraft.client;

public class Screenshot {
}
