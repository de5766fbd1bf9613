// Stand-in for Minecraft (net.minecraft.server.level.ParticleStatus): only the members this mod calls.
package net.minecraft.server.level;

public enum ParticleStatus {
	ALL, DECREASED, MINIMAL
}
