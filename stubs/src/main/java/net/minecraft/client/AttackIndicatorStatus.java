// Stand-in for Minecraft (net.minecraft.client.AttackIndicatorStatus): only the members this mod calls.
package net.minecraft.client;

public enum AttackIndicatorStatus {
	OFF, CROSSHAIR, HOTBAR
}
