// Stand-in for Minecraft (net.minecraft.client.CloudStatus): only the members this mod calls.
package net.minecraft.client;

public enum CloudStatus {
	OFF, FAST, FANCY
}
