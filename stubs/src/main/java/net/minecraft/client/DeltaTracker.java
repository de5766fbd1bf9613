// Stand-in for Minecraft (net.minecraft.client.DeltaTracker): only the members this mod calls.
package net.minecraft.client;

public class DeltaTracker {
	public float partialTick = 1f;
	public float realtimeDeltaTicks = 1f;

	/**
	 * runsNormally is ignored in this stub, while Minecraft can return a held partial tick when it
	 * is false.
	 */
	public float getGameTimeDeltaPartialTick(boolean runsNormally) {
		return partialTick;
	}

	public float getRealtimeDeltaTicks() {
		return realtimeDeltaTicks;
	}
}
