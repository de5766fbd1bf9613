// Stand-in for Minecraft (net.minecraft.client.InactivityFpsLimit): only the members this mod calls.
package net.minecraft.client;

public enum InactivityFpsLimit {
	MINIMIZED, AFK
}
