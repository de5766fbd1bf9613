// Stand-in for Minecraft (net.minecraft.network.syncher.SynchedEntityData): only the members this mod calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
	public static class Builder {
	}
}
